package com.mivorio.dev702461.app843920;

import android.content.Context;

/**
 * Resolves the theme the app's screens are drawn with.
 */
public final class ThemeResolver {

    private ThemeResolver() {
    }

    public static int resolve(Context context) {
        return context.getApplicationInfo().theme;
    }
}
