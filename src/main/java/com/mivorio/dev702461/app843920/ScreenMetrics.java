/*
 * Reports the larger side of the screen in pixels, from the system's display metrics.
 */
package com.mivorio.dev702461.app843920;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The size of the device's screen.
 */
public final class ScreenMetrics {

    private ScreenMetrics() {
    }

    /** The longer side of the screen in pixels: a photo needs no more in either orientation. */
    public static int getDimension() {
        // Resources.getSystem() needs no Context, so any caller can use this method.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }
}
