/*
 * Shows a list of audio tracks with transport controls. Playback is left to a bound AudioService
 * and download bookkeeping to a bound AudioCacheService. The playlist is built in onCreate from
 * four parallel string arrays or, when expandable, loaded or expanded by the playlist manager
 * service, which returns it through a static slot and a local broadcast. onStart binds both
 * services and registers four broadcast receivers; onStop saves, unbinds and unregisters them. The
 * player area follows the service only while it holds the same playlist as this screen, and
 * shuffle and repeat modes persist in shared preferences.
 */
package com.mivorio.dev702461.app843920;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio377378 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The list and its layout manager; the layout manager is used to scroll to a saved row and to
     * report the first fully visible row when saving.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView, currentTimeView, totalTimeView;
    /**
     * Refresh menu item, set in onCreateOptionsMenu when a refresh action is wanted and null
     * otherwise; updateRefreshVisibility and hideRefresh swap its action view between the progress
     * layout and none.
     */
    private MenuItem mRefreshItem;
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * This screen's playlist, null until onCreate builds it or a manager broadcast delivers it.
     * When the bound service already holds the same playlist, this field is replaced by the
     * service's instance, so both sides then change one object.
     */
    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the playlist and the service exist; onServiceConnected
     * and refreshAdapter consume and clear it, and onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainedOnConfigChange;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can show it later; saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved across rotation.
     */
    private boolean needRefreshAction;
    /**
     * Request in progress for setting a track as a sound. The code is 1 for ringtone, 2 for
     * notification and 3 for alarm, the index is the playlist row, and -1 in both means none. Both
     * survive the permission dialogs and the system settings screen so the request can resume
     * afterwards.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last service reference handed over by the connection; it is cleared only in onDestroy, so a
     * non-null value does not by itself mean the service is still bound.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop; a
     * non-null field means it is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved in
     * instance state and compared with the no-track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Read from PodcastPreferences in onStart; the play intents built in this class pass 0 as
     * their player type extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * String resource id of the app name, resolved in onCreate while still -1 and used for the
     * fallback share text.
     */
    int appNameRes = -1;
    /**
     * Vertical scroll offset of the track-info dialog, saved and restored so a long description
     * keeps its place after rotation.
     */
    int trackInfoScrollY;

    private int toolbarColor;
    /**
     * These starting values stay in use only when applyThemeColors finds no toolbar theme;
     * otherwise they are replaced before any control is tinted.
     */
    private int activeIconColor = -536870913, inactiveIconColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds when either is set and clears both; onStart skips binding while
     * either is set, and playTrack binds only while serviceBound is false.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * True while the track-info dialog is open; saved across rotation and cleared by its OK button
     * or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Running metadata fetch, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Stream address compared by isNewBadHtml; when a stream's uri equals it, the info dialog
     * skips the fetch and shows empty metadata. Declared volatile so a write made on another
     * thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * Item whose details are being fetched for dialog 3; saved as a parcelable so a fetch under
     * way at rotation marks track info as pending in onCreate.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Values shown by the track-info dialog, filled by showTrackInfo and saved in instance state
     * so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Visibility that the next blink tick applies to the current-time view; it flips on every
     * tick.
     */
    private boolean progressVisible = false;
    /**
     * Cache service reference from its connection, null until connected; while it is null the
     * context-menu actions start the service with intents instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Latest cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Row to play as soon as the playlist and service are ready, read from the launching intent's
     * "AutoPlayTrack" extra; -1 means none.
     */
    private int pendingAutoPlayTrack = -1;
    private CacheServiceHandle audioCacheServiceHandle;
    /**
     * Created on the thread that builds the activity, so runnables posted by task callbacks run on
     * that thread's looper, where dialogs and views may be touched.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the null checks below allow for that
            // reference holding nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times and title from the service before the playlist
            // hand-over below.
            updateUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    startProgressBlink();
                }
            }
            // Three cases follow. A service with no playlist, or an empty one, takes this screen's
            // playlist with auto-play off. A service already holding the same playlist keeps
            // playing, and this screen adopts its instance and gives it to the adapter. A service
            // holding a different playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                boolean isCurrent = false;
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    isCurrent = playlist.isSamePlaylist(p);
                    if (isCurrent) {
                        playlist = p;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // A row from the launching intent wins over autoPlayPending, and both are cleared
                // so a later reconnect does not play again. This only runs when the playlist
                // already exists; otherwise refreshAdapter does the same once the playlist
                // arrives.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators show the stored modes, which are what this screen persists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, so later calls
            // still reach that object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same reference lookup as the playback connection; from here on the cache service's
            // file name and map are read directly.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // switch the cache service over to the shared cache file
            AudioCacheService cache = audioCacheService;
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // Switches the cache service to the shared file. If a map is loaded with another
                // file open, that file is saved and closed and the switch passes false; with a map
                // but no file name the switch passes true; without a map it passes false. Nothing
                // happens when the shared file is already current.
                if (cache.cacheMap != null) {
                    if (!cacheFilename.equals(cache.currentFilename)) {
                        if (cache.currentFilename == null || cache.currentFilename.length() <= 0) {
                            cache.setCurrentFile(cacheFilename, true);
                        } else {
                            cache.saveCache(cache.currentFilename);
                            cache.closeCache(cache.currentFilename);
                            cache.setCurrentFile(cacheFilename, false);
                        }
                    }
                } else {
                    cache.setCurrentFile(cacheFilename, false);
                }
            }

            // merge this activity's own cache file into the shared one
            cache = audioCacheService;
            String mergeFilename = "Audio377378_cache.dat";
            // Hands this screen's own cache file to AudioCacheLoader with the merge-and-delete
            // flag, unless isNotFound reports it missing or it is already the current file, so its
            // entries end up in the shared file.
            if (mergeFilename.length() > 0 && !AudioCacheService.isNotFound(cache, mergeFilename)
                    && !mergeFilename.equals(cache.currentFilename)) {
                Intent mergeIntent = new Intent(cache, AudioCacheLoader.class);
                mergeIntent.putExtra("com.mivorio.dev702461.app843920.extra.FILENAME", mergeFilename);
                mergeIntent.putExtra("com.mivorio.dev702461.app843920.extra.MERGE_AND_DELETE", true);
                cache.startService(mergeIntent);
            }

            // Reconciles this playlist's cache entries with the files on storage and the player's
            // state once the cache service is available; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio377378.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheServiceHandle = null;
        }
    };

    // blinks the current time while playback is paused
    private ProgressTicker progressTicker = new ProgressTicker(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time view between visible and invisible; hideProgress
            // removes pending runs and leaves the view visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself one second later only while the service is playing, so the poll ends
            // by itself on pause or stop and updateUi starts it again. A position of -1 is shown
            // as "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title followed by album, artist and year in
     * parentheses, skipping empty parts, then the uri for remote items. For example title "T",
     * album "A", artist "B" and no year give "T (A, B)", and a remote item adds a space and its
     * uri. An item without a title yields its uri alone; a null item, or one without title and
     * uri, yields an empty string, which is then passed through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                result = text;
            } else {
                text = item.uri;
                if ((text != null) && (text.length() > 0)) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Entry point once system settings may be written. It records the request, then asks for the
     * external-storage write permission if it is missing, using the code as the request code so
     * onRequestPermissionsResult knows which sound to set. When the system wants a rationale, a
     * confirm dialog comes first and OK asks; Cancel, back or any other button drop the request.
     * With the permission already held, setAsAudio runs at once and the request is cleared.
     */
    private void handlePermissionAndSet(int code, int trackIndex) {
        pendingPermissionCode = code;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio377378.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // permission has not been granted yet, so request it
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // permission has been granted, so continue on
            switch (code) {
                // Codes map 1 to ringtone, 2 to notification and 3 to alarm; any other code sets
                // nothing but still clears the pending request below.
                case 1:
                    setAsAudio(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsAudio(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsAudio(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist from its JSON file, passing the
     * maximum age in milliseconds through. onCreate chooses 0 when track info is pending and
     * 86400000, one day, otherwise. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev702461.app843920.Audio377378.PlaylistManager.action.LOAD", null,
                this, Audio377378_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev702461.app843920.PlaylistManager.extra.FILENAME", "Audio377378_playlist.json");
        loadIntent.putExtra("com.mivorio.dev702461.app843920.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Completes a track-info fetch. Both task fields are cleared at once, and the dialog work is
     * posted to the UI handler so this may be called from a task callback. The posted code removes
     * progress dialog 3, fills the info fields, resets artist, album and year to empty, and shows
     * dialog 2.
     */
    void showTrackInfo(AudioItem contextItem, StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        final StreamMetadata info = metadata;
        final AudioItem item = contextItem;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");
                    String shoutcast = "";
                    // Metadata counts only when it is not the shared empty() instance, compared by
                    // reference. A song title is appended after a blank line: item "Radio" with
                    // song "S" gives "Radio", two line separators, then "S". The status block
                    // lists online state, current and unique listeners, peak, maximum and bitrate,
                    // one per line.
                    if (info != null && info != StreamMetadata.empty()) {
                        String title = info.getSongTitle();
                        if (title.length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        shoutcast = getString((info.streamStatus != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sequential, and any other order, resets the plain shuffle drawable and uses the inactive
     * tint; shuffle keeps the current drawable and uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder order) {
        int color;
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (order) {
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a playback order to this screen's playlist, reshuffling it for shuffle, and then to
     * the service's playlist. It persists the order under PLAYLIST_MODE and shows the message if
     * it is non-empty. commit writes synchronously, so the next getShuffleMode sees the new value.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder order, String message) {
        Playlist pl = playlist;
        if (pl != null) {
            pl.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                pl.shuffle();
            }
        }
        pl = (audioService != null) ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.playbackOrder = order;
            boolean success = false;
            // For shuffle the service copies this screen's shuffle order so both play the same
            // sequence. The copy is taken when the service has no items or as many items as the
            // order, for example 5 and 5; 5 against 6 makes the service reshuffle on its own
            // instead.
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                Playlist p = playlist;
                if (p != null && p != null && p.shuffleOrder != null) {
                    if (pl.items != null && pl.items.size() > 0 && p.shuffleOrder.size() != pl.items.size()) {
                    } else {
                        pl.shuffleOrder = new ArrayList<Integer>(p.shuffleOrder);
                        success = true;
                    }
                }
                if (!success) pl.shuffle();
            }
        }

        updateShuffleIndicator(order);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", order.name());
                e.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Off uses the repeat icon with the inactive tint; one-track uses the repeat-one icon and
     * all-tracks the repeat icon, both with the active tint set at the end.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        int color;
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and to this screen's playlist, redraws the indicator
     * and persists the mode under REPEAT_MODE with a synchronous commit; a non-empty message is
     * shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener receives both OK and Cancel, so callers switch on the button; the cancel
     * listener covers back and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only while the service plays this screen's playlist; otherwise play
     * shows, even when another playlist is playing. Buttons are looked up lazily when they have
     * not been found yet.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean togglePlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (togglePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (togglePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when the app may not write system settings. It records the request and, on OK, opens
     * the system screen for this package with request code 50, which onActivityResult checks
     * before resuming through handlePermissionAndSet. Cancel, back or any other button drop the
     * request.
     */
    private void requestWriteSettingsPermission(int code, int trackIndex) {
        pendingPermissionCode = code;
        pendingTrackIndex = trackIndex;

        // You do not have permission to write settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent openSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                openSettingsIntent.setData(Uri.parse("package:com.mivorio.dev702461.app843920"));
                                startActivityForResult(openSettingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its playback position. When the
     * service already holds a playlist whose fields differ from this screen's, and it is the same
     * playlist as pl, the row the service plays is located in pl; if it is a different playlist,
     * the method returns and the service keeps its own. Otherwise pl takes the service's player
     * state and becomes its playlist. A service with no playlist gets pl directly, and the error
     * count is reset in both cases.
     */
    private void syncServicePlaylist(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                boolean playlistsEqual = true;
                Playlist.checkConsistency();
                Playlist current = playlist;

                // The same instance counts as equal; otherwise ten fields are compared, and a null
                // current playlist counts as different.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        playlistsEqual = ObjectUtils.equal(servicePlaylist.name, current.name) &&
                                ObjectUtils.equal(servicePlaylist.id, current.id) &&
                                ObjectUtils.equal(servicePlaylist.source, current.source) &&
                                ObjectUtils.equal(servicePlaylist.folder, current.folder) &&
                                ObjectUtils.equal(servicePlaylist.playbackOrder, current.playbackOrder) &&
                                ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp) &&
                                ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) &&
                                ObjectUtils.equal(servicePlaylist.currentIndex, current.currentIndex) &&
                                ObjectUtils.equal(servicePlaylist.items, current.items) &&
                                ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                    } else {
                        playlistsEqual = false;
                    }
                }

                if (!playlistsEqual) {
                    if (!servicePlaylist.isSamePlaylist(pl)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is reused when it still points at the item being
                    // played. Otherwise that item is searched in pl, first with equals and then by
                    // uri ignoring case, so a service playing "Song.mp3" can find row 2 of [a, b,
                    // song.MP3]. No playing item or no match leaves -1, and an invalid index
                    // leaves pl's current index unchanged.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem currItem = audioService.getCurrentItem();
                        if (currItem != null) {
                            // find the playing item in the new playlist
                            index = -1;
                            if (pl.items != null) {
                                for (int i = 0, n = pl.items.size(); i < n; ++i) {
                                    if (currItem.equals(pl.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String currentUri = currItem.uri;
                                if ((pl.items != null) && !(currentUri == null)) {
                                    for (int i = 0, n = pl.items.size(); i < n; ++i) {
                                        if (currentUri.equalsIgnoreCase(pl.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                pl.playerState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.errorCount = 0;
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the text on screen instead of queuing
     * another toast.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the icon colors and tints the controls. A color of -1 means take the primary text
     * color of the toolbar theme; any other value is used as given. The inactive color is computed
     * from the active one through the toolbar theme, or equals it when there is no theme. Play,
     * pause, previous, next, the title and both times get the active color; shuffle and repeat get
     * the inactive one until their own update methods run.
     */
    private void applyThemeColors(int color) {

        // set colors for icons
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.createThemedContext(this, themeId);
                color = ThemeUtils.getPrimaryTextColor(themedContext);
                activeIconColor = color;
            }
        } else {
            activeIconColor = color;
        }
        inactiveIconColor = activeIconColor;

        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.createThemedContext(this, themeId);
            inactiveIconColor = ThemeUtils.getInactiveColor(themedContext, activeIconColor);
        }

        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * Sets a playlist row as ringtone, notification or alarm by starting SetRingtoneService with
     * the item, the playlist folder and the type. It refuses with a toast when external storage is
     * not mounted, there is no playlist, the row is invalid, the item is a stream, or a ringtone
     * is asked for on a device without phone service.
     */
    private void setAsAudio(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist p = playlist;
            if (p != null) {
                AudioItem item = null;
                if (p.isValidIndex(index)) {
                    item = p.get(index);
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev702461.app843920.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev702461.app843920.SetRingtoneService.AUDIO_FOLDER", p.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev702461.app843920.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Plays a row. It sets the playlist's current index, hands the playlist to the service with
     * auto-play off, and starts the play action with the track index. The item is read through the
     * adapter's playlist, so nothing plays before the adapter exists, and nothing happens while
     * audioService is null. When not bound it binds, so the connection callback refreshes the UI;
     * otherwise updateUi runs at once.
     */
    private void playTrack(int position) {
        Playlist pl = playlist;
        if (pl != null) {
            pl.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null && playlistAdapter.playlist != null)
                ? playlistAdapter.playlist.get(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev702461.app843920.extra.TRACK_INDEX", position);
                startService(playIntent);
                trackTitleView = null; // so we'll set from current audioService
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateUi();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Lower-cases the literal and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * statusText is updated even when the view is missing, so it can be saved and compared later;
     * the view is looked up again after onStop clears it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the manager service. A
     * descriptor with this screen's name, automatic source, stored modes and the class name as id
     * goes into the manager's static slot first. The expand action then names the arrays and the
     * JSON file and asks for a save afterwards. The refresh spinner shows until the
     * PLAYLIST_EXPANDED broadcast, or an expansion ERROR, hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev702461.app843920.Audio377378.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio377378_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio377378/playlist_843920_702461_377378";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio377378_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev702461.app843920.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio377378_track_files);
        expandIntent.putExtra("com.mivorio.dev702461.app843920.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio377378_track_titles);
        expandIntent.putExtra("com.mivorio.dev702461.app843920.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio377378_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev702461.app843920.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio377378_track_types);
        expandIntent.putExtra("com.mivorio.dev702461.app843920.PlaylistManager.extra.FILENAME", "Audio377378_playlist.json");
        expandIntent.putExtra("com.mivorio.dev702461.app843920.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshVisibility();
    }

    /**
     * Binds the playlist to the list, restores the saved scroll row and then handles pending
     * auto-play. Auto-play fires only when the service is stopped, or paused on another playlist,
     * because && binds tighter than ||. A service that is playing anything, or paused on this
     * playlist, is left alone. Pending values are cleared once the playlist and service exist,
     * whether or not a track started.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Reads the row savePlaylistState stored under listIndex, 0 when nothing was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE in a file opened by name, separate from this activity's
     * own preferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev702461.app843920.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws if a stored name is not a RepeatMode.
     * The playlist, the service and finally OFF are consulted only when no preferences object
     * comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme for PLAYLIST_MODE, with SEQUENTIAL as both default and final fallback.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.PlaybackOrder order;
        if (prefs != null) {
            order = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaybackOrder.SEQUENTIAL.name()));
        } else {
            order = null;
        }
        if (order == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            }
            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }
            order = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, for refreshAdapter,
     * plus the player state name and current index, in this activity's private preferences. Runs
     * from onPause and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate for most of the player UI: true only when both exist and the service holds the same
     * playlist as this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs a grant from the user; below that it is taken as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only a telephony manager reporting no phone type counts as no phone; a missing manager
     * counts as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts the progress layout in place of the refresh item. Before the menu exists the flag is
     * set instead, and onCreateOptionsMenu calls back here.
     */
    private void updateRefreshVisibility() {
        boolean pending;
        if (mRefreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(mRefreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // no refresh item yet, so remember to do it once the menu is created
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Restores the plain refresh item and drops any deferred spinner request.
     */
    private void hideRefresh() {
        if (mRefreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(mRefreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the player area. The seek bar is looked up on each call because onStop clears it,
     * and nothing happens without one. While the service plays this screen's playlist the bar is
     * enabled; once prepared, its maximum becomes the duration, times and title are filled, and
     * the poll starts when playing. Otherwise the area shows the idle state: disabled bar, zero
     * times, the no-track title, no blink and redrawn rows.
     */
    private void updateUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // title was set, or the title reads no_track.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; only drags by the user seek, and only while
                // this screen's playlist is still the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideProgress();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist goes through the manager's static slot before the save action starts, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev702461.app843920.Audio377378.PlaylistManager.action.SAVE", null,
                this, Audio377378_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev702461.app843920.PlaylistManager.extra.FILENAME", "Audio377378_playlist.json");
        Audio377378_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The running flag keeps repeated Paused events from posting the blink task twice.
     */
    private void startProgressBlink() {
        if (progressTicker != null) {
            ProgressTicker ticker = progressTicker;
            if (!ticker.running) {
                ticker.handler.postDelayed(ticker.task, ticker.interval);
                ticker.running = true;
            }
        }
    }

    /**
     * Does nothing when the time view has not been found, leaving the running flag as it was.
     */
    private void hideProgress() {
        if (progressTicker != null && currentTimeView != null) {
            ProgressTicker ticker = progressTicker;
            ticker.handler.removeCallbacks(ticker.task);
            ticker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. Track info is offered only for an existing item, and the
     * ringtone entry also needs phone service. An invalid row gets no entries.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        Playlist pl = this.playlist;
        if (pl != null && pl.isValidIndex(position)) {
            AudioItem item = pl.get(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio377378_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. With the grant now present and a
     * request pending, it resumes through the storage check; without the grant the request is
     * dropped. All codes, 50 included, are then passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != -1) {
            switch (requestCode) {
                case 50:
                    if (canWriteSettings()) {
                        if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
                            handlePermissionAndSet(pendingPermissionCode, pendingTrackIndex);
                        }
                    } else {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands the playlist to the service and starts it at the
     * current row; pause and stop only send their actions. Previous and next drive the service
     * when it plays this playlist; otherwise they only move this screen's current index and redraw
     * the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Without a playlist or a current track, play asks for track 0.
                    playIntent.putExtra("com.mivorio.dev702461.app843920.extra.TRACK_INDEX",
                            playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
                    playIntent.putExtra("com.mivorio.dev702461.app843920.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the stored mode rather than the playlist's, so the indicator and
                // the preference stay in step.
                Playlist.PlaybackOrder newMode = (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) ?
                        Playlist.PlaybackOrder.SHUFFLE : Playlist.PlaybackOrder.SEQUENTIAL;
                String toast = (newMode == Playlist.PlaybackOrder.SEQUENTIAL) ?
                        getString(R.string.audio_shuffle_is_off) : getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(newMode, toast);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Each press moves one step along off, one track, all tracks and back to off.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the playlist row set by the context menu, and the group id picks the action.
     * A known group whose checks fail breaks out and still returns true, so the item counts as
     * consumed; unknown groups and an id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // check for known item
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // Here and for groups 2 and 3, without the settings grant the user is sent
                        // to the system settings screen first, and the request resumes afterwards.
                        if (canWriteSettings()) {
                            handlePermissionAndSet(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handlePermissionAndSet(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handlePermissionAndSet(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                        return true;
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.get(id);
                            if (audioItem != null) {
                                String textToShare = buildNowPlayingText(audioItem);
                                // An empty result falls back to the listening_to text with the app
                                // name.
                                if (textToShare.length() == 0) {
                                    textToShare = getString(R.string.listening_to, ThemeResolver.getAppName(this,
                                            appNameRes));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(id);
                        if (audioItem != null) {
                            // A bound cache service deletes directly; otherwise the delete action
                            // starts the service with the uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent cacheDeleteIntent = new Intent("com.mivorio.dev702461.app843920.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheDeleteIntent.putExtra("com.mivorio.dev702461.app843920.extra.FROM_URI", audioItem.uri);
                                startService(cacheDeleteIntent);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.get(id);
                        if (audioItem != null) {
                            AudioCacheService cache = audioCacheService;
                            String uri = audioItem.uri;
                            if ((cache.cacheMap != null) && (uri != null) && (uri.length() > 0)) {
                                CacheItem.CacheState cacheStatus = cache.cacheMap.getState(uri);
                                // Cancels only an item that is queued or downloading, sending its
                                // uri, the current time and the cache's current file name to
                                // FileDownloader.
                                if ((cacheStatus == CacheItem.CacheState.QUEUED) ||
                                        (cacheStatus == CacheItem.CacheState.DOWNLOADING)) {
                                    Intent cancelIntent = new Intent("com.mivorio.dev702461.app843920.FileDownloader.action.CANCEL",
                                            null, cache.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.mivorio.dev702461.app843920.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.mivorio.dev702461.app843920.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.mivorio.dev702461.app843920.extra.AUDIO_CACHE_FILENAME",
                                            cache.currentFilename);
                                    cache.startService(cancelIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(id);
                        if (audioItem != null) {
                            // Only cacheable items that are not streams can be downloaded; a bound
                            // service queues directly, otherwise the download action starts the
                            // service with auto-play off.
                            if (audioItem.isCacheable() && !audioItem.type.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri);
                                    return true;
                                } else {
                                    Intent cacheDownloadIntent = new Intent("com.mivorio.dev702461.app843920.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheDownloadIntent.putExtra("com.mivorio.dev702461.app843920.extra.FROM_URI", audioItem.uri);
                                    cacheDownloadIntent.putExtra("com.mivorio.dev702461.app843920.extra.AUTOPLAY", false);
                                    startService(cacheDownloadIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(id);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isStream()) {
                                // Download then play. A play intent for AudioService carries the
                                // row, playlist id, manager action prefix, title and a pending
                                // intent that reloads this playlist file. It is wrapped in a
                                // PendingIntent with a fresh request code, so it does not match an
                                // existing one. That PendingIntent goes with the download, either
                                // straight to a bound cache service or through the download action
                                // with auto-play on.
                                int notificationId = IdGenerator.nextId();
                                Playlist playlistSnapshot = playlist;
                                String itemName = audioItem.title;
                                Intent serviceIntent = new Intent("com.mivorio.dev702461.app843920.audio.action.PLAY", null,
                                        this, AudioService.class);
                                serviceIntent.putExtra("com.mivorio.dev702461.app843920.extra.TRACK_INDEX", id);
                                serviceIntent.putExtra("com.mivorio.dev702461.app843920.extra.PLAYER_TYPE", 0);
                                if (playlistSnapshot != null) {
                                    serviceIntent.putExtra("com.mivorio.dev702461.app843920.extra.PLAYLIST_ID",
                                            playlistSnapshot.id);
                                }
                                serviceIntent.putExtra("com.mivorio.dev702461.app843920.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio377378_PlaylistManager.getActionPrefix());
                                if (itemName != null && !itemName.isEmpty()) {
                                    serviceIntent.putExtra("com.mivorio.dev702461.app843920.extra.TITLE", itemName);
                                }
                                Intent loadIntent = Audio377378_PlaylistManager.createLoadIntent(
                                        this, "Audio377378_playlist.json");
                                serviceIntent.putExtra("com.mivorio.dev702461.app843920.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, notificationId, serviceIntent, 0);
                                if (autoplayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        // need to start service that will call downloadFile
                                        Intent cacheIntent = new Intent("com.mivorio.dev702461.app843920.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev702461.app843920.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev702461.app843920.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev702461.app843920.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(cacheIntent);
                                    }
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                    }
                    break;
                // Both groups play the row directly.
                case 14:
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    if (audioService != null) {
                        // Pause, and stop below, act only when the service plays this playlist and
                        // the row is its current one; otherwise the switch breaks.
                        boolean isCurrent = false;
                        if (playlist != null) {
                            isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                            isCurrent = isCurrent && playlist.isCurrentIndex(id);
                        }
                        if (isCurrent) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        boolean isCurrent = false;
                        if (playlist != null) {
                            isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                            isCurrent = isCurrent && playlist.isCurrentIndex(id);
                        }
                        if (isCurrent) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                case 18:
                    if (audioService != null) {
                        // Restart: the current row seeks to 0 and clears its download progress
                        // when a cache service is bound. Any other row only clears its download
                        // progress, which needs a bound cache service. In both cases the rows are
                        // redrawn.
                        boolean isCurrent = false;
                        if (playlist != null) {
                            isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                            isCurrent = isCurrent && playlist.isCurrentIndex(id);
                            if (isCurrent) {
                                audioService.errorCount = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setDownloadProgress(playlist.getItemUri(id), 0);
                                }
                            } else if (audioCacheService != null) {
                                audioCacheService.setDownloadProgress(playlist.getItemUri(id), 0);
                                isCurrent = true;
                            }
                            if (isCurrent) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.get(id);
                        if (trackItem != null) {
                            boolean isShoutcast = trackItem.type.isStream();
                            // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                            // this field.
                            gettingTrackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen and its playlist. The controls stub is inflated before the buttons are
     * looked up, saved track-info state is restored, and the intent may name a row to auto-play.
     * If the manager is idle, an expandable playlist is loaded from its file and any other
     * playlist is built at once from the resource arrays. If the manager is busy, its broadcast
     * delivers the playlist later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get localBroadcastManager
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio377378_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // improve performance by enforcing that the client layout always has the same size
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = ThemeResolver.getAppNameResId(this);
        }

        // Track info is pending when the info dialog was open or a fetch was under way; in that
        // case the load below passes 0 as its maximum age.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = (showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"));
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            if ((gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Audio377378_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(trackInfoPending ? 0L : 86400000L);
            } else {

                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio377378/playlist_843920_702461_377378";
                builder.state = Playlist.Builder.State.LOADING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio377378_track_files);
                String[] titles = resources.getStringArray(R.array.Audio377378_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio377378_track_descriptions);
                String[] audioTypes = resources.getStringArray(R.array.Audio377378_track_types);

                builder.items = null;
                builder.state = Playlist.Builder.State.LOADING;
                buildItems:
                {
                    // The four arrays must be non-null and of equal length; otherwise items stays
                    // null, yet the playlist is still stamped and marked loaded. Each type string
                    // goes through valueOf, which throws on an unknown name.
                    if ((files != null) && (titles != null) && (descriptions != null) && (audioTypes != null) &&
                            (files.length == titles.length) && (files.length == descriptions.length) &&
                            (files.length == audioTypes.length)) {
                        builder.items = new ArrayList<AudioItem>(files.length);
                        for (int i = 0, n = files.length; i < n; ++i) {
                            if (builder.state == Playlist.Builder.State.CANCELLED) {
                                break buildItems;
                            }
                            String file = files[i];
                            AudioItem.Type audioType = AudioItem.Type.valueOf(audioTypes[i]);
                            AudioItem.Builder audioItemBuilder = new AudioItem.Builder();

                            audioItemBuilder.uri = file;
                            audioItemBuilder.title = titles[i];
                            audioItemBuilder.description = descriptions[i];
                            audioItemBuilder.type = audioType;

                            AudioItem item = audioItemBuilder.build();
                            builder.items.add(item);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.LOADED;
                }
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // After a rotation the restored flags are kept; on a fresh start they are recomputed.
            // A running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio377378_PlaylistManager.isExpanding(this)) {
                updateRefreshVisibility();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme colors are applied after the controls stub has been inflated, so the lookups find
        // the views.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info. Its view is kept in trackInfoView for onPrepareDialog to fill,
     * and OK or cancel clear showingTrackInfo so it is not restored after rotation. Dialog 3 is an
     * indeterminate progress dialog; cancelling it cancels the fetch and removes the dialog, so
     * the next one is built fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                Dialog dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch is running; removeDialog discards the cached
                        // dialog instance.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the action bar or removed. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem infoItem = menu.findItem(R.id.share);
            if (infoItem != null) {
                infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (infoItem != null) {
                    infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    infoItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            mRefreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshVisibility();
            }
        } else {
            mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the ad into the content ad layout again after the base class handles the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track-info fetch and drops the item and service references; the services
     * themselves are unbound earlier, in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh stores the scroll row before re-expanding. Share prefers the service's now-playing
     * text whenever the service is prepared, even for another playlist; otherwise it uses this
     * playlist's current row, and with neither it falls back to the app name. The shuffle entries
     * leave processed false, so the base class also receives them and decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.share: {
                String textToShare = "";
                if (audioService != null && audioService.isPrepared()) {
                    String current = audioService.getNowPlayingText();
                    if (current != null && current.length() > 0 &&
                            !current.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, current);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        textToShare = buildNowPlayingText(playlist.getCurrent());
                    }
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, ThemeResolver.getAppName(this, appNameRes));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                processed = true;
                break;
            }

            case R.id.goto_current_track:
                // This entry shows the no-current-track toast in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
            }
            break;
        }

        if (!processed) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The scroll row and player state are stored here so they outlive the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedOnConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Starts the fetch for dialog 3. Streams use ShoutcastInfoTask unless their uri
            // matches lastBadHtml, in which case empty metadata is shown at once. Assets use
            // MetadataTask on a descriptor opened from the app's assets, and other items use
            // UrlMetadataTask. The task is kept in trackInfoTask so cancelling or destroying can
            // stop it, and a missing item posts MissingItemCallback.
            case 3: {
                AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isStream()) {
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            ShoutcastTaskCallback callback = new ShoutcastTaskCallback(this, item);
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                        break;
                    }

                    gettingTrackInfoItem = item;
                    MetadataCallback callback = new MetadataCallback(this, item);
                    if (item.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        try {
                            String uri = item.uri;
                            // Asset paths are relative to the playlist folder, for example folder
                            // "music" and uri "a.mp3" open "music/a.mp3". An empty folder leaves
                            // the uri as it is. While the playlist is still loading, for example
                            // after a rotation, the folder is the one this screen builds it with.
                            String folder = (playlist != null) ? playlist.folder
                                    : "Audio377378/playlist_843920_702461_377378";
                            if ((folder != null) && !("".equals(folder))) {
                                uri = folder + "/" + uri;
                            }
                            // openFd throws an IOException for a missing asset or one stored
                            // compressed, which the catch below handles.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            metadataTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new MetadataFailureCallback(this, item));
                            }
                        }
                    } else {
                        UrlMetadataTask urlTask = new UrlMetadataTask(callback);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new MissingItemCallback(this));
                    }
                }
            }
            break;

            // Fills dialog 2 from the info fields. The title falls back to track_has_no_title.
            // Artist, album, year, stream status and description each show heading, divider and
            // text only when non-empty, and hide all three otherwise.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    TextView contentText;
                    View heading, sep;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    sep = trackInfoView.findViewById(R.id.artist_line);
                    contentText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (sep != null) sep.setVisibility(View.VISIBLE);
                        if (contentText != null) {
                            contentText.setText(trackInfoArtist);
                            contentText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (sep != null) sep.setVisibility(View.GONE);
                        if (contentText != null) {
                            contentText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    sep = trackInfoView.findViewById(R.id.album_line);
                    contentText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (sep != null) sep.setVisibility(View.VISIBLE);
                        if (contentText != null) {
                            contentText.setText(trackInfoAlbum);
                            contentText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (sep != null) sep.setVisibility(View.GONE);
                        if (contentText != null) {
                            contentText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    sep = trackInfoView.findViewById(R.id.year_line);
                    contentText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (sep != null) sep.setVisibility(View.VISIBLE);
                        if (contentText != null) {
                            contentText.setText(trackInfoYear);
                            contentText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (sep != null) sep.setVisibility(View.GONE);
                        if (contentText != null) {
                            contentText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sep = trackInfoView.findViewById(R.id.shoutcast_line);
                    contentText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (sep != null) sep.setVisibility(View.VISIBLE);
                        if (contentText != null) {
                            contentText.setText(trackInfoShoutcast);
                            contentText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (sep != null) sep.setVisibility(View.GONE);
                        if (contentText != null) {
                            contentText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    sep = trackInfoView.findViewById(R.id.description_line);
                    contentText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (sep != null) sep.setVisibility(View.VISIBLE);
                        if (contentText != null) {
                            contentText.setText(trackInfoDescription);
                            contentText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // restore the saved scroll position once laid out
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (sep != null) sep.setVisibility(View.GONE);
                        if (contentText != null) {
                            contentText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Checks the matching shuffle and repeat radio entries from the stored modes each time the
     * menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaybackOrder order = getShuffleMode();
                int id = (order == Playlist.PlaybackOrder.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from handlePermissionAndSet and map to ringtone, notification and
     * alarm; a denial sets nothing. Every outcome, including codes handed to the base class,
     * clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed here. An EXPANDED status re-expands from resources,
     * SAVED reloads the file with a one-day maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistLoadStatus status = Audio377378_PlaylistManager.getStatus(this);

            if (status == PlaylistLoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistLoadStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedOnConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are read back in onCreate under the same names. The dialog's scroll
     * offset is captured only while it is showing; otherwise the key is absent and onCreate reads
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with the START action unless a bind is done or under way, binds the cache
     * service, and registers each receiver that is not registered yet. It then redraws the player
     * area from whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev702461.app843920.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev702461.app843920.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound becomes true only in the connection callback.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The receivers are registered with LocalBroadcastManager, so only broadcasts sent
            // inside this process reach them.
            IntentFilter activityFilter = new IntentFilter("com.mivorio.dev702461.app843920.broadcast.STATE_CHANGED");
            activityFilter.addAction("com.mivorio.dev702461.app843920.broadcast.NOW_PLAYING_TEXT_CHANGED");
            activityFilter.addAction("com.mivorio.dev702461.app843920.broadcast.POSITION_CHANGED");
            activityFilter.addAction("com.mivorio.dev702461.app843920.broadcast.TRACK_CHANGED");
            activityFilter.addAction("com.mivorio.dev702461.app843920.broadcast.ERROR");
            activityFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio377378.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                mLocalBroadcastManager.registerReceiver(audioServiceReceiver, activityFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter activityFilter = new IntentFilter("com.mivorio.dev702461.app843920.SetRingtoneService.RINGTONE_SET");
            activityFilter.addAction("com.mivorio.dev702461.app843920.SetRingtoneService.ERROR");
            activityFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio377378.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                mLocalBroadcastManager.registerReceiver(setRingtoneReceiver, activityFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter activityFilter = new IntentFilter(
                    "com.mivorio.dev702461.app843920.Audio377378.PlaylistManager.broadcast.PLAYLIST_LOADED");
            activityFilter.addAction("com.mivorio.dev702461.app843920.Audio377378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            activityFilter.addAction("com.mivorio.dev702461.app843920.Audio377378.PlaylistManager.broadcast.PLAYLIST_SAVED");
            activityFilter.addAction("com.mivorio.dev702461.app843920.Audio377378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            activityFilter.addAction("com.mivorio.dev702461.app843920.Audio377378.PlaylistManager.broadcast.ERROR");
            activityFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio377378.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                mLocalBroadcastManager.registerReceiver(playlistManagerReceiver, activityFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter activityFilter = new IntentFilter("com.mivorio.dev702461.app843920.AudioCache.broadcast.STATUS_CHANGE");
            activityFilter.addAction("com.mivorio.dev702461.app843920.AudioCache.broadcast.DOWNLOADED");
            activityFilter.addAction("com.mivorio.dev702461.app843920.AudioCache.broadcast.DELETED");
            activityFilter.addAction("com.mivorio.dev702461.app843920.AudioCache.broadcast.LOADED");
            activityFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new Audio377378.AudioCacheServiceReceiver();
            mLocalBroadcastManager.registerReceiver(audioCacheServiceReceiver, activityFilter);
        }
        updateUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers. The cached title and seek
     * bar views are cleared so the next updateUi finds them again, and the refresh spinner is
     * hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        boolean needPlaylistSave = false;

        if (playlistExpandable) {
            if (!Audio377378_PlaylistManager.isSavingOrExpanding(this)) {
                needPlaylistSave = true;
            }
        }

        if (needPlaylistSave) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for its connection is released too, so the next start binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefresh();
    }

    /**
     * A swatch of -1 leaves the control bar background alone. The icons are recolored with the
     * toolbarColor parameter, which shadows the field of the same name.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles this playlist's cache entries with storage and the player on a background thread.
     * For each item with an entry, a cached flag whose file is missing, unnamed or on unavailable
     * storage is cleared, and a downloaded state gets the flag back when its file exists or
     * returns to NONE when it does not. With a playback service bound, queued items are queued
     * again when the network is allowed. Stale PLAYING or STREAMING states on other rows become
     * STOPPED, and the playing row takes PLAYING, STREAMING or PAUSED. It returns whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; the task reads this activity's fields from its
         * background thread.
         */
        Audio377378 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean anyChanges = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount counts as available, since only the existence of files is
                // checked.
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                // Read once per run, so a change in network policy during the loop is not seen.
                final boolean NETWORK_ALLOWED = NetworkPolicy.isAllowed();

                if (activity.audioService != null) {
                    boolean isCurrent;
                    AudioItem currentItem = null;

                    // When the service plays another playlist, the empty item is used and
                    // isCurrent stays false, so no row is treated as playing.
                    isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.get(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean match;

                        // Rows match the playing item by normalized uri ignoring case; a null uri
                        // on either side means no match.
                        if (currentItem != null && item.uri != null && currentItem.uri != null) {
                            match = AudioItem.normalizeUri(item.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        } else {
                            match = false;
                        }

                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.cached) {
                                boolean fileIsAvailable = false;
                                if (externalStorageAvailable && activity.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(activity.audioCacheService.getFilePath(uri));
                                        if (cacheFile.exists()) {
                                            fileIsAvailable = true;
                                        }
                                    }
                                }
                                if (!fileIsAvailable) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    anyChanges = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (externalStorageAvailable && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File cacheFile = new File(activity.audioCacheService.getFilePath(uri));
                                    if (cacheFile.exists()) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                anyChanges = true;
                            }

                            CacheItem.CacheState cacheStatus = cacheItem.state;
                            if (NETWORK_ALLOWED && (cacheStatus == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.type.isStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheStatus == CacheItem.CacheState.PLAYING) ||
                                    (cacheStatus == CacheItem.CacheState.STREAMING)) {
                                // A playing or streaming state is kept only on the row the service
                                // actually plays from this playlist.
                                if (!(isCurrent && match)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }
                        }
                        // The service's state overrides the entry for the playing row; a stopped
                        // service leaves the row as set above.
                        if (isCurrent && match) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                anyChanges = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                anyChanges = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the file checks run, and play states
                    // are left alone.
                    for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.get(i);
                        if (item == null) continue;
                        String uri = item.uri;

                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.cached) {
                                boolean fileIsAvailable = false;
                                if (externalStorageAvailable && activity.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(activity.audioCacheService.getFilePath(uri));
                                        if (cacheFile.exists()) {
                                            fileIsAvailable = true;
                                        }
                                    }
                                }
                                if (!fileIsAvailable) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    anyChanges = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (externalStorageAvailable && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File cacheFile = new File(activity.audioCacheService.getFilePath(uri));
                                    if (cacheFile.exists()) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                anyChanges = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }
            return new Boolean(anyChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyChanges = (Boolean) result;
            // Rows are redrawn only for a run that was not cancelled and changed something.
            if (!isCancelled() && anyChanges) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED take the manager's static playlist,
     * reapply the stored modes, sync it into the service, rebind the list and redraw the
     * indicators; LOADED also saves it and refreshes the player area. NOT_LOADED falls back to
     * expanding from resources, and ERROR hides the spinner only for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev702461.app843920.Audio377378.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced. A bound service with no playlist, or
                // with the same playlist, counts as current; no service, or one holding another
                // playlist, does not.
                boolean isCurrent = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isCurrent = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist p = Audio377378_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            startProgressBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev702461.app843920.Audio377378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev702461.app843920.Audio377378.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isCurrent = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isCurrent = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist p = Audio377378_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefresh();
            } else if ("com.mivorio.dev702461.app843920.Audio377378.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev702461.app843920.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status extra is not a PlaylistLoadStatus name.
                    PlaylistLoadStatus playlistLoadStatus = PlaylistLoadStatus.valueOf(status);
                    switch (playlistLoadStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev702461.app843920.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev702461.app843920.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors player events into the UI, but only while the service holds this screen's playlist;
     * other broadcasts are dropped. State changes set buttons, seek bar, times and blink; position
     * events move the bar, text events set the title, and errors replace the title with the
     * message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev702461.app843920.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.STATE");
                intent.getIntExtra("com.mivorio.dev702461.app843920.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state string.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state) {
                    // Preparing already shows the pause button and resets the bar and the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideProgress();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        hideProgress();
                        // The title is blanked after a stop unless it already reads no_track.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateUi();
                        updatePlayPauseButtons(true);
                        hideProgress();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;
                    default:
                        break;
                }

                // update the recycler view to show whether or not a track or item is paused
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev702461.app843920.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev702461.app843920.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev702461.app843920.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text arriving while the service is stopped
                // and a title other than no_track is shown blanks the title instead.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && (audioService.getState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev702461.app843920.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev702461.app843920.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Redraws the rows when the cache changes, so they show their download state. Once the shared
     * index has been read, its entries are checked against their files and the player.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A LOADED broadcast for the adapter's cache file starts a fresh sync; the field then
            // refers to the newest task, which onStop cancels.
            if ("com.mivorio.dev702461.app843920.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && PlaylistAdapter.CACHE_FILENAME.equals(intent.getStringExtra("com.mivorio.dev702461.app843920.extra.FILENAME"))) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio377378.this;
                cacheSyncTask.execute();
            }
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }
}
