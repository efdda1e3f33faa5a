package com.torlelor.SnoreSounds;

import android.os.Handler;

/**
 * Runs a blink step every delay milliseconds while running. The caller starts it by posting
 * runnable to handler and setting running; stop() ends it.
 */
class TitleBlinker {
    /**
     * Handler() binds to the looper of the thread that builds the blinker, so it must be built on
     * a looper thread.
     */
    final Handler handler = new Handler();
    final Runnable runnable;
    long delay = 500;
    boolean running;

    TitleBlinker(final Runnable blink) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // Checked on every tick, so clearing running alone ends the loop; the next tick is
                // posted only after a blink.
                if (running) {
                    blink.run();
                    handler.postDelayed(this, delay);
                }
            }
        };
    }

    void stop() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
