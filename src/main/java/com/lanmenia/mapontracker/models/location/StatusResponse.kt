/*
 * Holds a single status string, the only field this response carries.
 */
package com.lanmenia.mapontracker.models.location

data class StatusResponse(
    val status: String
)
