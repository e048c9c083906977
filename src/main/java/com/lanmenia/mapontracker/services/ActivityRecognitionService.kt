/*
 * Takes each activity-recognition intent on the service's background thread and records the most
 * probable activity's type, only when isBelievable accepts its confidence.
 */
package com.lanmenia.mapontracker.services

import android.app.IntentService
import android.content.Intent
import com.google.android.gms.location.ActivityRecognitionResult
import com.lanmenia.mapontracker.Application
import com.lanmenia.mapontracker.utils.isBelievable
import preferences.SessionStore

class ActivityRecognitionService : IntentService("ActivityRecognitionServiceIS") {

    /**
     * Lazy because the application object is not available until the service has been attached.
     */
    private val cache: SessionStore by lazy {
        (application as Application)
                .activityRecognitionPreferenceComponent
                .activityRecognitionPreferences()
    }

    override fun onHandleIntent(intent: Intent?) {
        val result = ActivityRecognitionResult.extractResult(intent)

        // Get the most probable activity
        val probableActivity = result.mostProbableActivity
        // Results whose confidence fails this check are dropped, and nothing is recorded for them.
        if (isBelievable(probableActivity.confidence)) {
            cache.record(probableActivity.type)
        }
    }
}
