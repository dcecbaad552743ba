/*
 * Tests the Track info flow from a row's context menu, and the StreamInfoTask that reads a stream
 * server's status page. The first test tags the bundled asset through Host and opens row 0's info
 * twice: once with the AsyncTask held back and its progress dialog cancelled, once through to the
 * info dialog. It then opens row 1's info, which must reuse that same dialog object with that
 * track's own text. The other tests serve a page from a local HttpServer on a free port, run
 * StreamInfoTask on a /stream URL there and read the StreamMetadata handed to its callback, while
 * paths records which URL paths the server was asked for.
 */
package com.drarovik.melim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** The paths the test's status server was asked for. */
    private final List<String> paths = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        Host.install();
    }

    @Test
    public void trackInfoShowsABundledTracksTags() throws Exception {
        // Tags for the track1.wav asset, set before the activity starts; the info dialog later
        // shows them as title, artist and album.
        Host.tag("Audio572679/track1.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        Host.tag("Audio572679/track1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Melim Band");
        Host.tag("Audio572679/track1.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        final Audio572679 activity = Robolectric.buildActivity(Audio572679.class).setup().get();
        Host.pump();

        // Cancelling the progress dialog cancels the task (held until then): no info follows.
        final List<Runnable> held = new ArrayList<>();
        // Queues the task's background work instead of running it, so the cancel below happens
        // before any work is done.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        activity.onContextItemSelected(trackInfoItem(activity, 0));
        final Dialog cancelled = ShadowDialog.getLatestDialog();
        cancelled.cancel();
        Host.pump();
        // Restores the default executor, then runs the held work after the cancel; no new dialog
        // may appear from it.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        Host.pump();
        assertSame(cancelled, ShadowDialog.getLatestDialog());
        // No dialog is left registered under id 3, the same id checked after the completed run.
        assertNull(shadowOf(activity).getDialogById(3));

        activity.onContextItemSelected(trackInfoItem(activity, 0));
        final Dialog progress = ShadowDialog.getLatestDialog();
        // The second request must show a new ProgressDialog, not the cancelled one.
        assertTrue(progress != cancelled && progress instanceof ProgressDialog && progress.isShowing());
        // Waits until some other dialog, the info dialog, replaces the progress dialog as the
        // latest.
        assertTrue(Host.pumpUntil(() -> ShadowDialog.getLatestDialog() != progress, 10000));
        Host.pump();
        // The activity let go of the progress dialog (Robolectric's removeDialog leaves it showing).
        assertNull(shadowOf(activity).getDialogById(3));

        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sunrise", text(dialog, R.id.title_text));
        assertEquals("Melim Band", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("A short bundled tone", text(dialog, R.id.description_text));
        // No year, no stream: those rows are hidden.
        for (final int id : new int[] { R.id.year_heading, R.id.year_line, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_text }) {
            // GONE rather than INVISIBLE, so the hidden rows take no space.
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
        dialog.dismiss();
        Host.pump();

        // Another track's info on the same screen shows that track's own info, untagged: its playlist item.
        activity.onContextItemSelected(trackInfoItem(activity, 1));
        // The condition needs the earlier dialog object to be the latest again and showing, so the
        // activity has to reuse it rather than build a new one.
        assertTrue(Host.pumpUntil(() -> ShadowDialog.getLatestDialog() == dialog && dialog.isShowing(), 10000));
        // Only track1.wav was tagged, so row 1's title and description come from its playlist item
        // and its artist row is hidden.
        assertEquals("Noon", text(dialog, R.id.title_text));
        assertEquals("Another short bundled tone", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void streamInfoTaskReadsTheServersStatusPage() throws Exception {
        final StreamMetadata m = fetch(200,
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>3,1,9,100,2,128,Artist - Song, Part 2</body></html>");
        // One request, for /7.html on the stream's host and port, not for the /stream path given
        // to the task.
        assertEquals("[/7.html]", paths.toString());
        // The body's fields are, in order, current listeners, status, peak, max, unique listeners
        // and bitrate; everything after the sixth comma, commas included, is the song title.
        assertEquals(3, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(9, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(2, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Artist - Song, Part 2", m.getSongTitle());
    }

    @Test
    public void streamInfoTaskGivesEmptyForAPageItCannotRead() throws Exception {
        // A field that is no number, an error page, and no server at all.
        assertSame(StreamMetadata.empty(), fetch(200, "<html><body>3,1,9,many,2,128,Song</body></html>"));
        assertSame(StreamMetadata.empty(), fetch(404, "<html><body>3,1,9,100,2,128,Song</body></html>"));
        assertSame(StreamMetadata.empty(), fetch(200, null));
    }

    /** Serves the page on 127.0.0.1 (none: the server is gone) and runs StreamInfoTask over a stream there. */
    private StreamMetadata fetch(final int code, final String page) throws Exception {
        // Port 0 lets the system pick a free port.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            // The exact body length is sent with the status code, and the exchange is closed after
            // the write.
            final byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The port is read before any stop, so with no page the URL names a port where nothing is
        // listening and the connection fails.
        final int port = server.getAddress().getPort();
        if (page == null) {
            server.stop(0);
        }
        try {
            final StreamMetadata[] result = new StreamMetadata[1];
            // A one-element array lets the callback lambda store the result for the waiting test
            // thread.
            new StreamInfoTask(metadata -> result[0] = metadata)
                    .execute("http://127.0.0.1:" + port + "/stream");
            assertTrue(Host.pumpUntil(() -> result[0] != null, 10000));
            return result[0];
        }
        finally {
            // Stopped in finally, so the server is released even when the wait or an assertion
            // fails.
            server.stop(0);
        }
    }

    /** Long presses the row and finds "Track info" in its context menu, as a user would. */
    private static MenuItem trackInfoItem(final Audio572679 activity, final int position) {
        final ListView list = activity.findViewById(R.id.recycler);
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getAdapter().getView(position, null, list).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Group 6 holds Track info; its title is also checked, so that the item is the one a
            // user would see.
            if (menu.getItem(i).getGroupId() == 6) {
                assertEquals("Track info", String.valueOf(menu.getItem(i).getTitle()));
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no Track info item");
    }

    private static String text(final Dialog dialog, final int id) {
        final TextView view = dialog.findViewById(id);
        // Asserts that the view is visible before reading it, so a hidden row fails the test
        // instead of giving its text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return String.valueOf(view.getText());
    }
}
