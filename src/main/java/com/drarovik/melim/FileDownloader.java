/*
 * A started service that downloads over HttpURLConnection into local files, one job at a time on a
 * single worker thread. A start intent with no action and a non-empty FROM_URI joins a queue, and
 * a CANCEL intent removes queued jobs for that uri and flags the running one. lock guards queue,
 * current and worker. The worker clears itself under that lock when the queue runs dry, then asks
 * the main thread to stop the service if nothing new has arrived. Each job reports DOWNLOADING,
 * throttled PROGRESS, and then DOWNLOADED, CANCELLED or ERROR through local broadcasts that echo
 * the request's extras.
 */
package com.drarovik.melim;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

// Downloads FROM_URI to TO_PATH, one request at a time; CANCEL acts at once
public class FileDownloader extends Service {

    /**
     * Prefix for the extra keys, both those read from requests and those written into broadcasts.
     */
    private static final String EXTRA = "com.drarovik.melim.extra.";
    /**
     * A broadcast action is this prefix plus the event name, such as PROGRESS or ERROR.
     */
    private static final String BROADCAST = "com.drarovik.melim.FileDownloader.broadcast.";

    // One request; cancelled is read by the worker's copy loop
    private static final class Job {
        final Intent request;
        final String uri;
        /**
         * Volatile because cancel and onDestroy set it on the main thread while the worker thread
         * reads it between reads.
         */
        volatile boolean cancelled;

        Job(final Intent request) {
            this.request = request;
            this.uri = request.getStringExtra(EXTRA + "FROM_URI");
        }
    }

    private final Object lock = new Object();
    private final LinkedList<Job> queue = new LinkedList<>();
    /**
     * The job on the worker, or null; it is set in the same step as each poll so that cancel can
     * reach it.
     */
    private Job current;
    /**
     * Non-null from thread creation until the worker finds the queue empty; only read and written
     * under lock.
     */
    private Thread worker;
    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Not bindable, so only start intents drive this service.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent carries no request.
        if (intent == null) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        if ("com.drarovik.melim.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel also stops the service when it leaves nothing queued or running.
            cancel(intent.getStringExtra(EXTRA + "FROM_URI"));
            stopIfIdle();
        }
        else if (intent.getAction() == null) {
            final Job job = new Job(intent);
            // Requests without a source uri are dropped with no broadcast.
            if (job.uri != null && job.uri.length() > 0) {
                synchronized (lock) {
                    queue.add(job);
                    // Only one worker exists, and later requests just join the queue it is
                    // draining.
                    if (worker == null) {
                        worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                work();
                            }
                        }, "FileDownloader");
                        worker.start();
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Every accepted request still gets its CANCELLED
        final ArrayList<Job> dropped;
        synchronized (lock) {
            dropped = new ArrayList<>(queue);
            queue.clear();
            if (current != null) {
                // The running job's CANCELLED comes from download() on the worker once it sees the
                // flag. If the job finished first, it reports its own result.
                current.cancelled = true;
            }
        }
        // The broadcasts are sent outside the lock.
        for (final Job job : dropped) {
            broadcastManager.sendBroadcast(newBroadcast("CANCELLED", job.request));
        }
        super.onDestroy();
    }

    // Drops queued requests for uri and stops the running one
    private void cancel(final String uri) {
        if (uri == null) {
            return;
        }
        final ArrayList<Job> dropped = new ArrayList<>();
        synchronized (lock) {
            final Iterator<Job> it = queue.iterator();
            while (it.hasNext()) {
                final Job job = it.next();
                // Matching is by exact string, so every queued duplicate of uri is removed.
                if (uri.equals(job.uri)) {
                    it.remove();
                    dropped.add(job);
                }
            }
            if (current != null && uri.equals(current.uri)) {
                current.cancelled = true;
            }
        }
        for (final Job job : dropped) {
            broadcastManager.sendBroadcast(newBroadcast("CANCELLED", job.request));
        }
    }

    private void stopIfIdle() {
        synchronized (lock) {
            // Both checks run under lock, so a worker or a queued job keeps the service alive.
            if (worker == null && queue.isEmpty()) {
                stopSelf();
            }
        }
    }

    // Worker thread: runs the queue until it is empty
    private void work() {
        while (true) {
            final Job job;
            synchronized (lock) {
                job = queue.poll();
                // A null job also clears current, so cancel never flags a finished job.
                current = job;
                if (job == null) {
                    // Clearing worker under the lock lets the next onStartCommand start a new
                    // thread, so no job is left in a queue that nothing drains.
                    worker = null;
                    break;
                }
            }
            download(job);
        }
        // stopSelf runs on the main thread. If a new request started a worker in the meantime,
        // stopIfIdle leaves the service running.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopIfIdle();
            }
        });
    }

    private void download(final Job job) {
        final Intent request = job.request;
        final String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        String error = null;
        boolean done = false;
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;

        // DOWNLOADING goes out even for a job that then fails at once.
        broadcastManager.sendBroadcast(newBroadcast("DOWNLOADING", request));
        try {
            if (toPath == null || toPath.length() <= 0) {
                // A missing target path becomes an ERROR through the catch below.
                throw new IOException("No target path");
            }
            connection = (HttpURLConnection) new URL(job.uri).openConnection();
            // Allows 15 s to connect and 30 s without data before a read throws.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request, and only a 2xx status goes on.
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                error = getString(R.string.error_http_status, code);
            }
            else {
                String mimeType = connection.getContentType();
                // 'Audio/MPEG; charset=x' becomes 'audio/mpeg', and a missing type becomes the
                // empty string.
                mimeType = mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                final ArrayList<String> refused =
                        request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null) {
                    for (final String type : refused) {
                        // Each refused entry is trimmed and compared without case. The loop goes
                        // on after a match, so the last match sets the message.
                        if (type != null && type.trim().equalsIgnoreCase(mimeType)) {
                            error = getString(R.string.error_unacceptable_content_type, mimeType);
                        }
                    }
                }
            }
            // A job cancelled while connecting skips the copy and reports CANCELLED.
            if (error == null && !job.cancelled) {
                // getContentLength is -1 when the length is unknown, and total is then sent as 0.
                final long total = Math.max(0, connection.getContentLength());
                final File file = new File(toPath);
                final File parent = file.getParentFile();
                if (parent != null) {
                    // If the folder is still missing, FileOutputStream throws and the job ends in
                    // ERROR.
                    parent.mkdirs();
                }
                in = connection.getInputStream();
                out = new FileOutputStream(file);
                final byte[] buffer = new byte[16384];
                long bytes = 0;
                long lastReport = 0;
                int n;
                // The flag is checked before each read, so a cancel takes effect after at most one
                // more read.
                while (!job.cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    final long now = System.currentTimeMillis();
                    // At most one PROGRESS every 500 ms; because lastReport starts at 0, the first
                    // chunk always reports.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        broadcastProgress(request, bytes, total);
                    }
                }
                // Closed here so that a close error is caught before done is set; nulling it keeps
                // finally from closing it twice.
                out.close();
                out = null;
                if (!job.cancelled) {
                    // A last PROGRESS with the full byte count comes before DOWNLOADED.
                    broadcastProgress(request, bytes, total);
                    done = true;
                }
            }
        }
        catch (IOException | RuntimeException e) {
            // Any IO or runtime failure, a malformed URL included, becomes an error message with
            // the exception's text.
            error = getString(R.string.error_download_failed,
                    e.getMessage() != null ? e.getMessage() : e.toString());
        }
        finally {
            close(out);
            close(in);
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Every outcome except done deletes the file at TO_PATH, removing a partial copy.
        if (!done && toPath != null && toPath.length() > 0) {
            new File(toPath).delete();
        }

        final Intent bi;
        if (done) {
            bi = new Intent(BROADCAST + "DOWNLOADED");
            // DOWNLOADED carries all of the request's extras, not only the three that newBroadcast
            // echoes.
            bi.putExtras(request);
            bi.addCategory(Intent.CATEGORY_DEFAULT);
        }
        else if (job.cancelled) {
            bi = newBroadcast("CANCELLED", request);
        }
        else {
            bi = newBroadcast("ERROR", request);
            bi.putExtra(EXTRA + "ERROR_MESSAGE", error);
        }
        broadcastManager.sendBroadcast(bi);
    }

    private void broadcastProgress(final Intent request, final long bytes, final long total) {
        final Intent bi = newBroadcast("PROGRESS", request);
        bi.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        bi.putExtra(EXTRA + "TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * Echoes the source, target and cache name so that receivers can match each broadcast to their
     * request.
     */
    private Intent newBroadcast(final String name, final Intent request) {
        final Intent bi = new Intent(BROADCAST + name);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        bi.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        bi.putExtra(EXTRA + "AUDIO_CACHE_FILENAME",
                request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return bi;
    }

    private static void close(final java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                // Close failures are ignored, because the outcome has already been decided by this
                // point.
                closeable.close();
            }
            catch (IOException e) {
                // Ignore
            }
        }
    }
}
