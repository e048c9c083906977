/*
 * Fills a TextView from string resources. GPS and connection both show the same "available" text
 * when true. When false, GPS shows "not available" and connection shows "disconnected". The third
 * function chooses between a precise-GPS message and a prompt to turn GPS on.
 */
package com.lanmenia.mapontracker.utils

import android.widget.TextView
import com.lanmenia.mapontracker.R

fun statusGps(view: TextView, isAvailable: Boolean) = with(view) {
    text = if (isAvailable) {
        context.getString(R.string.available)
    } else {
        context.getString(R.string.not_available)
    }
}

fun statusConnection(view: TextView, isAvailable: Boolean) = with(view) {
    text = if (isAvailable) {
        context.getString(R.string.available)
    } else {
        context.getString(R.string.disconnected)
    }
}

fun status(view: TextView, isGoodGps: Boolean) = with(view) {
    text = if (isGoodGps) {
        context.getString(R.string.gps_is_good_and_your_data_will_be_precise)
    } else {
        context.getString(R.string.turn_on_gps)
    }
}
