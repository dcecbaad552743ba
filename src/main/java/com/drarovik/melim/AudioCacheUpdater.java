/*
 * Records one finished download in a cache file. It uses the in-memory map from AudioCacheService
 * when one exists, otherwise the file on disk, otherwise a new empty map. The item is marked
 * cached with its path and DOWNLOADED status, and the whole map is saved back to the file. A local
 * broadcast then reports SAVED or ERROR, and a successful one carries the autoplay details along.
 */
package com.drarovik.melim;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.drarovik.melim.CacheItem.CacheStatus;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

// Records a finished download in a cache file other than the service's current one
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This reuses the saver's foreground helper with its own notification id, so the two
        // notifications do not replace each other.
        AudioCacheSaver.startForeground(this, R.id.audio_cache_update_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Any other action is ignored without a broadcast.
        if (intent == null
                || !"com.drarovik.melim.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.drarovik.melim.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.drarovik.melim.extra.KEY");
        final String path = intent.getStringExtra("com.drarovik.melim.extra.PATH");
        boolean saved = false;
        // Both the cache filename and the item key are required; otherwise nothing is written and
        // ERROR is sent.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                // When the service holds this file's map, that map is updated in place, so memory
                // and disk stay in step.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.readMap(this, filename);
                    }
                    catch (FileNotFoundException e) {
                        // A missing file starts a new map, and saving it creates the file.
                        map = new AudioCacheMap(null);
                    }
                }
                // The status is set last, so a status listener on an in-memory map sees the item
                // already marked cached with its path.
                map.setCached(key, true);
                map.setFilePath(key, path);
                map.setStatus(key, CacheStatus.DOWNLOADED);
                AudioCacheSaver.writeMap(this, filename, map);
                saved = true;
            }
            catch (IOException | JSONException | IllegalArgumentException e) {
                // Reported as ERROR
            }
        }
        // The action is set below, once the outcome is known.
        final Intent bi = new Intent();
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // The key is sent even on ERROR; the path and autoplay extras are added only on success.
        bi.putExtra("com.drarovik.melim.extra.KEY", key);
        if (saved) {
            bi.setAction("com.drarovik.melim.AudioCacheUpdater.broadcast.SAVED");
            bi.putExtra("com.drarovik.melim.extra.PATH", path);
            bi.putExtra("com.drarovik.melim.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.drarovik.melim.extra.AUTOPLAY", false));
            final Parcelable autoplayIntent =
                    intent.getParcelableExtra("com.drarovik.melim.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                bi.putExtra("com.drarovik.melim.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        }
        else {
            bi.setAction("com.drarovik.melim.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
