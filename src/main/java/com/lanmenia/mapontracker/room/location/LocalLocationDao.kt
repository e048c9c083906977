/*
 * Room DAO for the locations table: insert adds one row, locations reads every row as a Single,
 * deleteThese removes rows by id and deleteAll empties the table.
 */
package com.lanmenia.mapontracker.room.location

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import io.reactivex.Single

@Dao
interface LocalLocationDao {

    @Insert
    fun insert(location: MaponLocation)

    /**
     * Oldest first.
     */
    @Query("SELECT * FROM locations ORDER BY id")
    fun locations(): Single<List<MaponLocation>>

    @Delete
    fun deleteThese(locations: List<MaponLocation>)

    @Query("DELETE FROM locations")
    fun deleteAll()
}
