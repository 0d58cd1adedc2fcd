/*
 * The tick runs the task, then posts itself again, so it repeats until stop removes it; the first
 * run comes one interval after start, not at once.
 */
package com.evlanex.masterburungglatikpikat;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start and stop.
 */
public class BlinkHandler {
    private static final long INTERVAL = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkHandler(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing a pending tick first keeps a repeated start from running two loops.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
