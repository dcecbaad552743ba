// Stand-in for the ad network helper: no ad service can be had here, so it shows no ad.
package com.drarovik.melim;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdHelper {

    public static void refresh() {
    }

    // Leaves the ad slot empty.
    public static void showContentAd(final Activity activity, final LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }
}
