// Stand-in for Firebase JobDispatcher (see FirebaseJobDispatcher): holds the scheduled jobs.
package com.firebase.jobdispatcher;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GooglePlayDriver {
    /** The jobs now scheduled, by tag. */
    public static final Map<String, Job> scheduled = new ConcurrentHashMap<>();
    /** Each finished job's tag, and whether it asked to be rescheduled. */
    public static final Map<String, Boolean> finished = new ConcurrentHashMap<>();

    public GooglePlayDriver(Context context) {
    }
}
