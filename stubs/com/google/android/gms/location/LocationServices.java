// Stand-in for Google Play services' location API, which runs only as a client of a device
// service these machines lack. Only the members the app calls; fixes come from the platform.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
