/*
 * Extension helpers let an AppCompatActivity start another activity, open a web address, show a
 * short toast or show one and then finish, and put a title with an up arrow on a nullable action
 * bar. Plain functions compare an SDK level with N or JELLY_BEAN_MR2 and wrap a block so it
 * returns true. None of them keep state, so they can be called in any order.
 */
package com.lanmenia.mapontracker.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

inline fun <reified T: Activity> AppCompatActivity.start() =
    startActivity(Intent(this, T::class.java))

fun start(activity: AppCompatActivity, intent: Intent) = activity.startActivity(intent)

inline fun <reified T: Activity> AppCompatActivity.startFromScratch() =
    Intent(this, T::class.java).let {
        // CLEAR_TASK only works together with NEW_TASK, and the pair empties the current task so
        // the new activity becomes its only entry.
        it.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(it)
    }

fun AppCompatActivity.finishingShortToast(stringId: Int) {
    shortToast(getString(stringId))
    finish()
}

fun AppCompatActivity.startWeb(page: String) {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(page)))
}

fun AppCompatActivity.shortToast(string: String) = Toast.makeText(this, string, Toast.LENGTH_SHORT).show()

/**
 * On a null bar every safe call is skipped, so nothing happens.
 */
fun ActionBar?.titleWithArrow(titleId: Int) {
    this?.title = this?.themedContext?.getString(titleId)
    this?.setDisplayHomeAsUpEnabled(true)
    this?.setHomeButtonEnabled(true)
}

fun isN(sdkVersion: Int) = sdkVersion >= Build.VERSION_CODES.N

fun isJellyBeanMr2(sdkVersion: Int) = sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2

/**
 * Runs f once and then always returns true, so a block with no result can stand where a Boolean is
 * needed.
 */
inline fun consume(f: () -> Unit): Boolean {
    f()
    return true
}
