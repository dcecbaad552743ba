/*
 * Saves one in-memory cache map to disk. The map is taken from AudioCacheService by filename,
 * written as JSON into the private app file of that name, and the result is reported by a local
 * broadcast as SAVED or ERROR. From API 26 the service runs in the foreground with a
 * low-importance notification while it works, and drops the notification when destroyed. writeMap
 * and startForeground are static so that AudioCacheUpdater can reuse them.
 */
package com.drarovik.melim;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

// Writes AudioCacheService.getCacheMap(FILENAME) as JSON to that app file
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This goes to the foreground before the intent is queued for work, which a service
        // started with startForegroundService needs.
        startForeground(this, R.id.audio_cache_save_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.drarovik.melim.extra.FILENAME");
        // A filename with no map in the service leaves saved false, so the broadcast reports
        // ERROR.
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        boolean saved = false;
        if (map != null) {
            try {
                writeMap(this, filename, map);
                saved = true;
            }
            catch (IOException | JSONException | IllegalArgumentException e) {
                // Reported as ERROR
            }
        }
        final Intent bi = new Intent(saved
                ? "com.drarovik.melim.AudioCacheSaver.broadcast.SAVED"
                : "com.drarovik.melim.AudioCacheSaver.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.drarovik.melim.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification once the queued work is done.
        stopForeground(true);
        super.onDestroy();
    }

    static void writeMap(final Context context, final String filename, final AudioCacheMap map)
            throws IOException, JSONException {
        // The map is serialised before the file is opened, so a JSON failure leaves the old file
        // intact rather than truncated.
        final byte[] bytes = map.toJson().toString().getBytes(StandardCharsets.UTF_8);
        final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(bytes);
        }
        finally {
            out.close();
        }
    }

    // Services started with startForegroundService must go foreground (API 26+)
    static void startForeground(final Service service, final int notificationId) {
        // Below API 26 no channel or notification is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        final NotificationManager manager = (NotificationManager)
                service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both services call this with the same channel id; creating an existing channel again
        // does not add a second one.
        manager.createNotificationChannel(new NotificationChannel("audio_cache",
                service.getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW));
        final Notification notification = new Notification.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(service.getString(R.string.audio_cache_updating))
                .build();
        service.startForeground(notificationId, notification);
    }
}
