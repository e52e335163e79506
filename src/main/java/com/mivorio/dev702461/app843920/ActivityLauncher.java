/*
 * Gives screens a single static way to start another screen from an intent; the private
 * constructor stops it from being instantiated.
 */
package com.mivorio.dev702461.app843920;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the screens that other screens open.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
