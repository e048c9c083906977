package com.lanmenia.mapontracker.room.user

/**
 * The daily tracking window, both ends included.
 */
data class Day(
    var fromHour: Int,
    var fromMinute: Int,
    var toHour: Int,
    var toMinute: Int
)
