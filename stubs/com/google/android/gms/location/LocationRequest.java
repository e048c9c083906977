// Stand-in for Google Play services (see LocationServices).
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority;
    /**
     * Unset, this stays 0, unlike Play services, whose default interval is one hour.
     */
    private long interval;
    private long fastestInterval;
    private long maxWaitTime;

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        this.maxWaitTime = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
