/*
 * Drives one MediaPlayer through a playlist shared by reference with the bound client, so the
 * index, repeat mode and player state set here are the ones the client reads. Start commands pick
 * a track, pause, stop or move. A play command for a playlist not held is recorded as pending and
 * fires the client's load PendingIntent; offer plays it once the loaded playlist arrives on the
 * main looper. Each track is prepared asynchronously and started by setState after onPrepared,
 * taking audio focus. Changes go out as local broadcasts, and a notification holds the foreground
 * while playing.
 */
package com.mivorio.dev702461.app843920;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist: bundled assets (relative to the playlist's folder), files and
 * remote files (from the audio cache once downloaded) or streams. Clients bind to it and hand it
 * their playlist, which it keeps as the same object, so its current index, state and shuffle order
 * are the ones the client shows; they steer it with start commands and follow it through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    public enum FocusState { NONE, FOCUSED }

    static final String PREFIX = "com.mivorio.dev702461.app843920.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_SKIP = PREFIX + "audio.action.SKIP";
    static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio";

    /** The running instance, which learns of playlists the manager loads or expands. */
    static volatile AudioService instance;

    /**
     * Counts onError calls; nothing here resets it.
     */
    int errorCount;
    PlayerState state = PlayerState.Stopped;
    Playback playback;
    FocusManager focusManager;
    FocusState focusState = FocusState.NONE;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True only from onPrepared until the next prepare or stop. Position, duration, seeking and
     * starting all require it.
     */
    private boolean prepared;
    private boolean autoPlay;
    private String notificationText;
    /**
     * Id of the playlist a play command asked to load. offer plays pendingTrackIndex of it on
     * arrival, then clears the id.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    /** The player and what it can do. */
    final class Playback {
        final MediaPlayer player = new MediaPlayer();

        boolean supports(PlayerCommands.Command command) {
            // The answer depends only on whether a non-stream track is prepared, and is the same
            // for every command.
            return prepared && !isStreaming();
        }

        void seekTo(int ms) {
            player.seekTo(ms);
        }
    }

    /** Asks for and gives up audio focus; a loss of focus pauses the player. */
    final class FocusManager implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        boolean request(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * The older API form, which ties focus changes to this listener on the music stream.
         */
        boolean request(int focusGain) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandon(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandon() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int change) {
            // Negative values are focus losses, transient or not. The player pauses without
            // abandoning focus. Gains are ignored, so playback is not resumed here.
            if (change < 0) {
                focusState = FocusState.NONE;
                pause(false);
            }
        }
    }

    static void onPlaylistLoaded(Playlist playlist) {
        offer(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        offer(playlist);
    }

    /** Hands a playlist from the manager's thread to the service, which plays it if it waits for it. */
    private static void offer(final Playlist playlist) {
        // Read once, so the posted task uses the instance seen here even if instance changes
        // later.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Takes only the playlist a play command is waiting for; any other loaded or
                    // expanded playlist is ignored.
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        service.playIndex(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Uses the main looper, so the work offer posts runs on the main thread whichever thread
        // calls offer.
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        focusManager = new FocusManager();
        playback = new Playback();
        playback.player.setAudioAttributes(getAudioAttributes());
        playback.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // prepared must be true before onPrepared runs, because setState starts the player
                // only when it is.
                prepared = true;
                AudioService.this.onPrepared(mediaPlayer);
            }
        });
        playback.player.setOnCompletionListener(this);
        playback.player.setOnErrorListener(this);
    }

    @Override
    public void onDestroy() {
        playback.player.release();
        abandonFocus();
        // Cleared only if it still points here, so a newer service is not unset.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch and does nothing.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Loads only when the command names a playlist, carries a load intent, and that
            // playlist is not already held; otherwise the current playlist plays.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: have the manager load it, then play the track (offer).
                pendingPlaylistId = playlistId;
                // Defaults to the first track when the command names none.
                pendingTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the pending request, so a later offer of that
                    // playlist does nothing.
                    pendingPlaylistId = null;
                }
            } else {
                play(intent);
            }
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            next();
        } else if (getPreviousAction().equals(action)) {
            previous();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        // Not restarted after being killed; a client must send the command again.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    /** Plays the track TRACK_INDEX of the playlist (the current one without it); resumes a paused one. */
    void play(Intent intent) {
        // Without TRACK_INDEX the current index is used, or -1 when there is no playlist, which
        // playIndex ignores.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist == null ? -1 : playlist.getCurrentIndex());
        // A paused current track only restarts through setState and keeps its position. Any other
        // index, or the same one while playing or stopped, is prepared from the start.
        if (state == PlayerState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
            setState(PlayerState.Playing);
        } else {
            playIndex(index);
        }
    }

    void playIndex(int index) {
        // An out-of-range index or a missing playlist is ignored silently.
        if (playlist != null && playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            prepare(playlist.get(index));
        }
    }

    /** Plays a URL (the intent's data) on its own, outside the playlist. */
    void playUrl(Intent intent) {
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = intent.getDataString();
        item.title = intent.getStringExtra(EXTRA_TITLE);
        // Typed REMOTE, so prepare plays a cached copy from the shared index when there is one;
        // the playlist index is left unchanged.
        item.type = AudioItem.Type.REMOTE;
        prepare(item.build());
    }

    private void prepare(AudioItem item) {
        currentItem = item;
        // Cleared first, so nothing uses the player until the new onPrepared.
        prepared = false;
        MediaPlayer player = playback.player;
        player.reset();
        try {
            if (item.isAsset()) {
                // Assets resolve under the playlist's folder when it has one; for example, folder
                // "rock" and uri "a.mp3" open "rock/a.mp3".
                String path = playlist != null && playlist.folder != null && !playlist.folder.isEmpty()
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // A track that the screen's shared cache index holds as cached plays from its file.
                AudioCacheMap cache = AudioCacheService.findCacheMap(PlaylistAdapter.CACHE_FILENAME);
                player.setDataSource(cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : item.uri);
            }
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        onTrackSelected(item.uri);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlayerState.Preparing);
        broadcastNowPlayingText();
        // Returns at once; onPrepared or onError follows later.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The duration is read only now that the player is prepared.
        onTrackChanged(getTrackName(), mediaPlayer.getDuration());
        setState(PlayerState.Playing);
        updateNotification(getNowPlayingText());
        showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Advances only while the finished item is still the playlist's current one, checked by
        // identity, so a track from playUrl stops at its end. A -1 from next also stops.
        if (playlist != null && currentItem == playlist.getCurrent() && playlist.next(Playlist.AdvanceReason.COMPLETED) != -1) {
            playIndex(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        errorCount++;
        stop();
        Intent error = new Intent(BROADCAST_ERROR);
        // For example, "Unable to play Song (1, -1004)" for the I/O failure raised in prepare.
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", "Unable to play " + getTrackName() + " (" + what + ", " + extra + ")");
        broadcast(error);
        return true;
    }

    /** Sets the state; Playing starts the prepared player, with audio focus. */
    void setState(PlayerState newState) {
        // The player starts only for Playing on a prepared player that is not yet playing. If
        // onPrepared has not run yet, the state still becomes Playing and onPrepared starts the
        // player later.
        if (newState == PlayerState.Playing && prepared && !playback.player.isPlaying()) {
            requestFocus();
            playback.player.start();
            onAudioStarted();
        }
        state = newState;
        if (playlist != null) {
            // The playlist is the shared object, so the client sees the state without needing the
            // broadcast.
            playlist.playerState = newState;
        }
        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.putExtra(PREFIX + "extra.STATE", newState.name());
        changed.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcast(changed);
    }

    /** Pauses a playing track, giving up audio focus when asked to. */
    void pause(boolean abandon) {
        // Only a Playing player pauses; from any other state only focus may be given up.
        if (isPlaying()) {
            playback.player.pause();
            setState(PlayerState.Paused);
            onAudioPaused();
            updateNotification(getNowPlayingText());
        }
        if (abandon) {
            abandonFocus();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            setState(PlayerState.Playing);
        }
    }

    void stop() {
        // player.stop runs only on a prepared player; reset then returns the player to idle either
        // way.
        if (prepared) {
            playback.player.stop();
            onAudioStopped();
        }
        playback.player.reset();
        onAudioReset();
        prepared = false;
        setState(PlayerState.Stopped);
        abandonFocus();
        // Leaves the foreground and removes the notification.
        stopForeground(true);
    }

    void next() {
        // A -1 means there is no track to move to, and the current one carries on.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL) != -1) {
            playIndex(playlist.getCurrentIndex());
        }
    }

    void previous() {
        if (playlist != null && playlist.previous() != -1) {
            playIndex(playlist.getCurrentIndex());
        }
    }

    /** Skips the current track for the next one. */
    void skip() {
        next();
    }

    /** Starts the current track again. */
    void rewind() {
        seekTo(0);
    }

    public void seekTo(int ms) {
        if (prepared) {
            // Ignored before the player is prepared, and the position broadcast goes out only when
            // a seek was made.
            playback.seekTo(ms);
            Intent moved = new Intent(BROADCAST_POSITION_CHANGED);
            moved.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
            broadcast(moved);
        }
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the client's playlist itself; with autoplay on, its current track starts. */
    public void setPlaylist(Playlist playlist) {
        // The object itself is kept, so both sides read and write the same playlist.
        this.playlist = playlist;
        if (playlist != null) {
            // The playlist learns the service's current state at once.
            playlist.playerState = state;
            if (autoPlay && !isPlaying()) {
                playIndex(playlist.getCurrentIndex());
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public int getPosition() {
        // Returns -1 when no track is prepared.
        return prepared ? playback.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? playback.player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        // Only STREAM counts; a null item or type is not streaming.
        return currentItem != null && currentItem.type != null && currentItem.type.isStream();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return getTrackName();
    }

    String getTrackName() {
        if (currentItem == null) {
            return "";
        }
        // Gives the title, else the uri, else "" when there is no track.
        return currentItem.title != null ? currentItem.title : currentItem.uri;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist == null ? Playlist.PlaybackOrder.SEQUENTIAL : playlist.playbackOrder;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest buildFocusRequest() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes()).setOnAudioFocusChangeListener(focusManager).build();
    }

    void requestFocus() {
        // Skipped while focus is already held. API 26 and later use a request object; older
        // versions use the stream form.
        if (focusState != FocusState.FOCUSED && (Build.VERSION.SDK_INT >= 26
                ? focusManager.request(buildFocusRequest()) : focusManager.request(AudioManager.AUDIOFOCUS_GAIN))) {
            focusState = FocusState.FOCUSED;
        }
    }

    void abandonFocus() {
        if (focusState == FocusState.FOCUSED && (Build.VERSION.SDK_INT >= 26
                ? focusManager.abandon(buildFocusRequest()) : focusManager.abandon())) {
            focusState = FocusState.NONE;
        }
    }

    /** The id of the playing notification. */
    int getPrimaryId() {
        return R.id.audio_notification;
    }

    /** The id of a second notification, next to the playing one. */
    int getSecondaryId() {
        return getPrimaryId() + 1;
    }

    void updateNotification(String text) {
        notificationText = text;
        // Shown again only while a track is playing or paused; otherwise the text is just stored
        // for the next showNotification.
        if (isPlaying() || isPaused()) {
            showNotification();
        }
    }

    /** Shows the playing notification, which keeps the service in the foreground. */
    void showNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // Calling startForeground with the same id replaces the earlier notification.
        startForeground(getPrimaryId(), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.Audio377378_activity_title))
                .setContentText(notificationText)
                .setOngoing(isPlaying())
                .build());
    }

    private void broadcastNowPlayingText() {
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(text);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** Hooks for services that play otherwise. */
    protected void onTrackChanged(String trackName, long duration) {
    }

    /**
     * Called once the data source is set, before the track-changed broadcast.
     */
    protected void onTrackSelected(String uri) {
    }

    /**
     * Called each time setState starts the player.
     */
    protected void onAudioStarted() {
    }

    protected void onAudioPaused() {
    }

    /**
     * Called only if the player was prepared when stopped.
     */
    protected void onAudioStopped() {
    }

    /**
     * Called on every stop, after the player is reset.
     */
    protected void onAudioReset() {
    }
}
