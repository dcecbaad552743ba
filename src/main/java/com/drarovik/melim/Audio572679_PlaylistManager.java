/*
 * IntentService that handles the LOAD, EXPAND and SAVE actions for one screen's playlist on its
 * worker thread, one intent at a time. The playlist and the status are static volatile fields
 * shared with the callers. Callers set the playlist with setPlaylist before EXPAND or SAVE, and
 * read it back once a result broadcast arrives. Each step first sets the status to LOADING,
 * EXPANDING or SAVING, then ends it with a local broadcast named PREFIX + ".broadcast." + name;
 * errors also carry the failed status in STATUS. The playlist is stored as JSON in a private app
 * file, and LOAD and EXPAND touch it only while holding Playlist.LOCK.
 */
package com.drarovik.melim;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// Loads, expands (from the track arrays) and saves the screen's playlist, off the main thread.
public class Audio572679_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.drarovik.melim.Audio572679.PlaylistManager";

    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";

    /**
     * The extra keys use their own shared prefix, separate from PREFIX, which names the actions
     * and broadcasts.
     */
    private static final String EXTRA = "com.drarovik.melim.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA + "STATUS";

    /**
     * These are static and volatile so that UI threads polling getPlaylist or getStatus see what
     * the worker thread last wrote; the status starts as NONE.
     */
    private static volatile Playlist playlist;
    private static volatile PlaylistManagerStatus status = PlaylistManagerStatus.NONE;

    public Audio572679_PlaylistManager() {
        super("Audio572679_PlaylistManager");
    }

    public static void setPlaylist(final Playlist p) {
        playlist = p;
    }

    public static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The context is not used; this reads the shared static field.
     */
    public static PlaylistManagerStatus getStatus(final Context context) {
        return status;
    }

    // Loading, expanding or saving.
    public static boolean isActive(final Context context) {
        // The status is read once into a local so all three comparisons test the same value, even
        // if the worker changes it meanwhile.
        final PlaylistManagerStatus s = status;
        return s == PlaylistManagerStatus.LOADING
                || s == PlaylistManagerStatus.EXPANDING
                || s == PlaylistManagerStatus.SAVING;
    }

    public static boolean isExpanding(final Context context) {
        return status == PlaylistManagerStatus.EXPANDING;
    }

    public static boolean isSaved(final Context context) {
        return status == PlaylistManagerStatus.SAVED;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    // A LOAD of the given file, of any age.
    public static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio572679_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in load (maxAge <= 0), so a readable file is
        // accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService can hand over a null intent, and that case is ignored without any
        // broadcast.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        // An unknown action falls through silently: no status change and no broadcast.
        if (ACTION_LOAD.equals(action)) {
            load(intent);
        }
        else if (ACTION_EXPAND.equals(action)) {
            expand(intent);
        }
        else if (ACTION_SAVE.equals(action)) {
            save(intent);
        }
    }

    // Reads the saved playlist; missing or older than MAX_AGE (by its `created`) -> not loaded.
    private void load(final Intent intent) {
        status = PlaylistManagerStatus.LOADING;

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 0L);

        // getFileStreamPath resolves the name inside the app's private files directory, the same
        // place openFileInput and openFileOutput use.
        final File file = filename != null ? getFileStreamPath(filename) : null;
        if (file == null || !file.isFile()) {
            notLoaded();
            return;
        }

        Playlist loaded = null;
        boolean fresh = false;
        // Parsing and publishing happen under the lock, so an expand running elsewhere never sees
        // a half-replaced playlist.
        synchronized (Playlist.LOCK) {
            try {
                // Any failure here (an unreadable file, bad JSON, an unknown enum name, a missing
                // created or version) leaves loaded null, which is reported as ERROR_LOADING.
                loaded = fromJson(this, new JSONObject(AudioCacheLoader.readText(this, filename)));
            }
            catch (final Exception e) {
                // A broken file.
            }

            // For example, with maxAge 60000 and created 90000 ms ago, 90000 > 60000, so the file
            // is stale. The result is PLAYLIST_NOT_LOADED, and the current playlist is left
            // unchanged.
            fresh = loaded != null && (maxAge <= 0 || System.currentTimeMillis() - loaded.created <= maxAge);
            if (fresh) {
                playlist = loaded;
                status = PlaylistManagerStatus.SAVED;
            }
        }

        // The broadcasts are sent after the lock is released, so receivers that call getPlaylist
        // do not wait on it.
        if (loaded == null) {
            fail(PlaylistManagerStatus.ERROR_LOADING);
        }
        else if (!fresh) {
            notLoaded();
        }
        else {
            send("PLAYLIST_LOADED", null);
        }
    }

    /**
     * A missing or stale file is not an error: the status goes back to NONE rather than to an
     * ERROR_ value.
     */
    private void notLoaded() {
        status = PlaylistManagerStatus.NONE;
        send("PLAYLIST_NOT_LOADED", null);
    }

    // Fills the playlist set by setPlaylist with the tracks of the four arrays.
    private void expand(final Intent intent) {
        status = PlaylistManagerStatus.EXPANDING;

        // The playlist is captured once, so a setPlaylist call during expansion does not switch
        // targets midway.
        final Playlist p = playlist;
        boolean expanded = false;

        synchronized (Playlist.LOCK) {
            try {
                final Resources resources = getResources();
                // A missing res-id extra becomes 0, and getStringArray(0) throws a
                // Resources.NotFoundException. That is a RuntimeException, so it is caught below
                // and ends as ERROR_EXPANDING.
                final String[] files = resources.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
                final String[] titles = resources.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
                final String[] descriptions = resources.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
                final String[] types = resources.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));

                // The four arrays are parallel, entry i of each describing track i. A length
                // mismatch or a null playlist leaves expanded false.
                if (p != null
                        && files.length == titles.length
                        && files.length == descriptions.length
                        && files.length == types.length) {

                    final List<AudioItem> items = new ArrayList<AudioItem>(files.length);
                    for (int i = 0; i < files.length; i++) {
                        final AudioItem.Builder b = new AudioItem.Builder();
                        b.uri = files[i];
                        b.title = titles[i];
                        b.description = descriptions[i];
                        // An unknown type name makes valueOf throw, which abandons the whole
                        // expansion. The old items stay, because p.items is assigned only after
                        // the loop completes.
                        b.type = AudioItem.Type.valueOf(types[i]);
                        items.add(b.build());
                    }

                    // The built list replaces any items the playlist already had.
                    p.items = items;
                    // Only a playlist in SHUFFLE mode gets a new order for its new items.
                    if (p.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                        p.shuffle();
                    }
                    expanded = true;
                }
            }
            catch (final RuntimeException e) {
                // Missing array or a bad track type.
            }
        }

        if (!expanded) {
            fail(PlaylistManagerStatus.ERROR_EXPANDING);
            return;
        }

        status = PlaylistManagerStatus.EXPANDED;
        send("PLAYLIST_EXPANDED", null);

        // The chained save reads FILENAME from this same intent, so an EXPAND that saves
        // afterwards must carry that extra too.
        if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
            save(intent);
        }
    }

    // Writes the playlist set by setPlaylist to FILENAME.
    private void save(final Intent intent) {
        status = PlaylistManagerStatus.SAVING;

        // Saving does not take Playlist.LOCK; it serialises whatever the shared field holds at
        // that moment.
        final Playlist p = playlist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        try {
            // The playlist is serialised before the file is opened. A JSON failure, or a null
            // playlist, therefore fails without truncating the existing file.
            final byte[] data = toJson(p).toString().getBytes("UTF-8");
            // MODE_PRIVATE replaces the file's previous contents.
            final OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            }
            finally {
                // The stream is closed even when the write fails, and the write failure still
                // reaches the catch below.
                out.close();
            }
        }
        catch (final Exception e) {
            fail(PlaylistManagerStatus.ERROR_SAVING);
            return;
        }

        status = PlaylistManagerStatus.SAVED;
        send("PLAYLIST_SAVED", null);
    }

    /**
     * The status is set before the broadcast, so a receiver that queries getStatus sees the same
     * error the STATUS extra names.
     */
    private void fail(final PlaylistManagerStatus error) {
        status = error;
        send("ERROR", error);
    }

    private void send(final String name, final PlaylistManagerStatus error) {
        // For example, name "PLAYLIST_SAVED" gives the action
        // "com.drarovik.melim.Audio572679.PlaylistManager.broadcast.PLAYLIST_SAVED".
        final Intent intent = new Intent(PREFIX + ".broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (error != null) {
            intent.putExtra(EXTRA_STATUS, error.name());
        }
        // A local broadcast reaches only receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // JSON form. Absent keys stand for null; playerState is not kept (Stopped on load).

    private static JSONObject toJson(final Playlist p) throws JSONException {
        final JSONObject o = new JSONObject();
        o.put("name", p.name);
        o.put("id", p.id);
        o.put("folder", p.folder);
        o.put("updateMode", p.updateMode != null ? p.updateMode.name() : null);
        o.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
        o.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
        o.put("created", p.created);
        o.put("version", p.version);
        // The index is read through the getter rather than a field, and fromJson restores it with
        // setCurrentIndex.
        o.put("currentIndex", p.getCurrentIndex());

        if (p.items != null) {
            final JSONArray items = new JSONArray();
            for (final AudioItem item : p.items) {
                // A null track is written as JSONObject.NULL, so later entries keep their
                // positions and shuffleOrder indices stay valid.
                items.put(item != null ? toJson(item) : JSONObject.NULL);
            }
            o.put("items", items);
        }

        if (p.shuffleOrder != null) {
            final JSONArray order = new JSONArray();
            for (final Integer i : p.shuffleOrder) {
                order.put(i != null ? i : JSONObject.NULL);
            }
            o.put("shuffleOrder", order);
        }
        return o;
    }

    private static Playlist fromJson(final Context context, final JSONObject o) throws JSONException {
        // This starts from a default playlist built from the context; the fields read below then
        // overwrite its defaults.
        final Playlist p = new Playlist.Builder(context).build();

        p.name = getString(o, "name");
        p.id = getString(o, "id");
        p.folder = getString(o, "folder");
        final String updateMode = getString(o, "updateMode");
        p.updateMode = updateMode != null ? Playlist.UpdateMode.valueOf(updateMode) : null;
        final String shuffleMode = getString(o, "shuffleMode");
        p.shuffleMode = shuffleMode != null ? Playlist.ShuffleMode.valueOf(shuffleMode) : null;
        final String repeatMode = getString(o, "repeatMode");
        p.repeatMode = repeatMode != null ? Playlist.RepeatMode.valueOf(repeatMode) : null;
        // created and version are required: getLong and getInt throw when the key is missing,
        // which load reports as ERROR_LOADING.
        p.created = o.getLong("created");
        p.version = o.getInt("version");

        p.items = null;
        // isNull is true for a missing key as well as an explicit null, so a file without "items"
        // loads with a null list rather than an empty one.
        if (!o.isNull("items")) {
            final JSONArray a = o.getJSONArray("items");
            p.items = new ArrayList<AudioItem>(a.length());
            for (int i = 0; i < a.length(); i++) {
                p.items.add(a.isNull(i) ? null : itemFromJson(a.getJSONObject(i)));
            }
        }

        p.shuffleOrder = null;
        if (!o.isNull("shuffleOrder")) {
            final JSONArray a = o.getJSONArray("shuffleOrder");
            p.shuffleOrder = new ArrayList<Integer>(a.length());
            for (int i = 0; i < a.length(); i++) {
                p.shuffleOrder.add(a.isNull(i) ? null : Integer.valueOf(a.getInt(i)));
            }
        }

        // A missing index falls back to -1.
        p.setCurrentIndex(o.optInt("currentIndex", -1));
        return p;
    }

    private static JSONObject toJson(final AudioItem item) throws JSONException {
        final JSONObject o = new JSONObject();
        o.put("uri", item.uri);
        o.put("title", item.title);
        o.put("description", item.description);
        o.put("artist", item.artist);
        o.put("album", item.album);
        o.put("year", item.year);
        o.put("type", item.type != null ? item.type.name() : null);
        return o;
    }

    private static AudioItem itemFromJson(final JSONObject o) throws JSONException {
        final AudioItem.Builder b = new AudioItem.Builder();
        b.uri = getString(o, "uri");
        b.title = getString(o, "title");
        b.description = getString(o, "description");
        final String type = getString(o, "type");
        b.type = type != null ? AudioItem.Type.valueOf(type) : null;

        // artist, album and year are set on the built item rather than on the builder.
        final AudioItem item = b.build();
        item.artist = getString(o, "artist");
        item.album = getString(o, "album");
        item.year = getString(o, "year");
        return item;
    }

    private static String getString(final JSONObject o, final String key) throws JSONException {
        // A missing key and a JSON null both map to a Java null.
        return o.isNull(key) ? null : o.getString(key);
    }
}
