/*
 * Runs one JUnit test under Robolectric that installs the Host shadows, finds the app's launcher
 * activity through the package manager, builds it through its lifecycle and pumps the app until
 * quiet. It then prints the screen as text: the title, each playlist row, the now-playing track,
 * the time and the visible controls. main runs that test through JUnitCore and turns the result
 * into the exit code.
 */
package com.drarovik.melim;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: hosts the app in Robolectric, opens its launcher activity as Android does, and
 * prints what the screen shows. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(final String[] args) {
        // Going through JUnitCore lets RobolectricTestRunner set up the Android environment before
        // start runs.
        final Result result = new JUnitCore().run(Launcher.class);
        for (final Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Each failure's trace has already gone to stderr, so the exit status only reports 0 on
        // success and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Host.install();
        final Context app = RuntimeEnvironment.getApplication();
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The package restriction limits the query to this app's activities; get(0) takes the
        // first match and throws if none is declared.
        final ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        // Setting the class makes the intent explicit, so the activity receives the same intent a
        // launcher would send.
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);

        final Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main)
                .setup().get();
        Host.pump();

        System.out.println("== " + activity.getTitle() + " ==");
        final ListView list = activity.findViewById(R.id.recycler);
        final ListAdapter adapter = list.getAdapter();
        // A null adapter prints no rows instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            final View row = adapter.getView(i, null, list);
            // The activated row gets a " > " marker and rows count from 1, so the current first
            // row prints as " > 1. title - description".
            System.out.println((row.isActivated() ? " > " : "   ") + (i + 1) + ". " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
        }
        System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title));
        System.out.println("Time: " + text(activity.getWindow().getDecorView(), R.id.time_current) + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
        final StringBuilder controls = new StringBuilder("Controls:");
        final int[] ids = { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat };
        final String[] names = { "shuffle", "previous", "play", "pause", "next", "repeat" };
        for (int i = 0; i < ids.length; i++) {
            final View v = activity.findViewById(ids[i]);
            // Only visible controls are listed, so the output shows whether play or pause is
            // offered.
            if (v != null && v.getVisibility() == View.VISIBLE) {
                controls.append(' ').append(names[i]);
            }
        }
        System.out.println(controls);
    }

    private static String text(final View root, final int id) {
        final TextView view = root.findViewById(id);
        // A view that is absent gives an empty string.
        return view != null ? String.valueOf(view.getText()) : "";
    }
}
