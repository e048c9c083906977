/*
 * Wraps one private preference file, "tracking_prefs", with a getter for each value and a setter
 * for most of them. Each setter writes through apply, so readers see the change at once while it
 * is saved to disk in the background. A value never written reads as its default: false, 0, -1 for
 * the location mode, and "" for the status strings.
 */
package preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The tracking state that the GPS service writes and the connection screen shows. Java getters, so
 * Kotlin reads them both as properties and as methods.
 */
public class TrackingPrefs {
    /**
     * Each constant is the stored name of one value. Changing a string leaves the old entry
     * behind, and the value then reads as its default.
     */
    private static final String TRACKING = "mapon.tracker.is.tracking";
    private static final String GPS = "mapon.tacker.is.gps";
    private static final String NETWORK = "mapon.tracker.is.network";
    private static final String LOCATION_MODE = "mapon.tracker.location.mode";
    private static final String BATTERY_SAVER = "mapon.tracker.battery.saver";
    private static final String BAD_ACCURACY_COUNT = "mapon.tracker.bad.accuracy.count";
    private static final String MOCK = "mapon.tracker.is.mock";
    private static final String REQUEST_STATUS = "mapon.tracker.request.status";
    private static final String SERVER_STATUS = "mapon.tracker.server.status";

    private final SharedPreferences preferences;

    public TrackingPrefs(Context context) {
        // Instances built on the same Context see the same file, so separate TrackingPrefs objects
        // share their state.
        preferences = context.getSharedPreferences("tracking_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Exposes the file itself, so callers can register change listeners or read keys directly.
     */
    public SharedPreferences getPreferences() {
        return preferences;
    }

    public boolean isTracking() {
        return preferences.getBoolean(TRACKING, false);
    }

    public void setTrackingRunning(boolean running) {
        preferences.edit().putBoolean(TRACKING, running).apply();
    }

    /**
     * A running tracking can be stopped.
     */
    public boolean canStopService() {
        return isTracking();
    }

    public boolean isGpsEnabled() {
        return preferences.getBoolean(GPS, false);
    }

    public void setGpsEnabled(boolean enabled) {
        preferences.edit().putBoolean(GPS, enabled).apply();
    }

    public boolean isNetworkConnected() {
        return preferences.getBoolean(NETWORK, false);
    }

    /**
     * -1 until a mode was stored.
     */
    public int getLocationMode() {
        return preferences.getInt(LOCATION_MODE, -1);
    }

    public void setLocationMode(int mode) {
        preferences.edit().putInt(LOCATION_MODE, mode).apply();
    }

    public boolean isBatterySaverOn() {
        return preferences.getBoolean(BATTERY_SAVER, false);
    }

    public void setBatterySaverOn(boolean on) {
        preferences.edit().putBoolean(BATTERY_SAVER, on).apply();
    }

    public int getBadAccuracyCount() {
        return preferences.getInt(BAD_ACCURACY_COUNT, 0);
    }

    /**
     * Overwrites the count; there is no increment here, so a caller reads the value, adds to it
     * and writes it back.
     */
    public void setBadAccuracyCount(int count) {
        preferences.edit().putInt(BAD_ACCURACY_COUNT, count).apply();
    }

    public boolean isMockOn() {
        return preferences.getBoolean(MOCK, false);
    }

    public void setMockOn(boolean on) {
        preferences.edit().putBoolean(MOCK, on).apply();
    }

    public String getRequestStatus() {
        // Returns "" until a status is stored. Storing null removes the entry, so this reads ""
        // again afterwards.
        return preferences.getString(REQUEST_STATUS, "");
    }

    public void setRequestStatus(String status) {
        preferences.edit().putString(REQUEST_STATUS, status).apply();
    }

    public String getServerStatus() {
        return preferences.getString(SERVER_STATUS, "");
    }

    public void setServerStatus(String status) {
        preferences.edit().putString(SERVER_STATUS, status).apply();
    }

    public void clear() {
        // Removes every key in the file, so each getter falls back to its default.
        preferences.edit().clear().apply();
    }
}
