/*
 * Holds a stream's status values, which ShoutcastInfoTask.parse fills in field by field. A single
 * shared empty instance has every number at zero and an empty song title.
 */
package com.mivorio.dev702461.app843920;

/**
 * The status of a live stream as its server reports it: whether it is on the air, its listeners,
 * its bitrate and the song playing.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    /** No status: the one instance that stands for it. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    void setSongTitle(String songTitle) {
        // Null becomes the empty string, so getSongTitle never returns null.
        this.songTitle = songTitle == null ? "" : songTitle;
    }
}
