/*
 * Puts a status dot on an ImageView. Both functions show green when the flag is true. When it is
 * false, the GPS dot turns red and the connection dot turns orange. A new drawable is looked up
 * from the view's context on each call.
 */
package com.lanmenia.mapontracker.utils

import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.lanmenia.mapontracker.R

fun statusGps(view: ImageView, isAvailable: Boolean) = with(view) {
    if (isAvailable) {
        setImageDrawable(ContextCompat.getDrawable(context, R.drawable.green))
    } else {
        setImageDrawable(ContextCompat.getDrawable(context, R.drawable.red))
    }
}

fun statusConnection(view: ImageView, isAvailable: Boolean) = with(view) {
    if (isAvailable) {
        setImageDrawable(ContextCompat.getDrawable(context, R.drawable.green))
    } else {
        setImageDrawable(ContextCompat.getDrawable(context, R.drawable.orange))
    }
}
