// Small stand-in for the Android Support Library's ActivityCompat
// (Google's repository is unreachable here), over the framework Activity.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(final Activity activity, final String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
    }

    // Below API 23 permissions are granted at install, so there is nothing to ask.
    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        // Below API 23 no result callback follows, unlike ActivityCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
