// Stand-in for Google Play services (see LocationServices).
package com.google.android.gms.location;

import java.io.Serializable;

/**
 * Serializable here, while the library's class is Parcelable.
 */
public class DetectedActivity implements Serializable {
    private final int type;
    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }
}
