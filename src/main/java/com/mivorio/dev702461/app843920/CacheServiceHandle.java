/*
 * Declares the listener through which the audio cache reports each state change of a track, keyed
 * by fromUri.
 */
package com.mivorio.dev702461.app843920;

/**
 * The audio cache as its clients know it.
 */
public interface CacheServiceHandle {

    /** Told of every change of a track's cache state. */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }
}
