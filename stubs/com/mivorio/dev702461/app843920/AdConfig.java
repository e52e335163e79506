package com.mivorio.dev702461.app843920;

/**
 * Stand-in for the ad service's settings (see AdLoader): the slots the screens ask for.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPosition {
        CONTENT
    }
}
