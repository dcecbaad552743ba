/*
 * Checks how the screen loads, expands, saves and refreshes its playlist by recording the local
 * broadcasts it sends. setUp registers one receiver for five actions under prefix B and stores
 * each as its action suffix, followed by the status extra if one is present. Tests compare that
 * record with expected sequences, the list rows with the track-title array, and the JSON file in
 * the files directory, which they age, edit or break in between. start and restart clear the
 * record and drive the lifecycle; await pumps Host until a given entry arrives.
 */
package com.drarovik.melim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screen's playlist through Audio572679_PlaylistManager: load, expand, save, refresh. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Milliseconds in a day; the restart test ages the saved file just under and just over it.
     */
    private static final long DAY = 86400000L;
    /**
     * The receiver strips this prefix, so got holds entries such as "PLAYLIST_SAVED".
     */
    private static final String B = "com.drarovik.melim.Audio572679.PlaylistManager.broadcast.";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order by the receiver, and cleared by start and restart.
     */
    private final List<String> got = new ArrayList<>();
    private File file;
    private List<String> arrays;

    @Before
    public void setUp() {
        Host.install();
        file = new File(app.getFilesDir(), "Audio572679_playlist.json");
        // The titles an expanded playlist must show.
        arrays = Arrays.asList(app.getResources().getStringArray(R.array.Audio572679_track_titles));
        final IntentFilter filter = new IntentFilter();
        for (final String a : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(B + a);
        }
        // An IntentFilter matches only intents whose every category it lists, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context c, final Intent i) {
                final String s = i.getStringExtra("com.drarovik.melim.PlaylistManager.extra.STATUS");
                // Example: action B + "ERROR" with status ERROR_LOADING is stored as "ERROR
                // ERROR_LOADING".
                got.add(i.getAction().substring(B.length()) + (s != null ? " " + s : ""));
            }
        }, filter);
    }

    @Test
    public void firstStartExpandsAndSavesNextStartLoadsRefreshExpandsAgain() throws Exception {
        ActivityController<Audio572679> c = Robolectric.buildActivity(Audio572679.class).setup();
        // pumpUntil stops as soon as PLAYLIST_NOT_LOADED arrives, so the refresh item can be
        // caught while expanding is still running.
        assertTrue(Host.pumpUntil(() -> got.contains("PLAYLIST_NOT_LOADED"), 10000));
        assertTrue("spins while expanding", menu(c.get()).findItem(R.id.refresh).isActionViewExpanded());
        await("PLAYLIST_SAVED");
        // With no saved file the first start gives three broadcasts in this order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        assertFalse(menu(c.get()).findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(arrays, titles(c.get()));
        assertTrue(file.isFile());
        // The first activity is destroyed before the file is edited, so the next start reads the
        // edited file.
        c.pause().stop().destroy();
        Host.pump();

        // Age 0 keeps the file's created time, so it still counts as fresh and only the first
        // title changes.
        edit(0, "Dawn");
        c = start("PLAYLIST_SAVED");
        assertEquals("PLAYLIST_LOADED", got.get(0));
        assertEquals("Dawn", titles(c.get()).get(0));

        got.clear();
        // Refresh expands again from the arrays and saves, replacing the edited title.
        assertTrue(menu(c.get()).performIdentifierAction(R.id.refresh, 0));
        await("PLAYLIST_SAVED");
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        assertFalse(menu(c.get()).findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(arrays, titles(c.get()));
    }

    @Test
    public void offlineBuildsFromArraysWithoutManagerOrRefresh() {
        // With no active network the screen builds from the arrays: no broadcast, no file and no
        // refresh item.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final Activity a = Robolectric.buildActivity(Audio572679.class).setup().get();
        Host.pump();
        assertEquals(arrays, titles(a));
        assertEquals(new ArrayList<String>(), got);
        assertFalse(file.exists());
        assertNull(menu(a).findItem(R.id.refresh));
    }

    @Test
    public void onRestartReloadsSavedPlaylistOnlyWhileYoungerThanADay() throws Exception {
        final ActivityController<Audio572679> c = start("PLAYLIST_SAVED");
        c.pause().stop();
        Host.pump();

        // One minute under a day: the restart reloads the file, so the edited title shows.
        edit(DAY - 60000, "Dawn");
        restart(c, "PLAYLIST_SAVED");
        assertEquals("PLAYLIST_LOADED", got.get(0));
        assertEquals("Dawn", titles(c.get()).get(0));
        c.pause().stop();
        Host.pump();

        edit(DAY + 60000, "Dusk");
        // One minute over a day: the file is dropped and the playlist is expanded and saved again.
        restart(c, "PLAYLIST_SAVED");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        assertEquals(arrays, titles(c.get()));
        // The new save wrote a fresh created time, less than a minute old.
        assertTrue(System.currentTimeMillis() - json().getLong("created") < 60000);
    }

    @Test
    public void brokenFileAndFailedSaveSendErrorWithStatus() throws Exception {
        // A truncated JSON file makes loading fail with ERROR_LOADING and no other broadcast.
        Files.write(file.toPath(), "{\"items\":[".getBytes(StandardCharsets.UTF_8));
        final ActivityController<Audio572679> c = start("ERROR ERROR_LOADING");
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), got);

        // A folder in the file's place: the refreshed playlist cannot be written.
        assertTrue(file.delete() && file.mkdir());
        got.clear();
        assertTrue(menu(c.get()).performIdentifierAction(R.id.refresh, 0));
        await("ERROR ERROR_SAVING");
        // Expanding still succeeds and the list shows the arrays, but the save fails with
        // ERROR_SAVING.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "ERROR ERROR_SAVING"), got);
        assertEquals(arrays, titles(c.get()));
    }

    private ActivityController<Audio572679> start(final String last) {
        got.clear();
        final ActivityController<Audio572679> c = Robolectric.buildActivity(Audio572679.class).setup();
        await(last);
        return c;
    }

    private void restart(final ActivityController<Audio572679> c, final String last) {
        got.clear();
        // restart runs onRestart and onStart; resume then brings the activity back to the
        // foreground.
        c.restart().resume();
        await(last);
    }

    private void await(final String last) {
        // The record is the failure message, so a timeout shows what did arrive; the extra pump
        // lets work after the awaited broadcast finish.
        assertTrue(got.toString(), Host.pumpUntil(() -> got.contains(last), 10000));
        Host.pump();
    }

    private JSONObject json() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Ages the saved playlist by age ms (0 keeps it) and renames its first track. */
    private void edit(final long age, final String title) throws Exception {
        final JSONObject o = json();
        if (age > 0) {
            o.put("created", System.currentTimeMillis() - age);
        }
        // The first item's title is replaced so a test can tell a loaded file from an expanded
        // playlist.
        o.getJSONArray("items").getJSONObject(0).put("title", title);
        Files.write(file.toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The screen's options menu, as the action bar holds it. */
    private static Menu menu(final Activity a) {
        // The options menu sits inside the action bar's ActionMenuView, which find locates in the
        // decor view.
        return find(a.getWindow().getDecorView()).getMenu();
    }

    private static ActionMenuView find(final View v) {
        if (v instanceof ActionMenuView) {
            return (ActionMenuView) v;
        }
        // A depth-first search returning the first ActionMenuView; a view that is not a ViewGroup
        // ends the loop at once and yields null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            final ActionMenuView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> titles(final Activity a) {
        final ListView list = a.findViewById(R.id.recycler);
        final List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh through getView and its row_title text is read.
            out.add(String.valueOf(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.row_title)).getText()));
        }
        return out;
    }
}
