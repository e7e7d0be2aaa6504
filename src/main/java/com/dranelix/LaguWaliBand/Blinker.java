/*
 * Repeats a runnable on a Handler tied to the constructing thread's looper. Once the owner sets
 * running and posts tick, tick calls blink and reposts itself after interval milliseconds.
 * Clearing running stops this, and stop also drops the queued tick.
 */
package com.dranelix.LaguWaliBand;

import android.os.Handler;

/**
 * Runs a runnable every interval while running. The owner starts it by posting tick and setting
 * running; stop ends it.
 */
public class Blinker {
    final Handler handler = new Handler();
    long interval = 500L;
    boolean running;

    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                blink.run();
                handler.postDelayed(this, interval);
            }
        }
    };

    private final Runnable blink;

    public Blinker(Runnable blink) {
        this.blink = blink;
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
