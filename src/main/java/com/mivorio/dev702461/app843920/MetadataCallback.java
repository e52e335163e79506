/*
 * Delivers a track's loaded tags to the Audio377378 screen by writing its track-info fields
 * directly, then swapping dialog 3 for dialog 2. Each tag that came back null is replaced by the
 * same field of the AudioItem.
 */
package com.mivorio.dev702461.app843920;

/**
 * Shows the track-info dialog of the audio screen with the tags read for a track, each falling
 * back to what the playlist says of it.
 */
class MetadataCallback implements MetadataListener {

    private final Audio377378 activity;
    private final AudioItem item;

    MetadataCallback(Audio377378 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(Metadata metadata) {
        // Clears the activity's record of the running lookup and its item before anything else, so
        // the screen no longer sees a lookup in progress.
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
        activity.removeDialog(3);
        activity.trackInfoTitle = metadata.getTitle() != null ? metadata.getTitle() : item.title;
        activity.trackInfoArtist = metadata.getArtist() != null ? metadata.getArtist() : item.artist;
        activity.trackInfoAlbum = metadata.getAlbum() != null ? metadata.getAlbum() : item.album;
        activity.trackInfoYear = metadata.getYear() != null ? metadata.getYear() : item.year;
        // No Shoutcast text is ever set on this path, and the scroll position goes back to the top
        // for the newly shown info.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
