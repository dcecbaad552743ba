/*
 * Loads one cache file on a worker thread. It parses the file's JSON into an AudioCacheMap and
 * hands the map to AudioCacheService under the file's name. A local broadcast then reports LOADED,
 * FILE_NOT_FOUND or ERROR. The static readMap and readText helpers are also used by other services
 * in the app.
 */
package com.drarovik.melim;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

// Reads a cache file into AudioCacheService.putCacheMap(FILENAME, map)
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.drarovik.melim.extra.FILENAME");
        // The result stays ERROR when the filename is null or empty, or when reading or parsing
        // fails.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                // The map is handed over only after the whole file has been read and parsed, so a
                // broken file never replaces the map held in memory.
                AudioCacheService.putCacheMap(filename, readMap(this, filename));
                result = "LOADED";
            }
            catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            }
            catch (IOException | JSONException | IllegalArgumentException e) {
                // Reported as ERROR
            }
        }
        // For example, a missing file gives the action
        // "com.drarovik.melim.AudioCacheLoader.broadcast.FILE_NOT_FOUND".
        final Intent bi = new Intent("com.drarovik.melim.AudioCacheLoader.broadcast." + result);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.drarovik.melim.extra.FILENAME", filename);
        // MERGE_AND_DELETE is not used here; it is only echoed back so the receiver knows what to
        // do with the loaded map.
        bi.putExtra("com.drarovik.melim.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.drarovik.melim.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }

    // Throws FileNotFoundException when the file is missing
    static AudioCacheMap readMap(final Context context, final String filename)
            throws IOException, JSONException {
        // A map read this way has no delete listener.
        return AudioCacheMap.fromJson(new JSONObject(readText(context, filename)), null);
    }

    // The whole app file as UTF-8 text
    static String readText(final Context context, final String filename) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file, which callers tell apart
        // from other IO errors.
        final InputStream in = context.openFileInput(filename);
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            // The bytes are decoded once at the end, so a multi-byte character split across two
            // 8192-byte reads still decodes correctly.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
        finally {
            in.close();
        }
    }
}
