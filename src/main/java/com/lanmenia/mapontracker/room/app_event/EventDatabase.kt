/*
 * Room database at schema version 1 holding the LocalAppEvent table, whose queries eventDao()
 * exposes.
 */
package com.lanmenia.mapontracker.room.app_event

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [LocalAppEvent::class], version = 1)
abstract class EventDatabase : RoomDatabase() {
    abstract fun eventDao(): LocalAppEventDao
}
