/*
 * Describes one track and its kind; it is built through Builder and carried in intents as a
 * Parcelable. Whether two items are the same track is decided by isSame on normalized uris, while
 * equals compares every field. The type decides how the player and cache treat the track: only
 * REMOTE is cacheable, while REMOTE and STREAM both count as remote.
 */
package com.mivorio.dev702461.app843920;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (relative to the playlist's folder), a file, a remote
 * file that can be downloaded into the cache, or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, REMOTE, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * One shared item with every field null, returned by empty().
     */
    private static final AudioItem EMPTY = new Builder().build();

    String uri;
    String title;
    String description;
    String album;
    String artist;
    String year;
    Type type;

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether both are the same track: the same uri, whatever their other details. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /** The uri with its scheme in lower case and no surrounding blanks. */
    public static String normalizeUri(String uri) {
        // Throws on a null uri, which is why isSame checks for null first.
        return Uri.parse(uri.trim()).normalizeScheme().toString();
    }

    public boolean isRemote() {
        // STREAM counts as remote but, unlike REMOTE, is not cacheable.
        return type == Type.REMOTE || type == Type.STREAM;
    }

    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes only the uri, so items with one uri share a hash whatever their other fields.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel, field by field.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // A null type is written as a null string and read back as null.
        out.writeString(type == null ? null : type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.album = in.readString();
            builder.artist = in.readString();
            builder.year = in.readString();
            String type = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not in Type.
            builder.type = type == null ? null : Type.valueOf(type);
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Fields are set directly, and build copies them into a new item, so one builder can make
     * several items.
     */
    public static class Builder {
        String uri;
        String title;
        String description;
        String album;
        String artist;
        String year;
        Type type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.album = album;
            item.artist = artist;
            item.year = year;
            item.type = type;
            return item;
        }
    }
}
