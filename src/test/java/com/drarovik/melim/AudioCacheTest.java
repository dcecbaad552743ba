/*
 * Robolectric tests that drive AudioCacheService only through intents and result broadcasts. setUp
 * starts a loopback HTTP server on a free port that serves a good track, an HTML page answered
 * with 200, and a 404. It also records every result broadcast in got. Each test starts a service
 * action, waits for the named broadcast, and then checks the service's CacheItem or its files.
 * Steps clear got after use, because find returns the first matching broadcast. The last test
 * checks that the Audio572679 screen's old cache file is merged into audio_cache.dat only once.
 */
package com.drarovik.melim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.drarovik.melim.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The audio cache: downloads, deletes, the cache file and the merge of the screen's old one. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of every extra name the service reads and writes, such as X + "FROM_URI".
     */
    private static final String X = "com.drarovik.melim.extra.";
    /**
     * Prefix of every result broadcast action, such as B + "DOWNLOADED".
     */
    private static final String B = "com.drarovik.melim.AudioCache.broadcast.";
    private static final byte[] SONG = new byte[40000];

    static {
        // Each byte is i * 31 cut to a byte; for example, i = 9 gives 279, stored as 23. A
        // truncated, reordered or zero-filled copy therefore fails the byte comparison.
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) (i * 31);
        }
    }

    private final List<Intent> got = new ArrayList<>();
    private final AtomicInteger songHits = new AtomicInteger();
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", x -> {
            // Counts fetches so a test can prove a cached track was not downloaded a second time.
            songHits.incrementAndGet();
            answer(x, 200, "audio/mpeg", SONG);
        });
        // Answers 200 with an HTML type and body, so the test below shows a download is turned
        // down on content and not only on status.
        server.createContext("/page.mp3", x -> answer(x, 200, "text/html; charset=UTF-8",
                "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/gone.mp3", x -> answer(x, 404, "audio/mpeg", new byte[0]));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        final IntentFilter filter = new IntentFilter();
        for (final String name : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED" }) {
            filter.addAction(B + name);
        }
        // The filter needs the default category, or broadcasts sent with CATEGORY_DEFAULT would
        // not match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        Host.pump();
        server.stop(0);
    }

    private static void answer(final HttpExchange x, final int code, final String type, final byte[] body)
            throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        // For HttpServer a length of -1 means no body, while 0 would mean a chunked body of
        // unknown length, so the empty 404 sends -1.
        x.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    /** Starts the service as the app's other parts do. */
    private void start(final String action, final String extra, final String value) {
        // An explicit intent to AudioCacheService whose action is the action prefix plus DOWNLOAD,
        // DELETE, SAVE_CACHE or LOAD_CACHE, carrying one string extra.
        app.startService(new Intent("com.drarovik.melim.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + extra, value));
    }

    /**
     * Returns the earliest recorded broadcast with action B + name, or null. Broadcasts left over
     * from an earlier step must be cleared first, or they match here.
     */
    private Intent find(final String name) {
        for (final Intent i : got) {
            if ((B + name).equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    private Intent await(final String name) {
        // Fails with the list of broadcasts seen when Host.pumpUntil does not see the named one
        // within its limit of 15000.
        assertTrue("no " + name + " in " + got, Host.pumpUntil(() -> find(name) != null, 15000));
        Host.pump();
        return find(name);
    }

    private static CacheItem item(final String url) {
        return Host.service(AudioCacheService.class).getItem(url);
    }

    private String download(final String url) {
        start("DOWNLOAD", "FROM_URI", url);
        final Intent done = await("DOWNLOADED");
        // The service echoes the source uri in FROM_URI, and TO_PATH carries the cached file's
        // path.
        assertEquals(url, done.getStringExtra(X + "FROM_URI"));
        // Cleared so that a later await for the same action cannot match this download.
        got.clear();
        return done.getStringExtra(X + "TO_PATH");
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        final String url = base + "/song.mp3";
        final String path = download(url);
        final CacheItem item = item(url);
        assertTrue(item.cached);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertEquals(path, item.path);
        // The cached file must hold exactly the 40000 bytes the server sent.
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void htmlAnswerOrFailedFetchIsAnError() {
        // A non-audio answer and a failed fetch get the same checks. got is cleared after each one
        // so the second await does not see the first ERROR.
        for (final String url : new String[] { base + "/page.mp3", base + "/gone.mp3" }) {
            start("DOWNLOAD", "FROM_URI", url);
            assertNotNull(await("ERROR"));
            assertNull(url, find("DOWNLOADED"));
            final CacheItem item = item(url);
            assertEquals(url, CacheStatus.ERROR, item.status);
            assertFalse(url, item.cached);
            // No file may be left at the item's path after a failed download.
            assertFalse(url, new File(item.path).exists());
            got.clear();
        }
    }

    @Test
    public void cachedFileIsNotFetchedAgainAndDeleteRemovesItOffline() {
        final String url = base + "/song.mp3";
        final String path = download(url);

        start("DOWNLOAD", "FROM_URI", url);
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // One hit in total: the second DOWNLOAD is answered from the cache with the same path,
        // without a new request.
        assertEquals(1, songHits.get());
        // After answering from the cache, the service's shadow reports that its foreground state
        // was stopped.
        assertTrue(shadowOf(Host.service(AudioCacheService.class)).isForegroundStopped());
        got.clear();

        // Offline: deleting a cached file needs no network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network, the delete still succeeds, removes the file and clears the
        // cached flag.
        start("DELETE", "FROM_URI", url);
        final Intent deleted = await("DELETED");
        assertEquals(url, deleted.getStringExtra(X + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(item(url).cached);
    }

    @Test
    public void savedCacheMapLoadsBackEqual() throws Exception {
        final String url = base + "/song.mp3";
        download(url);

        start("SAVE_CACHE", "FILENAME", "t_cache.dat");
        assertEquals("t_cache.dat", await("SAVED").getStringExtra(X + "FILENAME"));
        // The map instance held after the save. The reload is detected when getCacheMap returns a
        // different object.
        final AudioCacheMap saved = AudioCacheService.getCacheMap("t_cache.dat");
        assertTrue(app.getFileStreamPath("t_cache.dat").exists());

        start("LOAD_CACHE", "FILENAME", "t_cache.dat");
        // Compares references, not contents, so the wait ends once LOAD_CACHE has put a new map in
        // place.
        assertTrue(Host.pumpUntil(() -> AudioCacheService.getCacheMap("t_cache.dat") != saved, 10000));
        final AudioCacheMap loaded = AudioCacheService.getCacheMap("t_cache.dat");
        assertTrue(loaded.isCached(url));
        // The reloaded map must serialise to the same JSON as the saved one.
        assertEquals(saved.toJson().toString(), loaded.toJson().toString());
    }

    /**
     * Writes a one-entry map marked cached and DOWNLOADED, in JSON, to Audio572679_cache.dat in
     * the app's files directory. The entry's path names no real file; the merge test only checks
     * that the entry and its path carry over.
     */
    private File writeOldCache(final String url) throws Exception {
        final AudioCacheMap old = new AudioCacheMap(null);
        old.setCached(url, true);
        old.setFilePath(url, "/old/" + url.hashCode() + ".mp3");
        old.setStatus(url, CacheStatus.DOWNLOADED);
        final File file = app.getFileStreamPath("Audio572679_cache.dat");
        Files.write(file.toPath(), old.toJson().toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void screensOldCacheFileIsMergedOnce() throws Exception {
        final String first = "http://127.0.0.1:9/first.mp3";
        final File old = writeOldCache(first);

        ActivityController<Audio572679> screen = Robolectric.buildActivity(Audio572679.class).setup();
        // Launching the screen triggers the merge, and the removal of the old file shows the merge
        // has happened.
        assertTrue(Host.pumpUntil(() -> !old.exists(), 10000));
        Host.pump();
        final AudioCacheService service = Host.service(AudioCacheService.class);
        // The service now uses audio_cache.dat and holds the merged entry with its old path. It
        // also reports the old file name as not found.
        assertEquals("audio_cache.dat", service.currentFilename);
        assertFalse(old.exists());
        final CacheItem item = service.getItem(first);
        assertTrue(item.cached);
        assertEquals("/old/" + first.hashCode() + ".mp3", item.path);
        assertTrue(AudioCacheService.isNotFound(app, "Audio572679_cache.dat"));

        // The screen opens again: an old file that turns up is not merged a second time.
        screen.pause().stop().destroy();
        final String second = "http://127.0.0.1:9/second.mp3";
        // A second old file with a new url is written at the same path as the first.
        writeOldCache(second);
        screen = Robolectric.buildActivity(Audio572679.class).setup();
        Host.pump();
        // The relaunched screen leaves this file in place and does not add its entry, while the
        // first merged entry stays cached.
        assertTrue(old.exists());
        assertFalse(service.hasItem(second));
        assertTrue(service.getItem(first).cached);
        screen.pause().stop().destroy();
    }
}
