/*
 * Checks the main list screen and the playlist rules behind it: rows built from the title and
 * description string arrays, the shuffle and repeat indicators (toast, colour filter, icon, stored
 * preference and service state), options menu choices that a second activity picks up from
 * SharedPreferences, and share text from the options menu and from a row's context menu. The last
 * three tests need no activity and check Playlist's next and previous at the ends, isSameAs and
 * TimeFormat. Helpers open the activity, read its adapter and rows, and read the ACTION_SEND
 * intent that a share item starts.
 */
package com.drarovik.melim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import com.drarovik.melim.Playlist.Advance;
import com.drarovik.melim.Playlist.RepeatMode;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Before
    public void setUp() {
        Host.install();
    }

    /**
     * Builds and resumes the activity, then pumps so that anything queued at startup has run
     * before the checks.
     */
    private static Audio572679 open() {
        final Audio572679 activity = Robolectric.buildActivity(Audio572679.class).setup().get();
        Host.pump();
        return activity;
    }

    /**
     * The preferences file in which the tests expect PLAYLIST_MODE and REPEAT_MODE; mode 0 is
     * MODE_PRIVATE.
     */
    private static SharedPreferences prefs(final Audio572679 a) {
        return a.getSharedPreferences("com.drarovik.melim.AudioActivity", 0);
    }

    private static AudioListAdapter adapter(final Audio572679 a) {
        // Throws ClassCastException if the list's adapter is anything other than AudioListAdapter.
        return (AudioListAdapter) ((ListView) a.findViewById(R.id.recycler)).getAdapter();
    }

    private static View row(final Audio572679 a, final int i) {
        // A new row view for position i, built with no convertView, as the on-screen list would
        // build it.
        return adapter(a).getView(i, null, a.findViewById(R.id.recycler));
    }

    private static String sentText(final Audio572679 a) {
        // getNextStartedActivity consumes the intent, so each call reads one share and a second
        // call reads the next.
        final Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void screenShowsArrayTracksAndIndicatorsChangeModeColourAndPreference() {
        final Audio572679 a = open();
        assertEquals(a.getString(R.string.Audio572679_activity_title), String.valueOf(a.getTitle()));
        final String[] titles = a.getResources().getStringArray(R.array.Audio572679_track_titles);
        final String[] descriptions = a.getResources().getStringArray(R.array.Audio572679_track_descriptions);
        // One row per title, and no row is activated while nothing has been played.
        assertEquals(titles.length, adapter(a).getCount());
        for (int i = 0; i < titles.length; i++) {
            final View row = row(a, i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row.findViewById(R.id.row_description)).getText().toString());
            assertFalse(row.isActivated());
        }

        final ImageView play = a.findViewById(R.id.play);
        final ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
        final AudioService service = Host.service(AudioService.class);
        // Shuffle starts with a colour filter unlike the play button's and takes on the play
        // button's filter once it is switched on.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals("SHUFFLE", prefs(a).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Compared as sets, so the order is free but each index from 0 to 3 must appear.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(service.getPlaylist().shuffleOrder));

        final ImageView repeat = a.findViewById(R.id.indicator_repeat);
        // The repeat button cycles from its starting mode through ONE_TRACK, ALL_TRACKS and back
        // to OFF; the three tables are indexed by click number.
        final RepeatMode[] modes = { RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF };
        final int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
        final int[] icons = { R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp };
        for (int k = 0; k < modes.length; k++) {
            repeat.performClick();
            assertEquals(a.getString(toasts[k]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[k].name(), prefs(a).getString("REPEAT_MODE", null));
            assertEquals(modes[k], service.getRepeatMode());
            // The repeat indicator matches the play colour on the first two clicks and differs
            // after the third, when repeat is OFF.
            assertEquals(modes[k] != RepeatMode.OFF, play.getColorFilter().equals(repeat.getColorFilter()));
            // Only ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the plain repeat
            // icon.
            assertEquals(icons[k], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
        Host.pump();
    }

    /**
     * A detached MenuBuilder; both create and prepare must return true, and the checked states
     * read later are the ones prepare sets.
     */
    private static Menu menu(final Audio572679 a) {
        final Menu menu = new MenuBuilder(a);
        assertTrue(a.onCreateOptionsMenu(menu));
        assertTrue(a.onPrepareOptionsMenu(menu));
        return menu;
    }

    @Test
    public void menuChoicesAreKeptForNextStartAndShareNamesAppWhenNothingPlays() {
        final Audio572679 first = open();
        final Menu menu1 = menu(first);
        // The choices are made on one activity and read back from a second, newly opened one, so
        // they must have been stored.
        first.onOptionsItemSelected(menu1.findItem(R.id.shuffle_mode_on));
        first.onOptionsItemSelected(menu1.findItem(R.id.repeat_mode_all));
        Host.pump();

        final Audio572679 a = open();
        final Menu menu = menu(a);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertEquals(((ImageView) a.findViewById(R.id.play)).getColorFilter(),
                ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());

        a.onOptionsItemSelected(menu.findItem(R.id.share));
        // With nothing playing, the share text names the app instead of a track.
        assertEquals(a.getString(R.string.listening_to, a.getString(R.string.app_name)), sentText(a));
        a.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        a.onOptionsItemSelected(menu.findItem(R.id.stop));
        // peekNextStartedService reads the stop intent without consuming it.
        assertEquals("com.drarovik.melim.audio.action.STOP",
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
        Host.pump();
    }

    @Test
    public void trackLongPressSharesThatTrack() {
        final Audio572679 a = open();
        final String[] titles = a.getResources().getStringArray(R.array.Audio572679_track_titles);
        // Edits the adapter's own playlist item, so the row's share text must read the item's
        // fields at share time.
        final AudioItem remote = adapter(a).playlist.getItem(2);
        remote.artist = "Ann";
        remote.album = "Dawn";
        remote.year = "1999";
        // For row 2 the text is title, then " (Ann, Dawn, 1999) ", then the item's uri; row 0,
        // with no such fields set, gives the bare title.
        assertEquals(a.getString(R.string.listening_to, titles[2] + " (Ann, Dawn, 1999) " + remote.uri), share(a, 2));
        assertEquals(a.getString(R.string.listening_to, titles[0]), share(a, 0));
        Host.pump();
    }

    private static String share(final Audio572679 a, final int position) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // Group 4 holds Share, and its item id must equal the row position.
            if (item.getGroupId() == 4) {
                assertEquals(position, item.getItemId());
                assertTrue(a.onContextItemSelected(item));
                return sentText(a);
            }
        }
        throw new AssertionError("no Share in the track's menu");
    }

    /**
     * An in-memory Playlist with uris "t0" to "t(size-1)", built without an activity.
     */
    private static Playlist playlist(final String id, final String name, final int size) {
        final Playlist p = new Playlist();
        p.id = id;
        p.name = name;
        for (int i = 0; i < size; i++) {
            final AudioItem item = new AudioItem();
            item.uri = "t" + i;
            p.items.add(item);
        }
        return p;
    }

    @Test
    public void nextAndPreviousAtTheEnds() {
        final Playlist p = playlist("id", "n", 3);
        // A new playlist starts at index 0 on an automatic next, and previous from index -1 gives
        // the last index, 2.
        assertEquals(0, p.next(Advance.AUTOMATIC));
        p.setCurrentIndex(-1);
        assertEquals(2, p.previous());
        for (final RepeatMode mode : RepeatMode.values()) {
            p.repeatMode = mode;
            p.setCurrentIndex(2);
            // A manual next from the last track wraps to 0 whatever the repeat mode.
            assertEquals(0, p.next(Advance.MANUAL));
            p.setCurrentIndex(2);
            // An automatic next from index 2 gives -1 under OFF and leaves the index at 2, stays
            // on 2 under ONE_TRACK, and wraps to 0 under ALL_TRACKS.
            final int end = mode == RepeatMode.OFF ? -1 : mode == RepeatMode.ONE_TRACK ? 2 : 0;
            assertEquals(end, p.next(Advance.AUTOMATIC));
            assertEquals(end == -1 ? 2 : end, p.getCurrentIndex());
            p.setCurrentIndex(1);
            // From index 1 an automatic next moves to 2 except under ONE_TRACK, which stays on 1;
            // previous from 0 always wraps to 2.
            assertEquals(mode == RepeatMode.ONE_TRACK ? 1 : 2, p.next(Advance.AUTOMATIC));
            p.setCurrentIndex(0);
            assertEquals(2, p.previous());
        }

        // Shuffled: the order is followed, and its ends are the ends.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        p.repeatMode = RepeatMode.OFF;
        p.setCurrentIndex(2);
        // With the order [2, 0, 1], starting at 2 gives 0, then 1, then -1 at the order's end
        // while the index stays 1.
        assertEquals(0, p.next(Advance.AUTOMATIC));
        assertEquals(1, p.next(Advance.AUTOMATIC));
        assertEquals(-1, p.next(Advance.AUTOMATIC));
        assertEquals(1, p.getCurrentIndex());
        // A manual next from the order's last track (1) wraps to its first (2), and previous from
        // 2 goes back to 1.
        assertEquals(2, p.next(Advance.MANUAL));
        assertEquals(1, p.previous());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS turns the -1 at the order's end into a wrap to its first index, 2.
        assertEquals(2, p.next(Advance.AUTOMATIC));

        final Playlist empty = playlist("id", "n", 0);
        // With no items, both directions give -1.
        assertEquals(-1, empty.next(Advance.MANUAL));
        assertEquals(-1, empty.previous());
    }

    @Test
    public void sameListIsSameIdAndName() {
        final Playlist p = playlist("id", "n", 2);
        // isSameAs compares only id and name: a list of 4 items matches one of 2, and null never
        // matches.
        assertTrue(p.isSameAs(playlist("id", "n", 4)));
        assertFalse(p.isSameAs(playlist("other", "n", 2)));
        assertFalse(p.isSameAs(playlist("id", "other", 2)));
        assertFalse(p.isSameAs(null));
    }

    @Test
    public void timeFormatEdges() {
        assertEquals("0:00", TimeFormat.format(0));
        // Milliseconds are cut down to whole seconds, so 999 gives "0:00" and 59999 gives "0:59".
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:00", TimeFormat.format(60000));
        assertEquals("59:59", TimeFormat.format(3599999));
        // Hours appear from 3600000 on, with minutes then padded to two digits: 36061000 ms is 10
        // h 1 min 1 s, "10:01:01".
        assertEquals("1:00:00", TimeFormat.format(3600000));
        assertEquals("10:01:01", TimeFormat.format(36061000));
    }
}
