package com.lanmenia.mapontracker.room.app_event

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The DAO queries use this table name, so keep them matching.
 */
@Entity(tableName = "api_events")
data class LocalAppEvent(
    var ts: Long,
    var event: String,
    var action: String
){
    // Kept out of the constructor so equals/hashCode/copy ignore the generated id
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
}
