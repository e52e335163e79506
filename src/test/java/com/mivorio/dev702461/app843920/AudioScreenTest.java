/*
 * Runs the audio screen in Robolectric against a local server on port 8377 that serves the bundled
 * media, with every fake player reporting a 10 second track. The tests tap rows and controls, open
 * long-press menus and dialogs, grant permissions and recreate or restart the screen. They then
 * check the player's state, the row and control texts, the toasts, the started intents and the
 * audio cache. Each action runs the started services afterwards, because the screen reaches
 * AudioService and AudioCacheService only through started intents.
 */
package com.mivorio.dev702461.app843920;

import static com.mivorio.dev702461.app843920.AudioServiceTest.P;
import static com.mivorio.dev702461.app843920.GalleryIndexTest.launchFromHome;
import static com.mivorio.dev702461.app843920.GalleryIndexTest.selectContextItem;
import static com.mivorio.dev702461.app843920.GalleryIndexTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    Device device;
    MediaServer server;
    org.robolectric.android.controller.ActivityController<Audio377378> controller;
    Audio377378 screen;

    @Before
    public void openTheAudioScreen() throws IOException {
        // Every media source reports a 10000 ms duration, which the tests see as the seek bar's
        // maximum and as the "0:10" total time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        server = new MediaServer(new File("stubs/media"), 8377);
        // Clearing the shared index map makes each test load the cache index from disk, as a fresh
        // process would.
        AudioCacheService.putCacheMap(PlaylistAdapter.CACHE_FILENAME, null); // as in a new process
        device = new Device().withServices();
        controller = launchFromHome(9, Audio377378.class);
        screen = controller.get();
        device.runStartedServices();
    }

    @After
    public void stop() {
        server.stop();
        // The activity is torn down before device.stop(), so it is gone before the services it
        // talks to are stopped.
        controller.pause().stop().destroy();
        device.stop();
    }

    RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView creates its row views only during layout, so without this 480x800 pass
        // getChildAt would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theScreenListsThePlaylist() {
        RecyclerView list = list();
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Low tone", text(list.getChildAt(0), R.id.row_title));
        assertEquals("Tone radio", text(list.getChildAt(4), R.id.row_title));
        assertEquals("Audio", screen.getSupportActionBar().getTitle());
    }
    AudioService player() {
        return device.audio.get();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        // Button handlers only send intents, so the started services must run before the player's
        // state can be asserted.
        device.runStartedServices();
    }

    void playRow(int row) {
        list().getChildAt(row).performClick();
        device.runStartedServices();
    }

    /** The groups of the row's long-press menu. */
    List<Integer> menuGroups(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills a real ContextMenuBuilder through the row's own long-press handler, so the groups
        // are the ones the screen would offer.
        list().getChildAt(row).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    void select(int row, int group) {
        // Fails the test when no item of that group is on the row's menu, rather than silently
        // doing nothing.
        assertTrue(selectContextItem(screen, list().getChildAt(row), group));
        device.runStartedServices();
    }

    @Test
    public void aTappedRowPlaysAndPauses() {
        playRow(1);
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertEquals("Middle tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        // The 10000 ms duration set in setUp is shown as "0:10".
        assertEquals("0:10", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(list().getChildAt(1), R.id.row_status));

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player().getState());
    }

    @Test
    public void playWithNoTrackChosenStartsTheFirstTrack() {
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertEquals(0, player().getPlaylist().getCurrentIndex());
        assertEquals("Low tone", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        playRow(1);
        click(R.id.next);
        assertEquals(2, player().getPlaylist().getCurrentIndex());
        assertEquals("High tone", player().getNowPlayingText());
        click(R.id.prev);
        click(R.id.prev);
        // Two presses of prev from index 2 end at index 0.
        assertEquals(0, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatAreSwitchedFromTheControls() {
        playRow(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, player().getPlaybackOrder());
        // The shuffle order covers all five playlist entries.
        assertEquals(5, player().getPlaylist().shuffleOrder.size());

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        // A second press moves the repeat mode on from ONE_TRACK to ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    }

    @Test
    public void theSeekBarMovesThePlayerAndTheTimeFollows() {
        playRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        // Sent as a user change (fromUser true), so the screen seeks the player and does not just
        // redraw the bar.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, player().getPosition());
        // 4000 ms shows as "0:04".
        assertEquals("0:04", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    private static View trackInfo() {
        // The track info is read from the newest dialog. It is null until that dialog exists and
        // has its scroll view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(R.id.scrollview);
    }

    @Test
    public void trackInfoShowsABundledTracksDetails() throws Exception {
        select(2, 6);
        waitFor(() -> trackInfo() != null);
        assertEquals("High tone", text(trackInfo(), R.id.title_text));
        assertEquals(View.GONE, trackInfo().findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, trackInfo().findViewById(R.id.album_text).getVisibility());
        assertEquals("A tone at 880 Hz", text(trackInfo(), R.id.description_text));
    }

    @Test
    public void trackInfoGoesOnWhenTheScreenIsRecreatedBeforeItsPlaylistIsLoadedAgain() throws Exception {
        assertTrue(selectContextItem(screen, list().getChildAt(2), 6));
        // Recreates the screen right after the menu choice, so the track info must still appear
        // once the new instance has reloaded its playlist.
        screen = controller.recreate().get();
        // The system prepares the restored progress dialog again; Robolectric restores no dialog.
        screen.onPrepareDialog(3, screen.onCreateDialog(3));
        // Waits for a dialog owned by the recreated screen, not one left over from the old
        // instance.
        waitFor(() -> trackInfo() != null && ShadowDialog.getLatestDialog().getOwnerActivity() == screen);
        assertEquals("High tone", text(trackInfo(), R.id.title_text));
    }

    @Test
    public void trackInfoShowsTheStreamsStatus() throws Exception {
        select(4, 6);
        waitFor(() -> trackInfo() != null);
        assertEquals("Tone radio\n\nTone radio: rising tones", text(trackInfo(), R.id.title_text));
        String status = text(trackInfo(), R.id.shoutcast_text);
        // Only the start of the status is compared, so any lines after the bitrate do not affect
        // the test.
        assertTrue(status, status.startsWith("Stream on the air\nListeners: 0 (0 unique)\nMost listeners: 0\nRoom for 32 listeners\nBitrate: 40 kbit/s"));
        // Stays null because the stream's status reply was parsed; a bad reply would have recorded
        // its URI here.
        assertNull(screen.lastBadHtml);
    }

    @Test
    public void aTrackBecomesTheNotificationSoundThroughThePermissions() {
        LegacyMediaStore.install();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Allows the write-settings app op, so setting the default sound is not refused for lack
        // of it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.AppOpsManager.class))
                .setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                        screen.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        select(0, 2);
        // The screen first asks for storage permission with request code 2, and nothing is set
        // until the result comes back.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Feeds the granted result back by hand, and running the services afterwards finishes
        // setting the sound.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        device.runStartedServices();
        assertEquals("content://media/external/audio/media/1", RingtoneManager.getActualDefaultRingtoneUri(
                screen, RingtoneManager.TYPE_NOTIFICATION).toString());
        assertEquals("Low tone is now your notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        select(1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Middle tone", share.getStringExtra(Intent.EXTRA_TEXT));

        playRow(3);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        // For the remote track the share text adds the track's URL after its title.
        assertEquals("Listening to Remote tone http://localhost:8377/remote_tone.ogg",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    String status(int row) {
        return text(list().getChildAt(row), R.id.row_status);
    }

    @Test
    public void theRemoteTrackDownloadsFromItsMenuShowingItsStateAndIsDeletedAgain() throws Exception {
        String track = "http://localhost:8377/remote_tone.ogg";
        assertTrue(menuGroups(3).containsAll(java.util.Arrays.asList(11, 12)));
        assertTrue(selectContextItem(screen, list().getChildAt(3), 12));
        shadowOf(Looper.getMainLooper()).idle();
        // Right after the choice the row shows the queued state, before any service has run.
        assertEquals("Waiting to download", status(3));
        device.runStartedServices();
        AudioCacheService cache = device.cache.get();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.cacheMap.getState(track));
        assertEquals("Downloaded", status(3));
        final java.io.File file = new java.io.File(cache.getFilePath(track));
        assertTrue(file.exists());
        assertTrue(menuGroups(3).contains(19));
        // Once the track is downloaded its menu offers group 19 instead of group 12.
        assertFalse(menuGroups(3).contains(12));

        select(3, 19);
        waitFor(() -> !cache.isCached(track));
        assertFalse(file.exists());
        // After deletion the row's status text is expected to be empty.
        assertEquals("", status(3));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        select(3, 11);
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertEquals(3, player().getPlaylist().getCurrentIndex());
        // The player's data source is the cached file path, not the remote URL.
        assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(
                device.cache.get().getFilePath("http://localhost:8377/remote_tone.ogg")),
                shadowOf(player().playback.player).getDataSource());
    }

    @Test
    public void afterARestartTheLoadedIndexIsCheckedAgainstItsFiles() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        select(3, 12);
        AudioCacheService cache = device.cache.get();
        // Clears the entry's flag and saves the index, then restarts the screen and services.
        // After the reload the entry is expected to show "Downloaded" again, once its file has
        // been checked.
        cache.setItemFlag("http://localhost:8377/remote_tone.ogg", false);
        AudioCacheSaver.save(cache, PlaylistAdapter.CACHE_FILENAME, cache.cacheMap);
        stop();
        openTheAudioScreen();
        waitFor(() -> "Downloaded".equals(status(3)));
    }

    @Test
    public void theRemoteTrackBecomesASoundFromItsUrlOrFromTheCache() throws Exception {
        LegacyMediaStore.install();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.AppOpsManager.class))
                .setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                        screen.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the track not cached, the sound is copied from its URL into the public alarms
        // folder, byte for byte equal to the bundled file.
        select(3, 3);
        assertEquals("Remote tone is now your alarm sound", ShadowToast.getTextOfLatestToast());
        assertTrue(java.util.Arrays.equals(GalleryIndexTest.read(new java.io.FileInputStream("stubs/media/remote_tone.ogg")),
                GalleryIndexTest.read(new java.io.FileInputStream(new File(android.os.Environment
                        .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_ALARMS), "remote_tone.ogg")))));

        select(3, 12);
        // Caches the track and then stops the server, so the next sound can only come from the
        // cached copy.
        server.stop();
        select(3, 2);
        assertEquals("Remote tone is now your notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        com.android.internal.view.menu.MenuBuilder menu = new com.android.internal.view.menu.MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.refresh)));
        // While the refresh runs, its menu item shows a ProgressBar, which is removed once the
        // started services have finished.
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof android.widget.ProgressBar);
        device.runStartedServices();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(5, Audio377378_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistLoadStatus.SAVED, Audio377378_PlaylistManager.getStatus(screen));
        // Read a second time to show that asking for the status leaves it at SAVED.
        assertEquals(PlaylistLoadStatus.SAVED, Audio377378_PlaylistManager.getStatus(screen));
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void timesShowAsMinutesAndSeconds() {
        // A negative time shows as "0:00". 65999 ms is cut down to 65 s, which is "1:05", not
        // rounded up. 3600000 ms gains an hours field: "1:00:00".
        assertEquals("0:00", TimeFormatter.formatTime(-1));
        assertEquals("1:05", TimeFormatter.formatTime(65999));
        assertEquals("1:00:00", TimeFormatter.formatTime(3600000));
    }

    @Test
    public void aStreamStatusIsReadAndABadReplyIsRemembered() {
        // The body holds comma-separated fields: 3 is read as currentListeners and 128 as bitrate.
        // Everything after the sixth comma is the song title, so "Song, with a comma" keeps its
        // own comma.
        StreamMetadata status = ShoutcastInfoTask.parse("<html><body>3,1,7,32,2,128,Song, with a comma</body></html>");
        assertEquals(3, status.currentListeners);
        assertEquals(128, status.bitrate);
        assertEquals("Song, with a comma", status.getSongTitle());
        // A body without the numeric fields yields null instead of throwing.
        assertNull(ShoutcastInfoTask.parse("<html><body>Not found</body></html>"));

        AudioItem stream = AudioServiceTest.tracks().get(4);
        // A null status counts as a bad reply, and the stream's URI is kept in lastBadHtml.
        new ShoutcastTaskCallback(screen, stream).onStreamMetadata(null);
        assertEquals(stream.uri, screen.lastBadHtml);
    }

    @Test
    public void aRowOffersTheCacheActionsOfItsState() {
        String track = "http://localhost:8377/remote_tone.ogg";
        AudioCacheService cache = device.cache.get();
        // In the QUEUED state the row offers group 13 and not 12. In the NONE state it offers 12.
        // Rows 0 and 4 never offer 12.
        cache.setItemStatus(track, CacheItem.CacheState.QUEUED);
        assertTrue(menuGroups(3).contains(13));
        assertFalse(menuGroups(3).contains(12));
        cache.setItemStatus(track, CacheItem.CacheState.NONE);
        assertTrue(menuGroups(3).contains(12));
        assertFalse(menuGroups(0).contains(12));
        assertFalse(menuGroups(4).contains(12));
    }
}
