package com.mivorio.dev702461.app843920;

/**
 * A lookup of a track's tags, which it hands to a MetadataListener.
 */
public interface MetadataLoader extends TrackInfoLoader {
}
