/*
 * Room access to api_events: insert one event at a time, load every row as a Single, and delete
 * all rows or a chosen list.
 */
package com.lanmenia.mapontracker.room.app_event

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single

@Dao
interface LocalAppEventDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(event: LocalAppEvent)

    @Query("DELETE FROM api_events")
    fun deleteAll()

    /**
     * Room matches rows by primary key, so pass events that carry the ids loaded by getEvents.
     */
    @Delete
    fun deleteThese(events: List<LocalAppEvent>)

    @Query("SELECT * FROM api_events")
    fun getEvents(): Single<MutableList<LocalAppEvent>>
}
