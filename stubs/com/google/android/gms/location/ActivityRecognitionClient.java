// Stand-in for Google Play services (see LocationServices): no activity recognition runs here;
// it keeps the PendingIntent that results would be sent to.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

public class ActivityRecognitionClient {
    private PendingIntent pendingIntent;

    public ActivityRecognitionClient(Context context) {
    }

    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        pendingIntent = callbackIntent;
    }

    public void removeActivityUpdates(PendingIntent callbackIntent) {
        if (callbackIntent.equals(pendingIntent)) {
            pendingIntent = null;
        }
    }
}
