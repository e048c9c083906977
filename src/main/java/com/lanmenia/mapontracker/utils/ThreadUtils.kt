package com.lanmenia.mapontracker.utils

import android.os.Looper
import r6.b_2
import r6.c_2

fun c_2.addTo(compositeDisposable: b_2) {
    compositeDisposable.c(this)
}

/**
 * Compares thread identity, so it is true only on the main looper's own thread.
 */
fun isMainThread() = Looper.getMainLooper().thread === Thread.currentThread()
