/*
 * Room database at schema version 1, holding only the locations table and reached through
 * localLocationDao.
 */
package com.lanmenia.mapontracker.room.location

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [MaponLocation::class], version = 1)
abstract class LocationDatabase : RoomDatabase() {
    abstract fun localLocationDao(): LocalLocationDao
}
