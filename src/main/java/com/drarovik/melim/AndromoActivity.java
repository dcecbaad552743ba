/*
 * Base activity for the app's screens that fixes the setup order. onCreate asks the subclass for
 * its layout, then onPostCreate reads the toolbar colours from the current theme and passes them
 * to onToolbarSwatchReady. The other methods are overridable defaults: no parent screen, toolbar
 * on, and not a detail screen. A final retain hook routes to
 * onRetainCustomNonConfigurationInstance.
 */
package com.drarovik.melim;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

// Base of the app's screens, over the framework Activity.
public abstract class AndromoActivity extends Activity {

    /**
     * Only the activity's parent names are checked; themeName is never consulted, and a null or
     * empty array both mean no parent.
     */
    public static class ThemeHelper {

        // A parent screen is reachable when the activity names one.
        public boolean isParentReachable(final AndromoActivity activity, final String themeName) {
            final String[] parents = activity.getParentClassNamesArray();
            return parents != null && parents.length > 0;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs right after super.onCreate, so the subclass layout is in place before
        // onPostCreate and the toolbar callback run.
        setContentView();
    }

    // Sets the screen's layout.
    protected abstract void setContentView();

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The toolbar colours, from the theme.
        final int bgColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        // A resource id of 0 means the theme sets no toolbar_theme, so the text colour stays at
        // the -1 "unknown" marker.
        final int textColor = toolbarTheme != 0 ? ThemeUtils.getThemeTextColor(this, toolbarTheme) : -1;
        onToolbarSwatchReady(bgColor, textColor);
    }

    // Called once the toolbar colours are known (-1 when unknown).
    protected void onToolbarSwatchReady(final int bgColor, final int textColor) {
    }

    protected boolean isParentReachable() {
        // This counts the entries of getParentClassNamesArray, so with the default empty array it
        // returns false.
        return getParentClassNamesArray().length > 0;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(final int resId) {
        setTitle(resId);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    // Completes the options menu the subclass inflated; true shows it.
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean b) {
        return true;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * This is final, so subclasses override onRetainCustomNonConfigurationInstance instead;
     * whatever that returns is what gets retained across a configuration change.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
