/*
 * Reads the theme and the label from the application's manifest entry through ApplicationInfo.
 */
package com.mivorio.dev702461.app843920;

import android.content.Context;

/**
 * Resolves the theme the app's screens are drawn with, and the app's name.
 */
public final class ThemeResolver {

    private ThemeResolver() {
    }

    public static int resolve(Context context) {
        // Returns 0 when the manifest's application element sets no theme.
        return context.getApplicationInfo().theme;
    }

    /** The string resource of the app's name. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name, from the given resource or else from its label. */
    public static CharSequence getAppName(Context context, int resId) {
        // A resId of 0, which labelRes is when the label is a literal string, falls back to
        // loadLabel.
        return resId > 0 ? context.getText(resId) : context.getApplicationInfo().loadLabel(context.getPackageManager());
    }
}
