/*
 * Resolves theme attributes into resource IDs, colours and alpha-adjusted colours, always through
 * the given context's theme, so a context from createThemedContext yields that theme's values.
 */
package com.mivorio.dev702461.app843920;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and themes from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource an attribute of the theme points at, 0 when it has none. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A reference to a colour resource is resolved through ContextCompat; an inline colour
        // literal has no resource ID and is held in data.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    public static int getPrimaryTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour dimmed as the theme dims what is disabled. */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedValue value = new TypedValue();
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 0.5f;
        // Keeps the RGB bits and scales only the alpha byte; for example, 0xFF202020 with
        // disabledAlpha 0.5 gives alpha round(127.5) = 128, so 0x80202020.
        return (activeColor & 0x00FFFFFF) | (Math.round(Color.alpha(activeColor) * alpha) << 24);
    }
}
