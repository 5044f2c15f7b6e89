package com.ellador.lagufatinshidqialubislengkap;

import android.os.Handler;

/**
 * Runs a task every interval while running is set. The owner starts it by posting runnable on
 * handler and setting running, and stops it by removing runnable and clearing running.
 */
public class ProgressBlinker {

    public final Handler handler = new Handler();
    public final long interval = 500L;
    public boolean running;
    public final Runnable runnable;

    public ProgressBlinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
