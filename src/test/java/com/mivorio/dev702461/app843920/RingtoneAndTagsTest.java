/*
 * Tests the ringtone service and the metadata task against bundled assets. Each ringtone case
 * installs LegacyMediaStore and starts recording the service's two broadcasts before setAs runs
 * the service. Afterwards the case checks the store rows, the default ringtone URI, the copied
 * file and the toast. The tags case seeds Robolectric's metadata retriever for one asset, runs a
 * task on it and another on a null descriptor, and waits for both callbacks.
 */
package com.mivorio.dev702461.app843920;

import static com.mivorio.dev702461.app843920.AudioServiceTest.idle;
import static com.mivorio.dev702461.app843920.AudioServiceTest.record;
import static com.mivorio.dev702461.app843920.AudioServiceTest.tracks;
import static com.mivorio.dev702461.app843920.GalleryIndexTest.asset;
import static com.mivorio.dev702461.app843920.GalleryIndexTest.read;
import static com.mivorio.dev702461.app843920.GalleryIndexTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneAndTagsTest {

    /**
     * The asset folder of the bundled tones; it is passed to the service and also used here to
     * open the same assets for comparison.
     */
    static final String FOLDER = "Audio377378/playlist_843920_702461_377378";

    private static void setAs(AudioItem item, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Calls onHandleIntent on the created service directly instead of starting it. The work
        // therefore runs on the test thread and has finished before setAs returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    @Test
    public void aBundledTrackBecomesTheDefaultRingtone() throws Exception {
        // Must be installed before the service runs so its insert lands here. The expected URI
        // ending in /1 relies on that insert being this store's first row.
        LegacyMediaStore mediaStore = LegacyMediaStore.install();
        List<Intent> done = record(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);

        // The second track must be the middle tone, since the file name and the toast checked
        // below both name it.
        setAs(tracks().get(1), RingtoneManager.TYPE_RINGTONE);

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE);
        assertEquals("content://media/external/audio/media/1", ringtone.toString());
        String path = mediaStore.rows.get(0).getAsString("_data");
        assertTrue(path.endsWith("/Ringtones/tone_mid.ogg"));
        assertTrue(mediaStore.rows.get(0).getAsBoolean("is_ringtone"));
        // The file named in _data must hold exactly the asset's bytes, showing the service wrote
        // the asset out to the Ringtones folder.
        assertArrayEquals(asset(FOLDER + "/tone_mid.ogg"), read(new FileInputStream(path)));
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, done.get(0).getAction());
        assertEquals("Middle tone is now your ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStreamOrAMissingAssetEndsInError() {
        LegacyMediaStore.install();
        List<Intent> done = record(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
        // The fifth track is expected to be a stream and the built item names an asset that does
        // not exist. Each must end in the error broadcast, so exactly two errors and no success
        // are recorded.
        setAs(tracks().get(4), RingtoneManager.TYPE_ALARM);
        AudioItem.Builder missing = new AudioItem.Builder();
        missing.uri = "missing.ogg";
        missing.type = AudioItem.Type.ASSET;
        setAs(missing.build(), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(2, done.size());
        assertEquals(SetRingtoneService.BROADCAST_ERROR, done.get(0).getAction());
        assertEquals(SetRingtoneService.BROADCAST_ERROR, done.get(1).getAction());
    }

    @Test
    public void metadataTaskReadsABundledTracksTags() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "/tone_low.ogg");
        // The shadow keys its tags by data source, so this source is built from the asset's
        // descriptor, offset and length. The task must arrive at an equal source for the tags to
        // be found.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        // Written by the callbacks; the test waits until both slots are filled before asserting.
        final Metadata[] loaded = new Metadata[2];
        new MetadataTask(metadata -> loaded[0] = metadata).execute(afd);
        // A null descriptor must yield the shared Metadata.empty() instance itself, checked by
        // identity below, not a fresh empty object.
        new MetadataTask(metadata -> loaded[1] = metadata).execute(new AssetFileDescriptor[]{null});
        waitFor(() -> loaded[0] != null && loaded[1] != null);

        assertEquals("Low tone", loaded[0].getTitle());
        assertEquals("Mivorio", loaded[0].getArtist());
        assertEquals("Tones", loaded[0].getAlbum());
        assertEquals("2026", loaded[0].getYear());
        assertSame(Metadata.empty(), loaded[1]);
    }
}
