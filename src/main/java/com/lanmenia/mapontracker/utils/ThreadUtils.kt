/*
 * Adds a disposable to a CompositeDisposable so they are disposed together. It also checks whether
 * the caller runs on the main looper's thread by comparing thread identity.
 */
package com.lanmenia.mapontracker.utils

import android.os.Looper
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

fun Disposable.addTo(compositeDisposable: CompositeDisposable) {
    compositeDisposable.add(this)
}

fun isMainThread() = Looper.getMainLooper().thread === Thread.currentThread()
