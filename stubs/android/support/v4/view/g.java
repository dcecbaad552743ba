// Small stand-in for the Android Support Library's MenuItemCompat, under its
// obfuscated name `g` as the callers use it (Google's repository is unreachable here).
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    // Collapses the item's action view (stops the refresh progress).
    public static boolean a(final MenuItem item) {
        return item.collapseActionView();
    }

    // Expands the item's action view (shows the refresh progress).
    public static boolean b(final MenuItem item) {
        return item.expandActionView();
    }
}
