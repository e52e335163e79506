/*
 * Reads an audio asset's tags on a background thread through AsyncTask and hands the result to a
 * listener on the main thread. execute is given an AssetFileDescriptor. doInBackground reads
 * title, artist, album, year, duration and genre through MediaMetadataRetriever. onPostExecute
 * delivers the result unless the task was cancelled. Any failure yields Metadata.empty() instead
 * of an exception.
 */
package com.mivorio.dev702461.app843920;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataTask extends AsyncTask<AssetFileDescriptor, Void, Metadata> implements MetadataLoader
{
    private MetadataListener listener;

    public MetadataTask(final MetadataListener listener)
    {
        this.listener = listener;
    }

    /**
     * Only the first descriptor is used; a null one, or a retriever error, gives Metadata.empty().
     * Each extracted value may be null when the tag is absent.
     */
    private static Metadata loadMetadata(final AssetFileDescriptor... descriptors)
    {
        final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        if (descriptors[0] != null)
        {
            AssetFileDescriptor assetFileDescriptor = descriptors[0];
            try
            {
                // The start offset and length confine reading to this asset's slice of the shared
                // file descriptor.
                mediaMetadataRetriever.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                // the artist falls back to the album artist when missing
                return new Metadata.Builder().setTitle(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).setArtist((mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null) ? mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)).setAlbum(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).setDuration(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
            } catch (final IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            catch (final RuntimeException ex2) {
                ex2.printStackTrace();
            }
            finally {
                // Runs on every path, including after the built Metadata has been chosen as the
                // return value, so the retriever is always released.
                try { mediaMetadataRetriever.release(); } catch (java.io.IOException ex) { ex.printStackTrace(); }
            }
        }
        return Metadata.empty();
    }

    @Override
    protected final Metadata doInBackground(final AssetFileDescriptor... descriptors)
    {
        return loadMetadata(descriptors);
    }

    @Override
    protected final void onCancelled()
    {
        // Drops the listener so a cancelled task keeps no reference to it.
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(final Metadata metadata)
    {
        // Checks both conditions, so neither a cancelled task nor a cleared listener gets a
        // delivery.
        if (!this.isCancelled() && this.listener != null)
        {
            this.listener.onMetadataLoaded(metadata);
        }
    }
}
