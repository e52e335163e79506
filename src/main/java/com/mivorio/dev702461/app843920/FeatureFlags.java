/*
 * Holds compile-time switches for optional features; isWallpaperDisabled reports the wallpaper
 * switch, which is off in this build.
 */
package com.mivorio.dev702461.app843920;

/**
 * Switches for features that a build may leave out.
 */
public final class FeatureFlags {

    /** This build offers "Set as wallpaper". */
    private static final boolean WALLPAPER_DISABLED = false;

    private FeatureFlags() {
    }

    public static boolean isWallpaperDisabled() {
        return WALLPAPER_DISABLED;
    }
}
