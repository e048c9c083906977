/*
 * Enables exactly one of the two buttons: the second one while connected, and the first one
 * otherwise.
 */
package com.lanmenia.mapontracker.utils

import android.widget.Button

fun status(isConnected: Boolean, first: Button, second: Button) {
    if (isConnected) {
        first.isEnabled = false
        second.isEnabled = true
    } else {
        first.isEnabled = true
        second.isEnabled = false
    }
}
