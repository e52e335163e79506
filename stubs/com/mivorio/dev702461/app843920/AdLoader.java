package com.mivorio.dev702461.app843920;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ad. The screens
 * call it with their ad container; it leaves the container empty, however often it is called.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Context context, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    public static void loadAd(Context context, LinearLayout container, AdConfig.AdPosition position) {
        loadAd(context, container);
    }

    public static void reset() {
    }
}
