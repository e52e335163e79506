/*
 * Static helpers that let a screen choose between setting a wallpaper through the "Set as" chooser
 * and opening the system's wallpaper picker. hasFallback tells whether the picker can be used, and
 * openFallback starts it with the same intent. The private constructor keeps the class from being
 * instantiated.
 */
package com.mivorio.dev702461.app843920;

import android.app.Activity;
import android.content.Intent;

/**
 * How the screens set a photo as wallpaper: through the "Set as" chooser on a copy of the photo,
 * or, when nothing takes that chooser, through the system's wallpaper picker.
 */
public final class WallpaperHelper {

    private WallpaperHelper() {
    }

    /** The copy and "Set as" chooser route works on every release this app runs on. */
    public static boolean isSupported() {
        return true;
    }

    /** Whether an activity takes the system's "set wallpaper" intent. */
    public static boolean hasFallback() {
        MivorioApplication app = MivorioApplication.getInstance();
        // Returns false, rather than failing, when the application instance is not yet set, and
        // also when no installed activity handles ACTION_SET_WALLPAPER.
        return app != null && pickerIntent().resolveActivity(app.getPackageManager()) != null;
    }

    /** Opens the system's wallpaper picker. */
    public static void openFallback(Activity activity) {
        activity.startActivity(pickerIntent());
    }

    private static Intent pickerIntent() {
        return new Intent(Intent.ACTION_SET_WALLPAPER);
    }
}
