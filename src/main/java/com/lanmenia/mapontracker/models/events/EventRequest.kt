/*
 * Groups a list of ApiEvent values into one request object.
 */
package com.lanmenia.mapontracker.models.events

data class EventRequest(
    val events: List<ApiEvent>
)
