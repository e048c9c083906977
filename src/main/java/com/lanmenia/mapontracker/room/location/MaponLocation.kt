/*
 * Room row for one location fix. map copies each field from an Android Location and cuts its
 * millisecond time down to whole seconds, so 1,700,000,000,999 ms becomes 1,700,000,000.
 */
package com.lanmenia.mapontracker.room.location

import android.location.Location
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.concurrent.TimeUnit

/**
 * A stored fix; the upload sends these rows as they are, timestamp in whole seconds.
 */
@Entity(tableName = "locations")
data class MaponLocation(
    val lat: Double,
    val lng: Double,
    val accuracy: Float,
    val speed: Float,
    val bearing: Float,
    val altitude: Double,
    val timestamp: Long
) {
    /**
     * Left at 0 so that Room assigns the next row id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    companion object {
        fun map(location: Location) = MaponLocation(
            location.latitude,
            location.longitude,
            location.accuracy,
            location.speed,
            location.bearing,
            location.altitude,
            TimeUnit.MILLISECONDS.toSeconds(location.time)
        )
    }
}
