package com.soltenia.jefactorymp3;

import android.os.Handler;

/**
 * Runs a task every interval while running; the screen uses it to blink the paused time.
 */
public class BlinkTimer {

    final Handler handler = new Handler();
    final Runnable runnable;
    long interval = 500;
    boolean running;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
