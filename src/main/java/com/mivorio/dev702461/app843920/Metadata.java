/*
 * Holds a track's tags, filled through the nested Builder; empty() hands out one shared instance
 * whose tags are all null.
 */
package com.mivorio.dev702461.app843920;

/**
 * The tags of a track; any of them may be null.
 */
public class Metadata {

    /**
     * Built once and shared by every empty() call, so it must never be handed to code that changes
     * its fields.
     */
    private static final Metadata EMPTY = new Builder().build();

    private String title;
    private String artist;
    private String album;
    private String year;
    private String duration;
    private String genre;

    /** The tags of a track that has none. */
    public static Metadata empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    /**
     * Writes straight into one Metadata created along with the builder, and every setter returns
     * the builder so calls can be chained.
     */
    public static class Builder {
        private final Metadata metadata = new Metadata();

        public Builder setTitle(String title) {
            metadata.title = title;
            return this;
        }

        public Builder setArtist(String artist) {
            metadata.artist = artist;
            return this;
        }

        public Builder setAlbum(String album) {
            metadata.album = album;
            return this;
        }

        public Builder setYear(String year) {
            metadata.year = year;
            return this;
        }

        public Builder setDuration(String duration) {
            metadata.duration = duration;
            return this;
        }

        public Builder setGenre(String genre) {
            metadata.genre = genre;
            return this;
        }

        public Metadata build() {
            // Returns the very object the setters wrote into, not a copy, so a builder must not be
            // used again after build or the returned Metadata changes with it.
            return metadata;
        }
    }
}
