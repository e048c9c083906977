package com.lanmenia.mapontracker.utils

import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.lanmenia.mapontracker.R

/**
 * Available shows green and unavailable shows red.
 */
fun ImageView.statusGps(isAvailable: Boolean) {
    if (isAvailable) {
        setImageDrawable(ContextCompat.getDrawable(context, R.drawable.green))
    } else {
        setImageDrawable(ContextCompat.getDrawable(context, R.drawable.red))
    }
}

/**
 * A lost connection shows orange, not the red used for GPS.
 */
fun ImageView.statusConnection(isAvailable: Boolean) {
    if (isAvailable) {
        setImageDrawable(ContextCompat.getDrawable(context, R.drawable.green))
    } else {
        setImageDrawable(ContextCompat.getDrawable(context, R.drawable.orange))
    }
}
