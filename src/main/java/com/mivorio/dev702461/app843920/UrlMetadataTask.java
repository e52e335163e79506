/*
 * Reads the title, artist, album and year tags of the URI passed to execute() on a background
 * thread, then hands the result to the listener through onPostExecute on the main thread. Any
 * RuntimeException while the source is set or read yields Metadata.empty() instead. The retriever
 * is released on every path.
 */
package com.mivorio.dev702461.app843920;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track in the background and hands them to the listener on the main
 * thread; Metadata.empty() when they cannot be read.
 */
public class UrlMetadataTask extends AsyncTask<String, Void, Metadata> implements MetadataLoader {

    private final MetadataListener listener;

    public UrlMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Metadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URI is read, so execute() must get at least one. The HashMap is an
            // empty set of request headers for the remote source.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new Metadata.Builder()
                    .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST))
                    .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).build();
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException when the source cannot be opened,
            // which ends up here.
            return Metadata.empty();
        } finally {
            try {
                // Runs after either return, so the retriever is released whether the tags were
                // read or not.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Metadata metadata) {
        // Called on the main thread with the value doInBackground returned, including
        // Metadata.empty(), so listeners never receive an exception.
        listener.onMetadataLoaded(metadata);
    }
}
