package com.lanmenia.mapontracker.room.user

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.lanmenia.mapontracker.room.user.week.Week

/**
 * The logged-in user: the key every upload carries, and the days and hours when fixes are kept.
 */
@Entity(tableName = "users")
data class User(
    @PrimaryKey var key: String,
    var trackingEnabled: Boolean,
    @Embedded var week: Week,
    @Embedded var day: Day,
    var synced: Boolean
)
