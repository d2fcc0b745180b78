package com.mellazo.ahmeddeedat;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task about twice a second on the main thread from start() until stop(), e.g. to blink a label.
 */
class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkController(Runnable task) {
        this.task = task;
    }

    /** Starts the blinking; a second start while it runs changes nothing. */
    void start() {
        if (!running) {
            running = true;
            // The first tick runs at once; each tick then posts the next one 500 ms later.
            handler.post(tick);
        }
    }

    void stop() {
        running = false;
        // Removing the pending tick is what ends the loop; running only stops a second start from
        // doubling it.
        handler.removeCallbacks(tick);
    }
}
