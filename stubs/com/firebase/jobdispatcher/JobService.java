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

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
