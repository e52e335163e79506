/*
 * Lets callers cancel a lookup; AsyncTask's cancel method satisfies it, as in ShoutcastInfoTask.
 */
package com.mivorio.dev702461.app843920;

/**
 * A lookup of a track's details that can be called off.
 */
public interface TrackInfoLoader {

    boolean cancel(boolean mayInterruptIfRunning);
}
