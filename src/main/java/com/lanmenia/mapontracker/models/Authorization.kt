/*
 * Carries a status string with nullable key and message fields.
 */
package com.lanmenia.mapontracker.models

data class Authorization(
    var status: String,
    var key: String?,
    var message: String?
)
