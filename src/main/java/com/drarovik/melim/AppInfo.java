package com.drarovik.melim;

import android.content.Context;

// The application's name.
public final class AppInfo {

    private AppInfo() {
    }

    // Resource id of the application label (0 when the label is not a resource).
    public static int getNameResId(final Context context) {
        return context.getApplicationInfo().labelRes;
    }

    // The string resId names, or the application label when resId <= 0.
    public static String getName(final Context context, final int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
