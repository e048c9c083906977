/*
 * Pads values below 10 with one zero, so 7 becomes "07", and holds shared threshold numbers.
 */
package com.lanmenia.mapontracker.utils

fun getDoubleDigit(value: Int) = if(value < 10) "0$value" else value.toString()

const val TWENTY_FIVE = 25

const val FIVE = 5

const val HUNDRED_FIFTY = 150

const val SEVENTY_FIVE = 75

const val SEVENTY = 70
