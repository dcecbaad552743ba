package com.drarovik.melim;

import android.os.Handler;
import android.os.Looper;

// Runs a runnable every interval on the main thread while running (blinks the paused time).
// The owner posts task and sets running to start it; removes task and clears running to stop.
public class Blinker {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable task;
    public long interval = 500;
    public boolean running;

    public Blinker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }
                runnable.run();
                handler.postDelayed(this, interval);
            }
        };
    }
}
