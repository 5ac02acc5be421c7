/*
 * Repeats a Runnable on the main thread every PERIOD_MS. start posts the loop once, each pass runs
 * the tick and reposts itself while running is set, and stop clears the flag and drops any pending
 * pass.
 */
package net.mivorio.dev594165.app865689;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread while started.
 */
final class BlinkTimer {

    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // A tick that calls stop ends the loop, because the flag is read only after the tick
            // returns.
            tick.run();
            if (running) {
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a second start while running adds no second loop. */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
