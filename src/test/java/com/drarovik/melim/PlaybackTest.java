/*
 * Each test builds the Audio572679 activity, pumps Host until the screen is bound to AudioService,
 * then acts through row taps, button clicks, menu items and main-looper time. It checks the
 * service's state and playlist index against the views. Every acting helper ends with Host.pump,
 * so started service commands and posted callbacks run before the next assertion. setUp's
 * Host.install clears the services and makes every track last 1000 ms, which the timing and
 * track-end checks depend on.
 */
package com.drarovik.melim;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/** Playback: the screen drives AudioService, which plays the playlist and reports back. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Before
    public void setUp() {
        Host.install();
    }

    // Tracks 0 and 1 are the bundled ones; 2 and 3 (example.com) are never played here.
    @Test
    public void tappedRowPlaysAndControlsDriveIt() {
        final Activity a = start();
        final AudioService s = player();
        final SeekBar bar = a.findViewById(R.id.seekbar);
        final View time = a.findViewById(R.id.time_current);

        tap(a, 0);
        assertPlaying(s, 0);
        assertEquals("Morning", text(a, R.id.track_title));
        // TRACK_MILLIS is 1000 ms, so the total reads 0:01 and the seek bar's maximum is 1000.
        assertEquals("0:01", text(a, R.id.time_total));
        assertEquals(Host.TRACK_MILLIS, bar.getMax());

        // The test relies on the shadow player's position following the looper clock, as the
        // resume check below shows.
        idle(400);
        click(a, R.id.pause);
        assertEquals(AudioService.State.Paused, s.getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        idle(500);
        // After 500 ms paused the time is hidden, and 500 ms later it is shown again: a
        // half-second blink.
        assertEquals("paused time blinks", View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(a, R.id.play);
        assertPlaying(s, 0);
        // Paused at about 400 ms, so resuming must continue inside 400 to 500 rather than restart.
        assertTrue("resumed where paused", s.getCurrentPosition() >= 400 && s.getCurrentPosition() < 500);
        // The delta of 50 allows for time that passes while pumping.
        assertEquals("seek bar at the current time", 400, bar.getProgress(), 50);

        // A right key moves the bar forward from about 400, so the check requires progress above
        // 450 and the player at or beyond it after the pump.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        Host.pump();
        assertTrue("user seek reaches the player", s.getCurrentPosition() >= bar.getProgress() && bar.getProgress() > 450);

        click(a, R.id.next);
        assertPlaying(s, 1);
        assertEquals("Noon", text(a, R.id.track_title));
        idle(500);
        assertEquals("no blinking while playing", View.VISIBLE, time.getVisibility());

        click(a, R.id.prev);
        assertPlaying(s, 0);
        assertEquals("Morning", text(a, R.id.track_title));

        menu(a, R.id.stop);
        // Stop resets the title to "no track" and both the time and the bar to zero.
        assertEquals(AudioService.State.Stopped, s.getState());
        assertEquals("no track", text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals(0, bar.getProgress());
    }

    // The screen marks the tapped row current before it asks the service: a paused track must not resume for another row.
    @Test
    public void tapOnAnotherRowWhilePausedPlaysThatRow() {
        final Activity a = start();
        final AudioService s = player();
        tap(a, 1);
        idle(400);
        click(a, R.id.pause);
        // Track 1 is paused here, so a tap on row 0 must start track 0, not resume track 1.
        tap(a, 0);
        assertPlaying(s, 0);
        assertTrue("track 0 starts from its beginning", s.getCurrentPosition() < 100);
        assertTrue(((SeekBar) a.findViewById(R.id.seekbar)).getProgress() < 100);
        menu(a, R.id.stop);
    }

    @Test
    public void trackEndAdvancesByRepeatModeInPlayOrder() {
        final Activity a = start();
        final AudioService s = player();

        tap(a, 0);
        // Waiting a full track lets track 0 end; with repeat off it moves on to track 1 in list
        // order.
        idle(Host.TRACK_MILLIS);
        assertPlaying(s, 1);
        menu(a, R.id.stop);

        // Shuffle until the play order is 0, ?, ?, 1: from track 1 the list order would go on to track 2.
        List<Integer> order;
        do {
            shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
            order = s.getPlaylist().shuffleOrder;
        } while (order.get(0) != 0 || order.get(3) != 1);
        // The shuffle clicks above skip Host.pump, so one pump lets their work finish.
        Host.pump();

        tap(a, 1);
        // Track 1 is now last in play order, so with repeat off its end stops playback.
        idle(Host.TRACK_MILLIS);
        assertEquals("off: stops after the last", AudioService.State.Stopped, s.getState());
        assertEquals("no track", text(a, R.id.track_title));

        // One click of the repeat indicator moves from off to ONE_TRACK; the next click moves to
        // ALL_TRACKS.
        click(a, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.getRepeatMode());
        tap(a, 1);
        idle(Host.TRACK_MILLIS);
        assertPlaying(s, 1);
        assertTrue("one track: again", s.getCurrentPosition() < 100);

        click(a, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.getRepeatMode());
        // With ALL_TRACKS the end of track 1, last in play order, wraps to the first in play
        // order, track 0.
        idle(Host.TRACK_MILLIS);
        assertPlaying(s, 0);
        assertEquals("Morning", text(a, R.id.track_title));
        menu(a, R.id.stop);
    }

    @Test
    public void unplayableTrackEndsInErrorOnScreen() throws IOException {
        // Opening track1.wav fails with an IOException; track2.wav opens but reports
        // MEDIA_ERROR_UNKNOWN 300 ms into playback.
        ShadowMediaPlayer.addException(asset("Audio572679/track1.wav"), new IOException());
        final ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
        broken.scheduleErrorAtOffset(300, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(asset("Audio572679/track2.wav"), broken);
        final Activity a = start();
        final AudioService s = player();

        tap(a, 0);
        // A track that cannot open leaves the service Stopped and shows the error string with the
        // track's title.
        assertEquals("can't open", AudioService.State.Stopped, s.getState());
        assertEquals(a.getString(R.string.error_playing_track, "Morning"), text(a, R.id.track_title));

        tap(a, 1);
        assertPlaying(s, 1);
        // 400 ms passes the 300 ms error offset while the track plays.
        idle(400);
        assertEquals("fails while playing", AudioService.State.Stopped, s.getState());
        assertEquals(a.getString(R.string.error_playing_track, "Noon"), text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    private static void assertPlaying(final AudioService s, final int track) {
        assertEquals(AudioService.State.Playing, s.getState());
        assertEquals(track, s.getPlaylist().getCurrentIndex());
    }

    private static DataSource asset(final String path) throws IOException {
        // Host.install maps a descriptor to "asset@" plus its offset, so this key matches whenever
        // the same asset is opened again.
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(path)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    private static Activity start() {
        // setup runs the activity through create, start and resume; the pump then lets the service
        // binding connect.
        final Activity a = Robolectric.buildActivity(Audio572679.class).setup().get();
        Host.pump();
        return a;
    }

    // The row's own click, as a finger gives it.
    private static void tap(final Activity a, final int row) {
        final ListView list = a.findViewById(R.id.recycler);
        // getView makes a fresh row and performClick fires that row's own listener, not the list's
        // item click.
        list.getAdapter().getView(row, null, list).performClick();
        Host.pump();
    }

    private static void click(final Activity a, final int id) {
        a.findViewById(id).performClick();
        Host.pump();
    }

    private static void menu(final Activity a, final int id) {
        shadowOf(a).clickMenuItem(id);
        Host.pump();
    }

    private static void idle(final int ms) {
        // idleFor advances the main looper's clock and runs what falls due; the pump then handles
        // services started meanwhile.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.pump();
    }

    private static String text(final Activity a, final int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    private static AudioService player() {
        // Host.service returns the one instance per class that the screen also binds to, creating
        // it if needed.
        return Host.service(AudioService.class);
    }
}
