package com.drarovik.melim;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

// Reads colours and resources from the current theme.
public final class ThemeUtils {

    private ThemeUtils() {
    }

    // The resource id the theme attribute points to, 0 when unset.
    public static int getAttrResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    // The colour the theme attribute resolves to, -1 when it is not a colour.
    public static int getAttrColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    // The primary text colour of the given theme (style) resource.
    public static int getThemeTextColor(final Context context, final int themeResId) {
        final TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{ android.R.attr.textColorPrimary });
        final int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    // Icons take the text colour, slightly translucent.
    public static int getIconColor(final int textColor) {
        return (textColor & 0x00FFFFFF) | 0xDF000000;
    }

    // An indicator that is off: the icon colour, dimmed.
    public static int getIndicatorColor(final int textColor, final int iconColor) {
        return (iconColor & 0x00FFFFFF) | 0x60000000;
    }
}
