package com.lanmenia.mapontracker.room.user.week

/**
 * The days on which fixes are kept.
 */
data class Week(
    var monday: Boolean,
    var tuesday: Boolean,
    var wednesday: Boolean,
    var thursday: Boolean,
    var friday: Boolean,
    var saturday: Boolean,
    var sunday: Boolean
)
