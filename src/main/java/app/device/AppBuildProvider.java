package app.device;

import android.content.Context;
import android.content.pm.PackageInfo;

public final class AppBuildProvider {

    /**
     * The version name of the running code.
     */
    public static String getCodeName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The version name of the package file now installed, which differs from the running code
     * once an update has been installed under it; null when the file cannot be read.
     */
    public static String getInstalledBuild(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(context.getApplicationInfo().sourceDir, 0);
            return info == null ? null : info.versionName;
        } catch (Exception e) {
            return null;
        }
    }
}
