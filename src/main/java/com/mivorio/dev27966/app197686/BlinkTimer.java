/*
 * Repeats a given Runnable on the main thread every 500 ms: start() posts a self-reposting loop
 * once, and stop() clears the flag and removes any pending post.
 */
package com.mivorio.dev27966.app197686;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second until stopped. Starting a running timer
 * does nothing.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The tick runs before the next post is queued, so ticks are spaced by the interval
            // plus the tick's own run time.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };
    private boolean running;

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
