/*
 * Room database with the users table alone, at schema version 1, reached through userDao.
 */
package com.lanmenia.mapontracker.room.user

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [User::class], version = 1)
abstract class UserDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
}
