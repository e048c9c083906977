// Stand-in for Firebase JobDispatcher, which no registry serves: only the members the app calls.
// Jobs are kept by tag in the driver; a host runs one by starting its JobService.
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * A job with the tag of one already scheduled replaces it when setReplaceCurrent was set,
     * else the first stays.
     */
    public void mustSchedule(Job job) {
        if (job.replaceCurrent || !GooglePlayDriver.scheduled.containsKey(job.getTag())) {
            GooglePlayDriver.scheduled.put(job.getTag(), job);
        }
    }

    public int cancel(String tag) {
        GooglePlayDriver.scheduled.remove(tag);
        return 0;
    }
}
