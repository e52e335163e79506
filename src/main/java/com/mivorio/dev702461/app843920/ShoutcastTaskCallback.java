/*
 * Delivers a ShoutcastInfoTask result to the audio screen, turning a null result into the empty
 * metadata so showTrackInfo always receives an object.
 */
package com.mivorio.dev702461.app843920;

/**
 * Shows the status a stream's server reported; a reply that was no status is remembered in
 * lastBadHtml, so the screen does not ask that server again.
 */
class ShoutcastTaskCallback {

    private final Audio377378 activity;
    private final AudioItem item;

    ShoutcastTaskCallback(Audio377378 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /** metadata is null for a reply that was not the status. */
    void onStreamMetadata(StreamMetadata metadata) {
        // Only a bad reply is recorded; a network failure arrives as empty metadata and leaves
        // lastBadHtml unchanged.
        if (metadata == null) {
            activity.lastBadHtml = item.uri;
        }
        activity.showTrackInfo(item, metadata == null ? StreamMetadata.empty() : metadata);
    }
}
