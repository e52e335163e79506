/*
 * Runnable that only removes dialog 3 of Audio377378, leaving the track-info fields and the info
 * dialog untouched.
 */
package com.mivorio.dev702461.app843920;

/**
 * Closes the progress dialog of a track-info lookup that has no track.
 */
class MissingItemCallback implements Runnable {

    private final Audio377378 activity;

    MissingItemCallback(Audio377378 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
    }
}
