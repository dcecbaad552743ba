// Small stand-in for the Android Support Library's LocalBroadcastManager
// (Google's repository is unreachable here): in-process broadcasts, matched by
// IntentFilter and delivered on the main thread, posted like the real one.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;

public final class LocalBroadcastManager {

    private static final class Record {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean dead;

        Record(final BroadcastReceiver receiver, final IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler handler;
    private final ArrayList<Record> records = new ArrayList<Record>();

    private LocalBroadcastManager(final Context appContext) {
        this.appContext = appContext;
        this.handler = new Handler(appContext.getMainLooper());
    }

    // One per application.
    public static synchronized LocalBroadcastManager getInstance(final Context context) {
        final Context app = context.getApplicationContext();
        // Unlike the library, which keeps its first instance for the whole process, this stub
        // makes a new one, dropping all registered receivers, whenever the application context
        // differs.
        if (instance == null || instance.appContext != app) {
            instance = new LocalBroadcastManager(app);
        }
        return instance;
    }

    public void registerReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        synchronized (records) {
            records.add(new Record(receiver, filter));
        }
    }

    public void unregisterReceiver(final BroadcastReceiver receiver) {
        synchronized (records) {
            for (int i = records.size() - 1; i >= 0; i--) {
                final Record r = records.get(i);
                if (r.receiver == receiver) {
                    r.dead = true;
                    records.remove(i);
                }
            }
        }
    }

    // True when some receiver matched; delivery happens later on the main thread.
    public boolean sendBroadcast(final Intent intent) {
        final String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final ArrayList<Record> targets = new ArrayList<Record>();
        synchronized (records) {
            for (final Record r : records) {
                if (r.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    targets.add(r);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final Record r : targets) {
                    if (!r.dead) {
                        r.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
