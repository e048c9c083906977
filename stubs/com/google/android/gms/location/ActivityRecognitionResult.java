// Stand-in for Google Play services (see LocationServices): a result travels in its intent as
// the extra EXTRA_ACTIVITY_RESULT.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.List;

public class ActivityRecognitionResult implements Serializable {
    public static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final List<DetectedActivity> activities;

    public ActivityRecognitionResult(List<DetectedActivity> activities) {
        this.activities = activities;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return intent == null ? null : (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT);
    }

    /**
     * The activity with the highest confidence.
     */
    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = activities.get(0);
        for (DetectedActivity activity : activities) {
            if (activity.getConfidence() > best.getConfidence()) best = activity;
        }
        return best;
    }
}
