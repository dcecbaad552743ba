/*
 * Runs on the IntentService worker thread and takes a track, its asset folder and a
 * RingtoneManager type from the intent. It writes the track's bytes into the public folder for
 * that type, registers them with MediaStore and sets the resulting content uri as the default
 * sound of that type. From Android 10 on, insertTrack has MediaStore create the file and writes
 * through its uri. Before that, copyTrack writes a File and addToMediaStore adds its row. Every
 * request ends with one local broadcast: RINGTONE_SET on success and ERROR otherwise.
 */
package com.drarovik.melim;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/** Copies a track to the public ringtone, notification or alarm folder and makes it the default sound. */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.drarovik.melim.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.drarovik.melim.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.drarovik.melim.SetRingtoneService.RINGTONE_TYPE";

    public static final String ACTION_RINGTONE_SET = "com.drarovik.melim.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.drarovik.melim.SetRingtoneService.ERROR";

    /**
     * Used as both the connect and the read timeout of a remote track, in milliseconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Starts as the failure action and changes only once a default uri has been set. A null
        // item, a live stream, a null uri or any exception therefore all report ERROR.
        String action = ACTION_ERROR;

        try {
            final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // Without the type extra the type is -1, which getDirectory rejects with
            // IllegalArgumentException; the catch below turns that into ERROR.
            final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

            // Items without a uri and live streams are not copied, and they end in the ERROR
            // broadcast.
            if (item != null && item.uri != null && !item.type.isLiveStream()) {
                // Before Android 10, copyTrack runs first and its File is passed to
                // addToMediaStore. A null uri from either branch leaves the action at ERROR.
                final Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? insertTrack(item, folder, type) : addToMediaStore(item, copyTrack(item, folder, type), type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    action = ACTION_RINGTONE_SET;
                }
            }
        }
        catch (final Exception e) {
            // Any failure is printed and then reported through the ERROR broadcast below. This
            // covers an IOException from the copy, a bad type and a failed cast.
            e.printStackTrace();
        }

        final Intent result = new Intent(action);
        // Every category on an Intent must be listed in a receiver's filter for the intent to
        // match, so receivers of these results must add CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Maps a RingtoneManager type to its Environment folder name. The name serves as the public
     * directory before Android 10 and as the MediaStore RELATIVE_PATH from then on.
     */
    private static String getDirectory(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Unknown ringtone type " + type);
        }
    }

    /**
     * Chosen from the extension alone, without regard to case. "Bell.OGG" gives audio/ogg, and
     * ".m4a" or ".aac" give audio/mp4. Any other name, including one with no extension, falls back
     * to audio/mpeg.
     */
    private static String getMimeType(final String fileName) {
        final String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".wav")) {
            return "audio/x-wav";
        }
        if (name.endsWith(".ogg")) {
            return "audio/ogg";
        }
        if (name.endsWith(".m4a") || name.endsWith(".aac")) {
            return "audio/mp4";
        }
        return "audio/mpeg";
    }

    /** The track's file name: the last part of its uri. */
    private static String getFileName(final AudioItem item) throws IOException {
        final String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new IOException("No file name in " + item.uri);
        }
        return name;
    }

    /** Opens the bundled asset or the remote file. */
    private InputStream openTrack(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            // Asset names are read relative to the folder when one is given: folder "tones" with
            // uri "bell.ogg" opens tones/bell.ogg.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // Any uri that is not an asset is fetched over HTTP. A connection that is not an
        // HttpURLConnection fails this cast, and onHandleIntent reports that as an error.
        final HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        final int code = connection.getResponseCode();
        // Only 200 is accepted. Any other code disconnects and throws before a body is read, so
        // nothing is copied.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /** Copies the stream to out and closes both. */
    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            // Copies in 8 KB chunks until read returns -1, so memory use does not grow with the
            // track's size.
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            // Both streams are closed even when a read or write throws, so callers need not close
            // them after a successful copy.
            in.close();
            out.close();
        }
    }

    /** Copies the asset or remote file into the public folder of the type; returns the new file. */
    private File copyTrack(final AudioItem item, final String folder, final int type) throws IOException {
        final File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
        // A folder that neither exists nor can be created stops the copy before any stream is
        // opened.
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            throw new IOException("No folder for ringtone type " + type);
        }

        // A file of the same name already in the folder is overwritten.
        final File file = new File(dir, getFileName(item));
        final InputStream in = openTrack(item, folder);
        try {
            copy(in, new FileOutputStream(file));
        }
        catch (final IOException e) {
            // On a failed copy the partial file is deleted before the exception is rethrown, so no
            // truncated sound is left in the public folder.
            in.close();
            file.delete();
            throw e;
        }
        return file;
    }

    /** The MediaStore columns of a sound of the type. */
    private static ContentValues getValues(final AudioItem item, final String name, final int type) {
        final ContentValues values = new ContentValues();
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        // Only the flag matching type is true, and the music flag is always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /** Adds the file to MediaStore as a sound of the type; returns its content uri. */
    private Uri addToMediaStore(final AudioItem item, final File file, final int type) {
        final String path = file.getAbsolutePath();

        final ContentValues values = getValues(item, file.getName(), type);
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, file.length());

        // Replace the row of an earlier copy of the same file.
        final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // The content table is chosen from the file's path. The insert may return null, which the
        // caller reports as ERROR.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{ path });
        return getContentResolver().insert(contentUri, values);
    }

    /** Android 10 on: MediaStore makes the file in the public folder of the type (no paths
     *  may be given), and the track is written through its content uri, which it returns. */
    private Uri insertTrack(final AudioItem item, final String folder, final int type) throws IOException {
        final String name = getFileName(item);
        final ContentValues values = getValues(item, name, type);
        // No file path is given here. DISPLAY_NAME and RELATIVE_PATH (for example Ringtones for
        // TYPE_RINGTONE) tell MediaStore where to create the file.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));

        final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null insert result skips the copy and is returned as null, so the caller broadcasts
        // ERROR.
        if (uri != null) {
            InputStream in = null;
            try {
                in = openTrack(item, folder);
                copy(in, getContentResolver().openOutputStream(uri));
            }
            catch (final IOException e) {
                if (in != null) {
                    in.close();
                }
                // A failed open or copy deletes the row just inserted, so no empty entry stays in
                // MediaStore. The exception still reaches onHandleIntent.
                getContentResolver().delete(uri, null, null);
                throw e;
            }
        }
        return uri;
    }
}
