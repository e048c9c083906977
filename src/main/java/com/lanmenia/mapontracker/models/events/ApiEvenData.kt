/*
 * Wraps a single Long timestamp as the data part of an ApiEvent.
 */
package com.lanmenia.mapontracker.models.events

data class ApiEvenData(
    val timestamp: Long
)
