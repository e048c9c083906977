/*
 * Wraps a list of MaponLocation values as the coordinates field.
 */
package com.lanmenia.mapontracker.models.location

import com.lanmenia.mapontracker.room.location.MaponLocation

data class LocationRequest(val coordinates: List<MaponLocation>)
