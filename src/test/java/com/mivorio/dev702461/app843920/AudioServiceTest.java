/*
 * Drives the audio player service, the soundboard service and the playlist manager under
 * Robolectric by calling their start-command and intent handlers directly, then idles the main
 * looper so that posted work and local broadcasts arrive before the assertions run. A recorder
 * collects the chosen local broadcasts in the order they arrive. A shared builder makes the
 * five-track playlist from the resource arrays. A @Before hook gives every media source a
 * ten-second duration so the shadow player can prepare and advance. The playlist manager's current
 * playlist is set and read through static methods, so tests set it before sending expand, save or
 * load intents and read it back afterwards.
 */
package com.mivorio.dev702461.app843920;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by the app's action and extra names. PM adds the playlist manager's namespace,
     * so PM + "action.LOAD" gives the manager's load action.
     */
    static final String P = "com.mivorio.dev702461.app843920.";
    static final String PM = P + "Audio377378.PlaylistManager.";

    /** Every local broadcast of the given actions, in order. */
    static List<Intent> record(String... actions) {
        // The receiver fills this list as broadcasts are delivered, so callers must idle the main
        // looper before reading it. The receiver is not unregistered here, so the list keeps
        // growing for the rest of the test.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An IntentFilter matches an intent only if it holds every category the intent carries, so
        // the default category is added to accept intents that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static void idle() {
        // Runs every task queued on the main looper, which is where local broadcasts and work
        // posted by the services are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's playlist, built from the track arrays as the manager expands them. */
    static Playlist tracks() {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        // Index i of each of the four parallel arrays describes track i. The tests rely on there
        // being five tracks, with the last one typed as a stream.
        return new Playlist.Builder("com.mivorio.dev702461.app843920.Audio377378", "Audio377378/playlist_843920_702461_377378")
                .addTracks(res.getStringArray(R.array.Audio377378_track_files),
                        res.getStringArray(R.array.Audio377378_track_titles),
                        res.getStringArray(R.array.Audio377378_track_descriptions),
                        res.getStringArray(R.array.Audio377378_track_types)).build();
    }

    @Before
    public void everySourcePlaysForTenSeconds() {
        // Without a media info provider the shadow MediaPlayer cannot prepare a source. Here every
        // source gets a duration of 10000 ms and a preparation delay of 0, so playback starts as
        // soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @Test
    public void playPauseNextAndStopActOnTheClientsPlaylist() {
        List<Intent> states = record(P + "broadcast.STATE_CHANGED");
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = tracks();
        service.setPlaylist(playlist);

        // The last argument is the start id, counted up per command as the system would do it.
        // TRACK_INDEX 1 selects the second track.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1), 0, 1);
        idle();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals("Middle tone", service.getNowPlayingText());
        // The list may hold several state broadcasts, so only the latest one is checked.
        assertEquals("Playing", states.get(states.size() - 1).getStringExtra(P + "extra.STATE"));
        // Playing must put the service in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        idle();
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals("Paused", states.get(states.size() - 1).getStringExtra(P + "extra.STATE"));

        // Index 4 is the last of five tracks. With ALL_TRACKS, NEXT wraps to 0 and playback
        // resumes even though the player was paused.
        playlist.setCurrentIndex(4);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        service.onStartCommand(new Intent(service.getNextAction()), 0, 3);
        idle();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        service.onStartCommand(new Intent(service.getStopAction()), 0, 4);
        idle();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // After stop, the service reports a position of -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aTrackThatEndsMovesOnOrStopsAtTheEnd() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = tracks();
        service.setPlaylist(playlist);
        // Starts on track 3. Its completion should move on to track 4, which the track-type array
        // marks as a stream.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 3), 0, 1);
        idle();

        // Calls the completion callback directly, instead of letting ten seconds of playback run
        // out on the looper clock.
        service.onCompletion(null);
        idle();
        assertEquals(4, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());

        // Track 4 is the last one and the repeat mode keeps its default, so completing it stops
        // playback instead of wrapping.
        service.onCompletion(null);
        idle();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void soundboardPlaysAUrlAndRestartsItOnPlay() {
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        // The URL action carries the source as the intent's data. The media info provider answers
        // for any source, so the shadow player can prepare it.
        service.onStartCommand(new Intent(P + "soundboard.action.URL", Uri.parse("http://localhost:8377/remote_tone.ogg")), 0, 1);
        idle();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertTrue(service.playback.player.isPlaying());

        // Moves the looper clock forward three seconds so the shadow player's position moves past
        // zero.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(service.getPosition() > 0);
        // PLAY on a source that is already playing restarts it from position 0.
        service.onStartCommand(new Intent(P + "soundboard.action.PLAY"), 0, 2);
        idle();
        assertEquals(0, service.getPosition());

        // PAUSE and PLAY_IF_PAUSED are checked without idling, so their state change has to happen
        // within onStartCommand itself.
        service.onStartCommand(new Intent(P + "soundboard.action.PAUSE"), 0, 3);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        service.onStartCommand(new Intent(P + "soundboard.action.PLAY_IF_PAUSED"), 0, 4);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    private static Audio377378_PlaylistManager manager() {
        // Building the IntentService through Robolectric lets the test call onHandleIntent
        // synchronously on the test thread.
        return Robolectric.buildIntentService(Audio377378_PlaylistManager.class).create().get();
    }

    private static Intent managerIntent(String action) {
        // Every manager intent names the same file in the app's private files directory.
        return new Intent(PM + action).putExtra(P + "PlaylistManager.extra.FILENAME", "Audio377378_playlist.json");
    }

    @Test
    public void managerExpandsTheTrackArraysSavesThemAndLoadsThemBack() {
        List<Intent> broadcasts = record(PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.PLAYLIST_SAVED",
                PM + "broadcast.PLAYLIST_LOADED");
        // Only the name and id are set, so the manager starts from a named playlist that has no
        // tracks yet.
        Playlist.Builder named = new Playlist.Builder(RuntimeEnvironment.getApplication());
        named.name = "Audio377378/playlist_843920_702461_377378";
        named.id = "com.mivorio.dev702461.app843920.Audio377378";
        Audio377378_PlaylistManager.setCurrentPlaylist(named.build());

        // EXPAND reads the four arrays through the resource ids passed as extras.
        // SAVE_AFTER_EXPANDING makes it also write the file, which is why both the EXPANDED and
        // the SAVED broadcasts are expected, along with the SAVED status.
        manager().onHandleIntent(managerIntent("action.EXPAND")
                .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio377378_track_files)
                .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377378_track_titles)
                .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio377378_track_descriptions)
                .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377378_track_types)
                .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
        idle();
        Playlist expanded = Audio377378_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());
        assertEquals(AudioItem.Type.STREAM, expanded.get(4).type);
        assertEquals(PlaylistLoadStatus.SAVED, Audio377378_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        // The index is changed before the save to show that it is stored. Clearing the current
        // playlist afterwards means the LOAD result can only come from the file.
        expanded.setCurrentIndex(2);
        manager().onHandleIntent(managerIntent("action.SAVE"));
        Audio377378_PlaylistManager.setCurrentPlaylist(null);
        manager().onHandleIntent(managerIntent("action.LOAD"));
        idle();
        Playlist loaded = Audio377378_PlaylistManager.getCurrentPlaylist();
        // The round trip must keep the items, the timestamp and the index, and the folder must
        // equal the name given to the builder.
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.timestamp, loaded.timestamp);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Audio377378/playlist_843920_702461_377378", loaded.folder);
        // Expand comes before save. The load broadcast is checked last because the explicit SAVE
        // adds another SAVED broadcast in between.
        assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PM + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void anExpandedPlaylistReachesThePlayerWaitingForIt() throws Exception {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = tracks();
        // Only the id and name are copied, so the current playlist is an empty shell, as it is
        // before expansion.
        Playlist.Builder named = new Playlist.Builder(playlist.id, playlist.name);
        Audio377378_PlaylistManager.setCurrentPlaylist(named.build());
        // The play command names a playlist id and carries a PendingIntent wrapping this load. The
        // assertion below shows that the service fires it, because the manager appears as the next
        // started service.
        Intent load = Audio377378_PlaylistManager.createLoadIntent(service, "Audio377378_playlist.json");
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(service, 1, load, 0)), 0, 1);
        assertEquals(Audio377378_PlaylistManager.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // onPlaylistExpanded is static, so it reaches the waiting service without a reference to
        // it. The requested track index 2 is then applied and playback starts.
        AudioService.onPlaylistExpanded(playlist);
        idle();
        assertEquals(playlist, service.getPlaylist());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void loadingRefusesOldMissingAndBadFiles() throws Exception {
        List<Intent> notLoaded = record(PM + "broadcast.PLAYLIST_NOT_LOADED", PM + "broadcast.ERROR");
        Context context = RuntimeEnvironment.getApplication();
        Playlist old = tracks();
        // Two days old against a one-day MAX_AGE_MILLISECS (86400000 ms = 24 h), so this load must
        // report STALE.
        old.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        // Mode 0 is MODE_PRIVATE, which writes into the same files directory where the manager
        // looks up FILENAME.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("old.json", 0))) {
            // FileTask.save writes the format that the manager's LOAD reads back.
            new Playlist.FileTask(old).save(out);
        }
        manager().onHandleIntent(new Intent(PM + "action.LOAD").putExtra(P + "PlaylistManager.extra.FILENAME", "old.json")
                .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
        // No file of this name exists, so the load reports NOT_FOUND.
        manager().onHandleIntent(new Intent(PM + "action.LOAD").putExtra(P + "PlaylistManager.extra.FILENAME", "missing.json"));
        try (FileOutputStream out = context.openFileOutput("bad.json", 0)) {
            // Truncated JSON, so parsing fails and the load reports ERROR_LOADING.
            out.write("{\"name\":".getBytes());
        }
        manager().onHandleIntent(new Intent(PM + "action.LOAD").putExtra(P + "PlaylistManager.extra.FILENAME", "bad.json"));
        idle();

        // Each onHandleIntent runs on the test thread, so the statuses arrive in the same order as
        // the three loads.
        assertEquals("STALE", notLoaded.get(0).getStringExtra(P + "PlaylistManager.extra.STATUS"));
        assertEquals("NOT_FOUND", notLoaded.get(1).getStringExtra(P + "PlaylistManager.extra.STATUS"));
        assertEquals("ERROR_LOADING", notLoaded.get(2).getStringExtra(P + "PlaylistManager.extra.STATUS"));
    }

    @Test
    public void repeatAndShuffleDecideWhatComesAtTheEnds() {
        Playlist playlist = tracks();
        // From index 4 of 5 with repeat off, next returns -1. ALL_TRACKS wraps 4 to 0 and moves
        // the index, so previous then wraps 0 back to 4. ONE_TRACK repeats 4 on completion. With
        // repeat off, previous at 0 stays at 0.
        playlist.setCurrentIndex(4);
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(4, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(4, playlist.next(Playlist.AdvanceReason.COMPLETED));
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertEquals(0, playlist.previous());

        // With SHUFFLE, next follows shuffleOrder. Starting at its first entry, the manual nexts
        // visit every entry once in that order, then return -1 because repeat is off.
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        playlist.shuffle();
        playlist.setCurrentIndex(playlist.shuffleOrder.get(0));
        List<Integer> played = new ArrayList<>();
        played.add(playlist.getCurrentIndex());
        for (int next; (next = playlist.next(Playlist.AdvanceReason.MANUAL)) != -1; ) {
            played.add(next);
        }
        assertEquals(playlist.shuffleOrder, played);
    }
}
