// Stand-in for Firebase JobDispatcher (see FirebaseJobDispatcher).
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    /**
     * true while the job goes on in the background; it then ends with jobFinished.
     */
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /**
     * A finished job leaves the schedule; one that asks to be rescheduled stays in it.
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        GooglePlayDriver.finished.put(job.getTag(), needsReschedule);
        if (!needsReschedule) {
            GooglePlayDriver.scheduled.remove(job.getTag());
        }
    }

    /**
     * Started as the system would start it, the service runs a job scheduled for its class: the
     * one with the tag that the intent carries, else the first; with none, it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String tag = intent == null ? null : intent.getStringExtra("tag");
        for (Job job : GooglePlayDriver.scheduled.values()) {
            if (getClass().getName().equals(job.getService()) && (tag == null || tag.equals(job.getTag()))) {
                onStartJob(job);
                break;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
