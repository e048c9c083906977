package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppBuildIds {

    /**
     * The app's version code as text, "0" when the package cannot be read.
     */
    public static String getBuild(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }
}
