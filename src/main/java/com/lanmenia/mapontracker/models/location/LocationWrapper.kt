/*
 * Pairs an Android Location with a separate Long timestamp value.
 */
package com.lanmenia.mapontracker.models.location

import android.location.Location

data class LocationWrapper(
    val location: Location,
    val timestamp: Long
)
