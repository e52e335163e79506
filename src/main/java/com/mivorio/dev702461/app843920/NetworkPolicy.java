/*
 * Asks ConnectivityManager, reached through the application instance, whether an active network
 * exists and is connected.
 */
package com.mivorio.dev702461.app843920;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the app may use the network now.
 */
public final class NetworkPolicy {

    private NetworkPolicy() {
    }

    /** Only while the device is connected. */
    public static boolean isAllowed() {
        // This depends on MivorioApplication.onCreate having already stored the instance.
        ConnectivityManager connectivity = (ConnectivityManager) MivorioApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Having no active network at all counts as not allowed.
        return network != null && network.isConnected();
    }
}
