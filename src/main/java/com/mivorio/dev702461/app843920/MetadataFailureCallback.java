/*
 * Takes the success path with Metadata.empty(), whose tags are all null, so every field of the
 * dialog falls back to the playlist item's own values.
 */
package com.mivorio.dev702461.app843920;

/**
 * When a track's tags cannot be read, shows what the playlist says of it.
 */
class MetadataFailureCallback implements Runnable {

    private final Audio377378 activity;
    private final AudioItem item;

    MetadataFailureCallback(Audio377378 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        new MetadataCallback(activity, item).onMetadataLoaded(Metadata.empty());
    }
}
