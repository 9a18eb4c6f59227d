package com.mivorio.dev137436.app280188;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its action every half second on the main thread between start() and stop(), such as to
 * blink the play time while paused.
 */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The first tick runs at once and later ones every 500 ms, until stop() clears the
            // flag.
            if (running) {
                action.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    BlinkTimer(Runnable action) {
        this.action = action;
    }

    void start() {
        // A second start() would otherwise post a second chain and double the rate.
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
