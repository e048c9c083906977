/*
 * Threshold checks using constants from NumberUtils: an ignition state counts from 75 up, a fix is
 * accurate below 70, and movement counts past 150 metres.
 */
package com.lanmenia.mapontracker.utils

import android.location.Location
import java.util.concurrent.TimeUnit

fun isBelievable(ignitionState: Int) = ignitionState >= SEVENTY_FIVE

fun Location.isAccurate() = accuracy < SEVENTY

/**
 * The fraction is dropped before converting, so 2.9 seconds gives 2000 ms.
 */
fun getSeconds(seconds: Double): Long = TimeUnit.SECONDS.toMillis(seconds.toLong())

fun Location.hasDistanceChanged(location: Location?) = distanceTo(location) > HUNDRED_FIFTY

/**
 * The bound is inclusive, so a gap of exactly differentTime passes.
 */
fun hasTimePassedBy(now: Long, before: Long, differentTime: Int) = (now - before) >= differentTime
