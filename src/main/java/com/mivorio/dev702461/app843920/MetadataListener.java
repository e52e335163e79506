/*
 * Callback that receives a track's Metadata once a lookup has read it.
 */
package com.mivorio.dev702461.app843920;

/**
 * Takes the tags a MetadataLoader has read.
 */
public interface MetadataListener {

    void onMetadataLoaded(Metadata metadata);
}
