/*
 * Names each stage of loading, expanding and saving a playlist, with separate in-progress, done,
 * error and cancelled values.
 */
package com.mivorio.dev702461.app843920;

/**
 * Where the playlist manager is with the playlist; persisted by name.
 */
public enum PlaylistLoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
