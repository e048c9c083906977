/*
 * Hashes the string's bytes with MD5 and returns the digest as lowercase hex. If MD5 is missing,
 * it logs the error and returns an empty string.
 */
package com.lanmenia.mapontracker.utils

import timber.log.Timber
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

fun String.md5() =
    try {
        MessageDigest.getInstance("MD5").run {
            update(this@md5.toByteArray())
            digest().joinToString(StringBuffer()) {
                // Masking with 0xFF maps a negative byte into 0..255. Byte 10 gives "a" and is
                // padded to "0a", so every byte adds two characters.
                var h = Integer.toHexString(0xFF and it.toInt())
                while (h.length < 2)
                    h = "0$h"
                return@joinToString h
            }.toString()
        }
    } catch (e: NoSuchAlgorithmException) {
        Timber.d("Failed with NoSuchAlgorithmException: ${e.localizedMessage}")
        ""
    }
