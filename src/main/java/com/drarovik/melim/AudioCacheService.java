/*
 * Runs an Android service that keeps one current audio cache map, tied to a file name, and drives
 * its downloads, saves and loads through other services. Requests arrive as start intents or as
 * direct calls from bound clients. queueDownload hands work to FileDownloader, and startSaver and
 * startLoader hand work to AudioCacheSaver and AudioCacheLoader; their results come back as local
 * broadcasts to four inner receivers. Those receivers update the map, keep the pending URL set and
 * the active download count, and send each outcome on as an AudioCache broadcast. Maps pass
 * between services through a static registry keyed by file name, and change and save timestamps
 * decide when the map must be written again.
 */
package com.drarovik.melim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.drarovik.melim.AudioCacheMap.DeleteResultListener;
import com.drarovik.melim.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this same instance through onBind, so direct calls and start intents act on
 * the same fields. All receivers and callbacks touch these fields without locks; they rely on
 * local broadcasts being delivered on the main thread.
 */
public class AudioCacheService extends Service
        implements AudioCacheApi {

    /**
     * Process-wide registry of maps by cache file name, shared by every instance. The service puts
     * a map here before it starts the saver with only the file name in the intent. Loaded maps are
     * also read from here. It stays null until the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stamped by every status change and after loads and merges. A save is needed while this is
     * later than lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set from saveStartTime when a save completes, not from the completion time, so changes made
     * while the save ran still count as unsaved.
     */
    private long lastSaveTime;
    /**
     * URLs with a download in flight for this service. It is null rather than empty when nothing
     * is pending, and isDownloading treats null as empty.
     */
    private Set<String> pendingUrls;
    /**
     * Count of downloads started by queueDownload that have not yet finished, been cancelled or
     * failed. When it drops to zero, the map is saved if changed and the foreground notification
     * is removed. Each decrement clamps at zero, so extra finish events cannot drive it negative.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener externalListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * A null or empty name is ignored. A null map removes the entry, and any other map replaces
     * the previous entry for that name.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // The registry is created lazily on the first put. ConcurrentHashMap is used because other
        // services may read it outside the main thread.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (map == null) {
            cacheMaps.remove(filename);
            return;
        }
        cacheMaps.put(filename, map);
    }

    /**
     * Returns null for a null or empty name, when nothing has been registered yet, or when the
     * name has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        if (cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Reads the flag that markNotFound writes into this service's private preferences under
     * "notfound_" plus the file name. An empty name always gives false, and so does a name that
     * was never marked.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() <= 0) {
            return false;
        }
        SharedPreferences sharedPref = context.getSharedPreferences(
                AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        boolean notFound = false;
        if (sharedPref != null) {
            notFound = sharedPref.getBoolean("notfound_" + filename, false);
        }
        return notFound;
    }

    /**
     * Sets the not-found flag for a file name. apply() writes asynchronously, but isNotFound sees
     * the new value at once through the same SharedPreferences instance.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences sharedPref = context.getSharedPreferences(
                AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (sharedPref == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    // True when the cache map changed after it was last saved
    private boolean isUnsaved() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Starts a save of the current map under the current file name, but only when there are
     * changes that have not been saved.
     */
    private void saveIfChanged() {
        if (!isUnsaved()) {
            return;
        }
        startSaver(currentFilename, cacheMap);
    }

    /**
     * File name of the save in flight, or empty when none is running. The saver receiver only
     * reacts to results for this name, and startSaver refuses a second save of the same name while
     * it is set.
     */
    private String savingFilename;
    /**
     * Time at which the running save began; it is copied into lastSaveTime on success. For
     * example, if a save starts at 1000 and a status changes at 1500, then lastSaveTime becomes
     * 1000 and isUnsaved() stays true after the save.
     */
    private long saveStartTime;

    /**
     * Registers the map under the name, records the save as in flight, and starts AudioCacheSaver
     * in the foreground; the saver receives only the file name. Calls with a null or empty name or
     * a null map are dropped.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (map == null) {
            return;
        }
        // A save of this same name is still running; a new one is skipped rather than queued.
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent sourceIntent = new Intent(this, AudioCacheSaver.class);

        // The map must be in the static registry before the saver starts, because the intent
        // carries only the name.
        putCacheMap(filename, map);
        sourceIntent.putExtra("com.drarovik.melim.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, sourceIntent);
    }

    /**
     * File name of the load in flight, or empty. Loader results for any other name are treated as
     * stale.
     */
    private String loadingFilename;

    /**
     * Starts AudioCacheLoader for a file unless a load of that same name is already running.
     * Completion arrives at AudioCacheLoaderReceiver.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent sourceIntent = new Intent(this, AudioCacheLoader.class);
        sourceIntent.putExtra("com.drarovik.melim.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(sourceIntent);

        // A load of the name that was waiting in pendingFilename has now started, so the wait is
        // cleared.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded into a cache other than
     * the current one. SAVED reports the file as downloaded; CANCELLED and ERROR only release the
     * URL's pending slot and the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drarovik.melim.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.drarovik.melim.extra.KEY");
                if (url == null || url.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.drarovik.melim.extra.PATH");
                // Fires the caller's autoplay PendingIntent when the updater result asks for it. A
                // cancelled PendingIntent is ignored.
                if (intent.getBooleanExtra("com.drarovik.melim.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent =
                            intent.getParcelableExtra("com.drarovik.melim.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        }
                        catch (PendingIntent.CanceledException e) {
                            // Do nothing
                        }
                    }
                }
                // Only URLs this service is still tracking release a slot in activeDownloads. Any
                // other URL gets only the DOWNLOADED broadcast, so the count is not lowered twice
                // for one download.
                if (isDownloading(url)) {
                    pendingUrls.remove(url);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }

                    broadcastDownloaded(url, path);
                    // The last finished download triggers a save of pending changes and
                    // stopForeground(true), which also removes the progress notification.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(url, path);
                }
            }
            else if ("com.drarovik.melim.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update frees the URL's slot only when this service still counts it
                // as pending.
                String url = intent.getStringExtra("com.drarovik.melim.extra.KEY");
                if (url == null || url.length() <= 0) {
                    return;
                }

                if (!isDownloading(url)) {
                    return;
                }
                pendingUrls.remove(url);
                if (pendingUrls.isEmpty()) {
                    pendingUrls = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
            else if ("com.drarovik.melim.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error is handled like a cancel; no error broadcast is sent from here.
                String url = intent.getStringExtra("com.drarovik.melim.extra.KEY");
                if (url == null || url.length() <= 0) {
                    return;
                }

                if (!isDownloading(url)) {
                    return;
                }
                pendingUrls.remove(url);
                if (pendingUrls.isEmpty()) {
                    pendingUrls = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Builds the download notification once and reuses it, so progress updates only change the
     * text and the bar. Its channel id "audio_cache" must match the channel created in onCreate on
     * Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true) // Can't swipe away
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles FileDownloader broadcasts. A download counts as this cache's when its
     * AUDIO_CACHE_FILENAME extra equals currentFilename. A download for another cache is still
     * applied to the current map when that map already holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent
                    .getStringExtra("com.drarovik.melim.extra.AUDIO_CACHE_FILENAME");
            // True when the extra is missing or names a different cache than the current one, as
            // read at receive time. The cache may have been switched since the download started.
            boolean otherCache = (filename != null && filename.equals(currentFilename))
                    ? false : true;

            if ("com.drarovik.melim.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.drarovik.melim.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                // Skips downloads for another cache whose URL the current map does not know.
                // Otherwise it marks the item DOWNLOADING and tracks the URL. Adding a URL that
                // queueDownload already added has no effect, because pendingUrls is a set.
                if (otherCache && !cacheMap.hasItem(url)) {
                    return;
                }
                String path = intent.getStringExtra("com.drarovik.melim.extra.TO_PATH");
                cacheMap.setStatus(url, CacheStatus.DOWNLOADING);
                addPendingUrl(url);
                broadcastDownloadingFrom(url, path);
            }
            // This test is a separate if after the DOWNLOADING block, and the PROGRESS, CANCELLED
            // and ERROR tests below chain from it. The actions differ, so at most one branch runs
            // for each broadcast.
            if ("com.drarovik.melim.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.drarovik.melim.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (!otherCache || cacheMap.hasItem(url)) {
                    String path = intent.getStringExtra("com.drarovik.melim.extra.TO_PATH");
                    cacheMap.setCached(url, true);
                    cacheMap.setStatus(url, CacheStatus.DOWNLOADED);
                    if (intent.getBooleanExtra("com.drarovik.melim.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.drarovik.melim.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }
                    // Computed before the URL is removed from pendingUrls, because the removal
                    // would make isDownloading false. The flag decides whether this download held
                    // a slot in activeDownloads.
                    boolean broadcast = !otherCache || isDownloading(url);
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    broadcastDownloaded(url, path);

                    // For another cache's download that this service was not tracking, the count
                    // is left alone, even though the current map was updated.
                    if (broadcast) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Runs whenever the download belonged to another cache, whether or not the block
                // above also updated the current map. The updater is started with all of the
                // downloader's extras, so flags such as AUTOPLAY pass through, plus the target
                // cache name, key and path.
                if (otherCache) {
                    // The file was downloaded for another cache: let the updater record it there
                    String dstPath = intent.getStringExtra("com.drarovik.melim.extra.TO_PATH");
                    if (filename == null || filename.isEmpty()) {
                        return;
                    }
                    if (url == null || url.isEmpty()) {
                        return;
                    }
                    if (dstPath == null || dstPath.isEmpty()) {
                        return;
                    }
                    Intent sourceIntent = new Intent(
                            "com.drarovik.melim.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // The downloader's extras are copied first, so the three extras put
                        // afterwards overwrite any keys of the same name.
                        sourceIntent.putExtras(intent.getExtras());
                    }
                    sourceIntent.putExtra("com.drarovik.melim.extra.AUDIO_CACHE_FILENAME", filename);
                    sourceIntent.putExtra("com.drarovik.melim.extra.KEY", url);
                    sourceIntent.putExtra("com.drarovik.melim.extra.PATH", dstPath);

                    // Started in the foreground, through ContextCompat, because the service may be
                    // in the background when the download finishes.
                    ContextCompat.startForegroundService(AudioCacheService.this, sourceIntent);
                }
            }
            else if ("com.drarovik.melim.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.drarovik.melim.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (otherCache && !cacheMap.hasItem(url)) {
                    return;
                }
                long progressBytes = intent.getLongExtra("com.drarovik.melim.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.drarovik.melim.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.drarovik.melim.extra.TO_PATH");

                // Show only the file name part of the target path
                String text = "";
                // Keeps only the text after the last separator; forward slashes are tried before
                // backslashes. For example, "/data/cache/track.mp3" becomes "track.mp3". A path
                // with neither separator is shown whole, and a null path shows nothing.
                if (path != null) {
                    text = path;
                    int ix = path.lastIndexOf("/");
                    if (ix < 0) {
                        ix = path.lastIndexOf("\\");
                    }
                    if (ix >= 0) {
                        text = path.substring(ix + 1);
                    }
                }
                // Both byte counts default to 0 when their extras are missing, and they are cast
                // to int for the progress bar.
                Notification notification = getNotificationBuilder()
                        .setContentText(text)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if ("com.drarovik.melim.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.drarovik.melim.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (otherCache && !cacheMap.hasItem(url)) {
                    return;
                }
                // Another cache's item that the current map holds is marked CANCELLED, but it
                // releases a slot only if this service was tracking the URL.
                cacheMap.setStatus(url, CacheStatus.CANCELLED);
                if (otherCache && !isDownloading(url)) {
                    return;
                }
                if (pendingUrls != null) {
                    pendingUrls.remove(url);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
            else if ("com.drarovik.melim.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.drarovik.melim.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (otherCache && !cacheMap.hasItem(url)) {
                    return;
                }
                // The error is broadcast before the tracking checks, so listeners hear about
                // failures even for downloads this service did not count. A message, when present,
                // goes out in the FILE extra through the one-argument overload.
                cacheMap.setStatus(url, CacheStatus.ERROR);
                String errorMessage = intent.getStringExtra("com.drarovik.melim.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastErrorMessage(errorMessage);
                }
                else {
                    broadcastError();
                }
                // This uses the same slot rule as CANCELLED. An untracked download from another
                // cache stops here, after its status and the error broadcast.
                if (otherCache && !isDownloading(url)) {
                    return;
                }
                if (pendingUrls != null) {
                    pendingUrls.remove(url);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, but only for the save recorded in savingFilename. Each
     * outcome clears savingFilename so that a later save can start, then starts any load that was
     * waiting on the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drarovik.melim.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.drarovik.melim.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime. A cancelled or failed save leaves
                    // the map counted as unsaved, so a later saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // Starts the load that was deferred in pendingFilename; it stays empty unless
                    // a load has been set to wait for this save.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.drarovik.melim.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.drarovik.melim.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.drarovik.melim.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.drarovik.melim.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Name of a cache file whose load waits for the running save to finish. Empty means nothing is
     * waiting; startLoader and the loader result clear it.
     */
    private String pendingFilename = "";

    /**
     * Handles AudioCacheLoader results. A normal LOADED switches to the loaded map when it is
     * still the selected cache. A LOADED flagged MERGE_AND_DELETE folds another file's map into
     * the current cache and removes that file. Other results matter only for the load in
     * loadingFilename, except FILE_NOT_FOUND with the merge flag, which marks the name so it is
     * not merged again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drarovik.melim.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.drarovik.melim.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                if (intent.getBooleanExtra("com.drarovik.melim.extra.MERGE_AND_DELETE", false)) {
                    // Merge the loaded map into the current one, then drop the loaded file
                    boolean mergedAndDeleted = false;
                    if (filename != null && filename.length() > 0) {
                        if (!filename.equals(currentFilename)) {
                            // The loaded map is read back from the static registry under its own
                            // file name. If no map is registered there, nothing is merged and no
                            // broadcast is sent.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = mapListener;
                                map.statusListener = statusListener;
                                // mergeFrom is called on the loaded map with the current map,
                                // unless the two are the same object. The loaded map then becomes
                                // the current one and is registered under currentFilename, so the
                                // current cache name now refers to the merged result.
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                putCacheMap(currentFilename, cacheMap);

                                // The merged file lives in app-private storage. It is handed to
                                // FileDeleteTask, and only a failed delete is reported, as an
                                // error carrying the full path.
                                File cacheFile = getFileStreamPath(filename);
                                final String filePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(
                                            new FileDeleteTask.FileDeleteCallback() {
                                                @Override
                                                public void onResult(boolean result) {
                                                    if (!result) {
                                                        broadcastErrorMessage(filePath,
                                                                getString(
                                                                        R.string.unable_to_delete_file,
                                                                        filePath));
                                                    }
                                                }
                                            }).execute(filePath);
                                }
                                // Marks the merged file as not found and drops its registry entry,
                                // so isNotFound reports it from now on.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }

                                mergedAndDeleted = true;
                            }
                        }
                    }
                    if (mergedAndDeleted) {
                        // Stamped so that the merged map counts as unsaved and is written out by
                        // the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else {
                    // The user switched caches while this file loaded, so the result is ignored.
                    // It frees loadingFilename only if this was the load being tracked.
                    if (!filename.equals(currentFilename)) {
                        if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                        return;
                    }
                    // With withDefault true, selectCache takes the map now registered under this
                    // name and, when it is a different object, calls mergeFrom on it with the
                    // current map before making it current.
                    selectCache(filename, true);
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.drarovik.melim.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.drarovik.melim.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.drarovik.melim.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.drarovik.melim.extra.FILENAME");
                // For a merge load, a missing file is recorded so that isNotFound reports it; for
                // a normal load, only the tracked load raises an error.
                if (intent.getBooleanExtra("com.drarovik.melim.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.drarovik.melim.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.drarovik.melim.extra.FILENAME");
                // Errors from merge loads are dropped silently; only the tracked normal load
                // reports one.
                if (!intent.getBooleanExtra("com.drarovik.melim.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under the given name, which need not be currentFilename. startSaver
     * drops the call when the name is null or empty.
     */
    final void saveCache(String fromFilename) {
        startSaver(fromFilename, cacheMap);
    }

    /**
     * Detaches the named cache only if it is the current one, leaving the shared empty map and an
     * empty name. onCreate replaces the empty map with a fresh map when the service is created
     * again.
     */
    final void clearCache(String filename) {
        if (filename != null && filename.equals(currentFilename)) {
            cacheMap = AudioCacheMap.emptyMap;
            currentFilename = "";
        }
    }

    /**
     * Makes the named cache current. When no map is registered for the name, a new empty map
     * becomes current at once and is registered under the name, and a load is started. The
     * withDefault flag only matters when a map is already registered; it then calls mergeFrom on
     * that map with the previous current map.
     */
    final void selectCache(String filename, boolean withDefault) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        }
        else {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            if (withDefault) {
                if (cacheMap != null) {
                    if (map != cacheMap) {
                        map.mergeFrom(cacheMap);
                    }
                }
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Receives delete results from the map: success is broadcast as DELETED, and failure as an
     * ERROR whose FILE extra is the URL.
     */
    private DeleteResultListener mapListener
            = new DeleteResultListener() {
        @Override
        public void onDeleteResult(String url, String path, boolean result) {
            if (result) {
                broadcastDeleted(url, path);
            }
            else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map that every accessor and download step works on. onCreate attaches the status
     * listener, and onDestroy nulls it, which makes the accessors return their defaults.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Each status change in the current map stamps lastChangeTime, which is how downloads and
     * deletes mark the map as unsaved. It is then broadcast and forwarded to externalListener when
     * one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheStatus newStatus) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(url, newStatus);

            if (externalListener != null) {
                externalListener.onStatusChanged(url, newStatus);
            }
        }
    };

    /**
     * Creates the set lazily on the first add, since the set is set back to null whenever it
     * empties.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
            if (pendingUrls != null) {
                pendingUrls.add(url);
            }
        }
        else {
            pendingUrls.add(url);
        }
    }

    /**
     * Null-safe membership test: a null URL or a null set both give false.
     */
    final boolean isDownloading(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * The status is sent by its enum name, with the URL in the FILE extra.
     */
    final void broadcastStatusChanged(String fileName, CacheStatus status) {
        Intent bi = new Intent();
        bi.setAction("com.drarovik.melim.AudioCache.broadcast.STATUS_CHANGE");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.drarovik.melim.extra.STATUS", status.name());
        bi.putExtra("com.drarovik.melim.extra.FILE", fileName);
        broadcastManager.sendBroadcast(bi);
    }

    final void broadcastDownloadingFrom(String fromPath, String toPath) {
        Intent bi = new Intent();
        bi.setAction("com.drarovik.melim.AudioCache.broadcast.DOWNLOADING");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.drarovik.melim.extra.FROM_URI", fromPath);
        bi.putExtra("com.drarovik.melim.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(bi);
    }

    final void broadcastDownloaded(String fromPath, String toPath) {
        Intent bi = new Intent();
        bi.setAction("com.drarovik.melim.AudioCache.broadcast.DOWNLOADED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.drarovik.melim.extra.FROM_URI", fromPath);
        bi.putExtra("com.drarovik.melim.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * Plain error with an empty FILE extra, used when there is no message or file to report.
     */
    final void broadcastError() {
        Intent bi = new Intent();
        bi.setAction("com.drarovik.melim.AudioCache.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.drarovik.melim.extra.FILE", "");
        broadcastManager.sendBroadcast(bi);
    }

    // Error broadcast that carries the message in the file extra
    private void broadcastErrorMessage(String message) {
        Intent bi = new Intent();
        bi.setAction("com.drarovik.melim.AudioCache.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.drarovik.melim.extra.FILE", message);
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * Error broadcast that carries the message in ERROR_MESSAGE and the related URL or path in
     * FILE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent bi = new Intent();
        bi.setAction("com.drarovik.melim.AudioCache.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.drarovik.melim.extra.ERROR_MESSAGE", message);
        bi.putExtra("com.drarovik.melim.extra.FILE", file);
        broadcastManager.sendBroadcast(bi);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent bi = new Intent();
        bi.setAction("com.drarovik.melim.AudioCache.broadcast.DELETED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.drarovik.melim.extra.FROM_URI", fromUri);
        bi.putExtra("com.drarovik.melim.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(bi);
    }

    final void broadcastSaved(String filename) {
        Intent bi = new Intent();
        bi.setAction("com.drarovik.melim.AudioCache.broadcast.SAVED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.drarovik.melim.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bi);
    }

    final void broadcastLoaded(String filename) {
        Intent bi = new Intent();
        bi.setAction("com.drarovik.melim.AudioCache.broadcast.LOADED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.drarovik.melim.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bi);
    }

    final void broadcastCancelled(String filename) {
        Intent bi = new Intent();
        bi.setAction("com.drarovik.melim.AudioCache.broadcast.CANCELLED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.drarovik.melim.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * Set in onCreate; every broadcast helper sends through it, so they must not run before the
     * service is created.
     */
    LocalBroadcastManager broadcastManager;

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is returned on each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The channel is low importance, hidden
        // on the lock screen, and without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(
                    android.app.Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces the shared empty map left by clearCache with a fresh one before the status
        // listener is attached, so listeners are never attached to the shared empty map.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only if not already present, and onDestroy unregisters it
        // and clears the field.
        if (downloaderReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.drarovik.melim.FileDownloader.broadcast.DOWNLOADED");
            iFilter.addAction("com.drarovik.melim.FileDownloader.broadcast.DOWNLOADING");
            iFilter.addAction("com.drarovik.melim.FileDownloader.broadcast.PROGRESS");
            iFilter.addAction("com.drarovik.melim.FileDownloader.broadcast.CANCELLED");
            iFilter.addAction("com.drarovik.melim.FileDownloader.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, iFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.drarovik.melim.AudioCacheSaver.broadcast.SAVED");
            iFilter.addAction("com.drarovik.melim.AudioCacheSaver.broadcast.CANCELLED");
            iFilter.addAction("com.drarovik.melim.AudioCacheSaver.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, iFilter);
                // A new receiver cannot see results for a save started before it existed, so the
                // in-flight name is reset.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.drarovik.melim.AudioCacheLoader.broadcast.LOADED");
            iFilter.addAction("com.drarovik.melim.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            iFilter.addAction("com.drarovik.melim.AudioCacheLoader.broadcast.CANCELLED");
            iFilter.addAction("com.drarovik.melim.AudioCacheLoader.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, iFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter iFilter
                    = new IntentFilter("com.drarovik.melim.AudioCacheUpdater.broadcast.SAVED");
            iFilter.addAction("com.drarovik.melim.AudioCacheUpdater.broadcast.CANCELLED");
            iFilter.addAction("com.drarovik.melim.AudioCacheUpdater.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, iFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This runs after the receivers are unregistered, so the outcome of this save is not seen
        // here.
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Listeners are detached first because the map may stay referenced in the static registry
        // after the service is gone.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY, returned below, means the system does not restart this service with a
        // null intent after killing it, so the action is read without a null check.
        String action = intent.getAction();
        if (action.equals("com.drarovik.melim.AudioCache.action.START")) {
            // Nothing to do besides starting the service
        }
        else if (action.equals("com.drarovik.melim.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.drarovik.melim.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache; if there is no current
            // cache either, the save is dropped by startSaver.
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when changes are newer than the last
            // completed save; without it, the save always runs.
            if (!intent.getBooleanExtra("com.drarovik.melim.extra.ONLY_IF_CHANGED", false)
                    || isUnsaved()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.drarovik.melim.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.drarovik.melim.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoader(filename);
        }
        else if (action.equals("com.drarovik.melim.AudioCache.action.SET_ITEM")) {
            // Not handled
        }
        else if (action.equals("com.drarovik.melim.AudioCache.action.DOWNLOAD")) {
            queueDownload(intent.getStringExtra("com.drarovik.melim.extra.FROM_URI"),
                    intent.getBooleanExtra("com.drarovik.melim.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.drarovik.melim.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.drarovik.melim.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.drarovik.melim.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.drarovik.melim.extra.FROM_URI"));
        }

        // The system will not recreate the service after killing it unless new start intents are
        // pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    /**
     * These accessors pass through to the current map and do nothing after onDestroy has cleared
     * it.
     */
    public final void setProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    public final void setStatus(String url, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    public final void setCached(String url, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(url, cached);
        }
    }

    /**
     * Without a map, this returns CacheItem.empty() rather than null; the getters below return
     * false or an empty string.
     */
    public final CacheItem getItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String url) {
        if (cacheMap != null) {
            return cacheMap.hasItem(url);
        }
        return false;
    }

    public final boolean isCached(String url) {
        if (cacheMap != null) {
            return cacheMap.isCached(url);
        }
        return false;
    }

    public final String getFilePath(String url) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(url);
        }
        return "";
    }

    /**
     * Name of the selected cache file; an empty string means none is selected. Downloads carry it
     * so that their results can be matched back to this cache.
     */
    String currentFilename = "";

    /**
     * Plain download: keeps a valid cached copy, with no autoplay.
     */
    @Override
    public final boolean downloadFile(String fromURI) {
        return queueDownload(fromURI, false, false, null);
    }

    /**
     * Starts a download into the current cache, or confirms that a cached copy exists. It returns
     * true when the URL is already pending, when a valid cached copy exists, or when a download
     * was started. It returns false for a null or empty URL, when no map is set, or when no
     * network is available.
     */
    public final boolean queueDownload(String fromURI,
            boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already in flight is not started twice; this is checked before the argument
        // checks.
        if (isDownloading(fromURI)) {
            return true;
        }

        if (cacheMap == null || fromURI == null || fromURI.length() <= 0) {
            return false;
        }
        else if (!overwrite && cacheMap.isCached(fromURI)) {
            // A cached entry counts only if its file still exists. If so, the item is set READY
            // and ALREADY_IN_CACHE is sent. A cached entry whose file is gone falls through and is
            // downloaded again.
            String path = cacheMap.getFilePath(fromURI);
            if ((new File(path)).exists()) {
                cacheMap.setStatus(fromURI, CacheStatus.READY);
                Intent bi = new Intent();
                bi.setAction("com.drarovik.melim.AudioCache.broadcast.ALREADY_IN_CACHE");
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                bi.putExtra("com.drarovik.melim.extra.FROM_URI", fromURI);
                bi.putExtra("com.drarovik.melim.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(bi);
                return true;
            }
        }

        // Without a network, nothing changes: no status, no count, no notification.
        if (NetworkUtils.isNetworkAvailable(this)) {

            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            // Counted before startForeground. Each finish, cancel or error for a tracked URL
            // lowers it again.
            activeDownloads++;

            startForeground(R.id.audio_download_notification, notification);

            cacheMap.setStatus(fromURI, CacheStatus.QUEUED);

            // The cache directory is created if missing, and a fresh target path is chosen and
            // stored on the item. The same path is then read back for the TO_PATH extra.
            new File(cacheMap.getDirectory()).mkdirs();
            String toPath = cacheMap.createFilePath(fromURI);
            cacheMap.setFilePath(fromURI, toPath);

            Intent sourceIntent = new Intent(this, FileDownloader.class);

            sourceIntent.putExtra("com.drarovik.melim.extra.FROM_URI", fromURI);
            sourceIntent.putExtra("com.drarovik.melim.extra.TO_PATH", cacheMap.getFilePath(fromURI));
            sourceIntent.putExtra("com.drarovik.melim.extra.ACCEPT_HEADER", "audio/*");
            sourceIntent.putExtra("com.drarovik.melim.extra.AUTOPLAY", autoplay);
            // Ties the download to the cache that is current now; FileDownloaderReceiver compares
            // it with currentFilename when results arrive.
            sourceIntent.putExtra("com.drarovik.melim.extra.AUDIO_CACHE_FILENAME", currentFilename);
            sourceIntent.putExtra("com.drarovik.melim.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null) {
                sourceIntent.putExtra("com.drarovik.melim.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            sourceIntent.putExtra("com.drarovik.melim.extra.OVERWRITE", overwrite);

            ArrayList<String> array = new ArrayList<>();
            if (array != null) {
                array.add("text/html");
                sourceIntent.putStringArrayListExtra("com.drarovik.melim.extra.UNACCEPTABLE_MIME_TYPES", array);
            }

            startService(sourceIntent);

            // Tracked only after the downloader is started; the DOWNLOADING broadcast adds the
            // same URL again, with no effect.
            addPendingUrl(fromURI);

            return true;
        }

        // Reached only when no network was available; nothing was queued.
        return false;
    }

    /**
     * Removes a cached download by URL. It returns false only for a null or empty URL, a missing
     * map, or an uncached URL. Otherwise it returns true, even when the delete later fails.
     */
    public final boolean deleteCachedFile(final String fileName) {
        if (cacheMap == null || fileName == null || fileName.length() <= 0) {
            return false;
        }
        if (cacheMap.isCached(fileName)) {
            final String path = cacheMap.getFilePath(fileName);
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists()) {
                    // The file is handed to FileDeleteTask. Only on success is the item set
                    // uncached and READY and a DELETED broadcast sent; a failure sends an ERROR
                    // naming the path.
                    new FileDeleteTask(
                            new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        cacheMap.setCached(fileName, false);
                                        cacheMap.setStatus(fileName, CacheStatus.READY);
                                        broadcastDeleted(fileName, path);
                                    }
                                    else {
                                        broadcastErrorMessage(fileName,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                    return true;
                }
                else {
                    // The file is already gone, so the item is reset at once. No DELETED broadcast
                    // is sent in this case.
                    cacheMap.setCached(fileName, false);
                    cacheMap.setStatus(fileName, CacheStatus.READY);
                    return true;
                }
            }
            // A cached item with no stored path is left unchanged but still reported as handled.
            return true;
        }
        return false;
    }

}
