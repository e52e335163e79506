/*
 * Wraps an action in a Runnable on the main looper that, while running is true, calls the action
 * and posts itself again 500 ms later.
 */
package com.mivorio.dev702461.app843920;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread while running; posting its task once starts it.
 */
public class ProgressTicker {

    boolean running;
    final long interval = 500L;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable task;

    public ProgressTicker(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                // Once running is false, the task stops reposting itself and the chain ends after
                // the current run.
                if (running) {
                    action.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
