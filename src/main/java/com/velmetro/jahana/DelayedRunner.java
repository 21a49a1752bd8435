package com.velmetro.jahana;

import android.os.Handler;

/**
 * Runs a task every delay milliseconds on the handler while running is set. The owner posts
 * runnable to start it, sets running, and removes runnable to stop it.
 */
public class DelayedRunner {
    final Handler handler = new Handler();
    final long delay;
    boolean running;
    final Runnable runnable;

    DelayedRunner(final Runnable task) {
        this(task, 500);
    }

    DelayedRunner(final Runnable task, long delay) {
        this.delay = delay;
        this.runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, DelayedRunner.this.delay);
                }
            }
        };
    }
}
