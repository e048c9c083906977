package app.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class DeviceIdProvider {

    /**
     * A random id made on first use and kept for the installation.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
        String id = preferences.getString("uid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("uid", id).apply();
        }
        return id;
    }
}
