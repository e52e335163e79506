/*
 * Runs playlist work queued as intents on a background worker thread: loading a saved playlist
 * file with a freshness check, expanding the current playlist with tracks from string-array
 * resources, and saving a playlist to a private file. Each step records its progress in the
 * volatile status field and in SharedPreferences under "STATUS", so the static query methods can
 * read it from any component. Results go out as local broadcasts through a LocalBroadcastManager
 * that onCreate creates. The loaded or expanded playlist is held in a static field shared across
 * instances. A cancel intent is seen in onStartCommand on the main thread, which sets flags and
 * task states that the worker checks after loading or building.
 */
package com.mivorio.dev702461.app843920;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivorio.dev702461.app843920.PlaylistLoadStatus.*;

/**
 * Retrieves the specified playlist from a saved file whose name is provided or
 * expands the current playlist and saves it to a file.
 */
public class Audio377378_PlaylistManager extends IntentService {
    /**
     * Written by onStartCommand on the main thread and read by the worker in onHandleIntent, so it
     * is volatile. Nothing in this class ever sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Shared by the load and save paths; savePlaylist replaces it with a task wrapping the
     * playlist being written.
     */
    private volatile Playlist.FileTask loadTask;
    private volatile Playlist.Builder expandTask;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS, so status must be set before either one is sent.
     */
    private volatile PlaylistLoadStatus status = UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives any one service instance within the process. It is read through
     * getCurrentPlaylist and replaced after each successful load or expand.
     */
    private static Playlist currentPlaylist;

    private static final String PREFS_NAME = "com.mivorio.dev702461.app843920.Audio377378.PlaylistManager";
    /**
     * Actions and broadcasts share this prefix, which getActionPrefix returns. Extras use the
     * separate EXTRA_BASE.
     */
    private static final String ACTION_BASE = PREFS_NAME + ".";
    private static final String EXTRA_BASE = "com.mivorio.dev702461.app843920.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";

    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";


    /**
     * A max age of 0 makes loadPlaylist skip the age check, so any readable saved file counts as
     * fresh. Without this extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio377378_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return loadIntent;
    }

    public Audio377378_PlaylistManager() {
        super("Audio377378_PlaylistManager");
    }
   
    /**
     * Returns the playlist only when the load finished uncancelled and unfailed and passed the age
     * test. Example: maxAge 86400000 and a file stamped 1000 ms before now gives age 1000, so the
     * result is FRESH. An age over maxAge gives STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        PlaylistLoadStatus lastStatus = UNKNOWN;

        loadTask = new Playlist.FileTask();
		if (loadTask != null) {
	        try {
	        	//
	        	// calculate now() before we load so we error on the early side
	        	//
	            long now = System.currentTimeMillis();
	            
	            loadTask.load(this, filename);
	            
	            // A cancelled or failed task yields null without setting a status here, so the
	            // caller's LOADING value stands.
	            if (!loadTask.isCancelled() && loadTask.state != Playlist.FileTask.State.FAILED) {
		            // A timestamp 5000 ms after now gives an age of -5000, which fails the age
		            // test when maxAge is positive.
		            long age = now - loadTask.timestamp;
		            if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {  // a negative age means the clock is off, so it counts as stale
		                playlist = new Playlist(loadTask, this);
		                setStatus(FRESH);
		    
		                AudioService.onPlaylistLoaded(playlist);
		            }
		            else {
		                setStatus(STALE);
		            }
	            }
	        } catch (FileNotFoundException e) {
	            lastStatus = NOT_FOUND;
	        } catch (IOException e) {
	        	e.printStackTrace();
	            lastStatus = ERROR_LOADING;
	        }
        }
        
        // Only the exception paths set lastStatus, so FRESH or STALE set inside the try is not
        // overwritten.
        if (lastStatus != UNKNOWN) {
            setStatus(lastStatus);
        }
        
        return playlist;
	}
	
    /**
     * A missing key gives UNKNOWN. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistLoadStatus getStatus(ContextWrapper context) {
    	PlaylistLoadStatus status = UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistLoadStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
        }
        
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. A null filename
	 * is then left out of the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistLoadStatus.SAVING);

        // Saving reuses loadTask. With status at SAVING, onDestroy leaves this task alone so a
        // write in progress is not marked cancelled.
        loadTask = new Playlist.FileTask(playlist);
		if (loadTask != null) {
            DataOutputStream out = null;
            try {
		    	loadTask.state = Playlist.FileTask.State.RUNNING;
		    	try {
		    		out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    loadTask.save(out);
		    		loadTask.state = Playlist.FileTask.State.FINISHED;
		        } catch (IOException e) {
		    		loadTask.state = Playlist.FileTask.State.FAILED;
		        	throw e;
		    	} finally {
		    		// Flush runs before close, and the inner finally closes the stream even if
		    		// flush throws. An IOException from either step reaches the outer catch.
		    		if (out != null) {
		    			try {
		    				out.flush();
		    			} finally {
		    				out.close();
		    			}
		    		}
		    	}
	            
	            // The success path returns here, so the error status below is reached only after
	            // an IOException.
	            setStatus(PlaylistLoadStatus.SAVED);
	            Intent broadcast = new Intent();
	            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcast.putExtra(EXTRA_FILENAME, filename);
	            broadcaster.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistLoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

    /**
     * commit writes synchronously, so a getStatus call made right after this returns already sees
     * the new value.
     */
    private void setStatus(PlaylistLoadStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set an error status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistLoadStatus status = getStatus(context);
        return (status == LOADING) || (status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistLoadStatus status = getStatus(context);
        return (status == SAVING) || (status == EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before onHandleIntent runs, because every result path broadcasts through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
        // Pending or running loads are marked cancelled when the service is destroyed, except
        // while saving.
        if ((status != SAVING) && (loadTask != null)) {
        	if ((loadTask.state == Playlist.FileTask.State.PENDING) || (loadTask.state == Playlist.FileTask.State.RUNNING))	 {
		    	loadTask.state = Playlist.FileTask.State.CANCELLED;
        	}
        }

        // Only a pending or running build is cancelled; a finished or failed builder is left
        // untouched.
        if ((expandTask != null) &&
        	((expandTask.state == Playlist.Builder.State.PENDING) || (expandTask.state == Playlist.Builder.State.RUNNING))) {
        	expandTask.cancel();
        }

        super.onDestroy();	
	}

	/**
	 * IntentService calls this on its single worker thread, one queued intent at a time, in
	 * arrival order.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default is one day. createLoadIntent always passes
                // 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                
                // Cancellation is checked after the load returns. Even a playlist that loaded is
                // dropped, and the status becomes CANCELLED_LOADING.
                if (cancelled || 
                	(loadTask != null && loadTask.isCancelled()) ||
                	(expandTask != null && expandTask.isCancelled())) {
                	setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // The broadcast carries whatever status loadPlaylist left: STALE, NOT_FOUND,
                // ERROR_LOADING, or LOADING when the task was cancelled or failed without an
                // exception.
                if (playlist == null) {
                    // status was set in loadPlaylist
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                } else {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The new playlist is stored before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist see it.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistLoadStatus.EXPANDING);

                // This local shadows the static field of the same name, which is why the static
                // field is later assigned by its class-qualified name.
                Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = null;

                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // An absent extra leaves 0, which is not a valid resource id, so getStringArray
                // below would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off here. A null filename with the flag set
                // still reaches savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                Playlist expandedPlaylist = null;
                // A cancel that arrives before building skips the build. Control then continues to
                // the checks below with expandedPlaylist null.
                if (cancelled) {
                	setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                	expandedPlaylist = null;  // just make it clear that this is intentional
                } else if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder starts from the current id and name, so the expanded
                        // playlist keeps the same id. The remaining display and ad fields are
                        // copied across just below.
                        expandTask = new Playlist.Builder(currentPlaylist.id, currentPlaylist.name);
                        if (expandTask != null) {
	                        String[] files = res.getStringArray(filesResId);
	                        String[] titles = res.getStringArray(titlesResId);
	                        String[] descriptions = res.getStringArray(descriptionsResId);
	                        String[] trackTypes = res.getStringArray(trackTypesResId);
	                        
	                        Playlist.Builder builder = expandTask;
	                        builder.basketImageFilespec = currentPlaylist.basketImageFilespec;
	                        builder.callToAction = currentPlaylist.callToAction;
	                        builder.sponsoringOrganization = currentPlaylist.sponsoringOrganization;
	                        builder.adUnitId = currentPlaylist.adUnitId;
	                        expandedPlaylist = builder
	                        	.addTracks(files, titles, descriptions, trackTypes)
	                        	.build();
                        }
                    }
                }
                
                // Catches a cancel that arrived from onStartCommand while the tracks were being
                // built.
                if ((expandTask != null) && expandTask.isCancelled()) {
                	setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                // Status, service notification, static update and broadcast all come before any
                // save, so receivers see the EXPANDED broadcast before the SAVED or error
                // broadcast.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistLoadStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio377378_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
    
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                    
                } else {
                    // last status is error/null, so we need to broadcast that
                    // null playlistId will indicate that
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid input, or overwrites it with
                // ERROR_SAVING if the playlist or filename is missing.
                setStatus(PlaylistLoadStatus.SAVING);
                
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

	/**
	 * Runs on the main thread as soon as an intent arrives, so a cancel takes effect at once
	 * instead of waiting behind the intent already running. It marks both tasks cancelled and
	 * calls stopSelf.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
        	cancelled = true;

        	if (loadTask != null) {
        		loadTask.state = Playlist.FileTask.State.CANCELLED;
        	}

        	if (expandTask != null) {
        		expandTask.cancel();
        	}

        	this.stopSelf();
        }

		// Even the cancel intent is queued here, and onHandleIntent later takes no action for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
