package preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's most probable activity (a DetectedActivity type), as activity recognition last
 * recorded it.
 */
public class SessionStore {
    private static final String ACTIVITY = "activity_type";
    /** DetectedActivity.UNKNOWN */
    private static final int UNKNOWN = 4;

    private final SharedPreferences preferences;

    public SessionStore(Context context) {
        preferences = context.getSharedPreferences("activity_recognition", Context.MODE_PRIVATE);
    }

    /**
     * A new session starts with the activity unknown.
     */
    public void initialize() {
        record(UNKNOWN);
    }

    public SharedPreferences sharedPreferences() {
        return preferences;
    }

    public void record(int type) {
        preferences.edit().putInt(ACTIVITY, type).apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
