/*
 * Pairs an event name with its ApiEvenData timestamp payload.
 */
package com.lanmenia.mapontracker.models.events

data class ApiEvent(
    val name: String,
    val data: ApiEvenData
)
