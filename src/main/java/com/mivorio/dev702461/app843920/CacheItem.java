/*
 * Plain record of one track's cache status: whether its file is cached, the file's name and path,
 * a progress count, and a state that starts at NONE.
 */
package com.mivorio.dev702461.app843920;

/**
 * What the cache knows of one track: its state, whether its file is in the cache, and where.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    boolean cached;
    String fileName;
    String path;
    CacheState state = CacheState.NONE;
    int progress;

    /** A track the cache knows nothing of. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
