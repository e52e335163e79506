/*
 * Keeps a map from audio URIs to cached files for one current cache file. It hands downloads,
 * loads and saves to other services and tracks their results through local broadcasts. Callers use
 * downloadFile, deleteCachedFile and the getters, or send intents that onStartCommand handles;
 * FileDownloader results update entry states, the progress notification and a count of active
 * downloads. When that count reaches zero the map is saved through AudioCacheSaver, but only if a
 * status change came after the last confirmed save. Maps are shared by name through a static
 * table, and the string fields savingFilename, loadingFilename, pendingFilename and
 * closingFilename keep a repeated save or load of the same file, and a close during a save, from
 * overlapping.
 */
package com.mivorio.dev702461.app843920;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Four inner receivers, one for each helper service, are registered in onCreate and unregistered
 * in onDestroy; they all change the same fields on the main thread through the outer instance.
 */
public class AudioCacheService
        extends Service
        implements CacheServiceHandle {
    /**
     * Name of the cache file that cacheMap belongs to; each download carries it, so
     * FileDownloaderReceiver can tell whether a result belongs to the current file.
     */
    String currentFilename = "";
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Gets each status change after the local STATUS_CHANGE broadcast has been sent, when
     * non-null.
     */
    private CacheServiceHandle.StatusListener externalListener;
    /**
     * When non-empty, each saver outcome loads this file once the save has been answered; loadFile
     * clears it.
     */
    private String pendingFilename = "";
    /**
     * A map whose release closeCache put off because that file was being saved; releaseClosedCache
     * drops it when the saver answers.
     */
    private String closingFilename = "";
    /**
     * File handed to AudioCacheSaver and not yet answered; saver broadcasts for any other name are
     * ignored, and empty means no save in flight.
     */
    private String savingFilename;
    /**
     * File handed to AudioCacheLoader and not yet answered; loadFile will not start that same name
     * a second time.
     */
    private String loadingFilename;
    /**
     * URIs with a download in flight; set back to null whenever it becomes empty, so every reader
     * checks for null first.
     */
    private Set<String> pendingUrls;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Each decrement site sets it back to zero when it drops to zero or below, so an extra result
     * never leaves it negative.
     */
    private int activeDownloads;

    /**
     * Wall-clock milliseconds of the last status change or load; isModified compares it with
     * lastSaveTime, e.g. a change at 2000 after a save at 1500 means a save is due.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver confirms SAVED for savingFilename, so a cancelled or failed save
     * leaves the map counted as modified.
     */
    private long lastSaveTime;

    /**
     * Static, so every instance and any caller of findCacheMap sees the same maps, looked up by
     * cache file name; created lazily by putCacheMap.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Given to every map this service adopts, so delete results from any of them become DELETED
     * broadcasts or an ERROR broadcast with the file name.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
        @Override
        public void onDeleteResult(String filePath, String fileName, boolean succeeded) {
            if(succeeded) {
                AudioCacheService.this.broadcastDeleted(filePath, fileName);
            } else {
                AudioCacheService.this.broadcastErrorFor(filePath, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };

    /**
     * Built when the object is constructed; onCreate keeps it unless it is null or the shared
     * EMPTY_MAP, and then attaches statusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Any state change in the current map stamps lastChangeTime, which is what makes
     * saveIfModified write the map later.
     */
    private CacheServiceHandle.StatusListener statusListener = new CacheServiceHandle.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            Intent bintent = new Intent();
            // STATUS_CHANGE carries the state as its enum name and the URI under the FILE extra.
            bintent.setAction("com.mivorio.dev702461.app843920.AudioCache.broadcast.STATUS_CHANGE");
            bintent.addCategory(Intent.CATEGORY_DEFAULT);
            bintent.putExtra("com.mivorio.dev702461.app843920.extra.STATUS", state.name());
            bintent.putExtra("com.mivorio.dev702461.app843920.extra.FILE", fromUri);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(bintent);

            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStatusChanged(fromUri, state);
            }
        }
    };

    /**
     * A null or empty name is ignored; a null map removes the entry, since ConcurrentHashMap does
     * not accept null values.
     */
    public static void putCacheMap(String currentFilename, AudioCacheMap acm) {
        if (currentFilename == null || currentFilename.length() <= 0) {
            return;
        }

        if (audioCacheMaps == null) {
            audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if (audioCacheMaps != null) {
            if (acm != null) {
                audioCacheMaps.put(currentFilename, acm);
            } else {
                audioCacheMaps.remove(currentFilename);
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the name; an empty name gives
     * false, and filename must not be null because length() is called on it.
     */
    static boolean isNotFound(Context ctx, String filename) {
        int l = filename.length();

        if (l > 0) {
            final SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return false;
    }

    /**
     * Writes the current map under currentFilename only when a change is newer than the last
     * confirmed save.
     */
    private void saveIfModified() {
        if (isModified()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Skips a null or empty name, a null map, or a name whose save is still in flight. The intent
     * carries only the name, so the map is published in the static table first; savingFilename is
     * set before the start so the saver's answer can be matched to it.
     */
    private void startSave(String filename, AudioCacheMap acm) {
        if (filename != null && filename.length() > 0 && acm != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, acm);
            intent.putExtra("com.mivorio.dev702461.app843920.extra.FILENAME", filename);

            savingFilename = filename;
            // On Android O and later a service started this way must call startForeground soon
            // after it starts, or the system stops it.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under that name.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 ||
                audioCacheMaps == null) {
            return null;
        }

        return audioCacheMaps.get(filename);
    }

    /**
     * A null or empty name is ignored; apply() writes the preference in the background, so a read
     * straight afterwards through the same preferences object already sees the new value.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Strictly newer: a change stamped in the same millisecond as the save counts as saved.
     */
    private boolean isModified() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused, so each later use only changes the text and progress; it posts to the
     * "audio_cache" channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Adding a URI that is already present leaves the set unchanged, so the DOWNLOADING broadcast
     * may add a URI again after downloadFile has added it.
     */
    private void addPending(String forUrl) {
        if (this.pendingUrls == null) {
            this.pendingUrls = new android.support.v4.util.ArraySet<>();
        }

        pendingUrls.add(forUrl);
    }

    /**
     * Handles answers from AudioCacheUpdater, the service that records finished downloads in cache
     * files other than the current one. Each outcome settles the key's pending entry and the
     * active count in the same way as FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev702461.app843920.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.PATH");

                // The autoplay PendingIntent travels in the extras that FileDownloaderReceiver
                // copied into the updater intent.
                if (intent.getBooleanExtra("com.mivorio.dev702461.app843920.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev702461.app843920.extra.AUTOPLAY_INTENT");

                    if (autoplayIntent != null) {
                        try {
                            // A cancelled PendingIntent is ignored; handling of the result goes on
                            // below.
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ce) {
                        }
                    }
                }

                // Only a key that is still pending counts against activeDownloads; if
                // FileDownloaderReceiver has already settled it, the DOWNLOADED broadcast below is
                // the only effect.
                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);

                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    // e.g. with two downloads active the first result leaves 1 and nothing else
                    // happens; the second leaves 0, so the map is saved and stopForeground(true)
                    // removes the progress notification.
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.mivorio.dev702461.app843920.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                // A cancelled update changes no state here; it only settles the pending entry and
                // the count.
                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);

                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev702461.app843920.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                // An update error sends no broadcast; it only settles the pending entry and the
                // count.
                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);

                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results from FileDownloader. A result applies when the download was started for the
     * current cache file, or when its URI has an entry in the current map even though the current
     * file has changed since.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.AUDIO_CACHE_FILENAME");
            // An intent with no cache filename is never current, so it applies only through
            // hasEntry.
            boolean isCurrent = (filename != null && filename.equals(AudioCacheService.this.currentFilename));

            if ("com.mivorio.dev702461.app843920.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.TO_PATH");

                    // Marks the entry DOWNLOADING and records it as pending; activeDownloads is
                    // not changed here, it is raised only in downloadFile.
                    AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);

                    Intent bintent = new Intent();

                    bintent.setAction("com.mivorio.dev702461.app843920.AudioCache.broadcast.DOWNLOADING");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra("com.mivorio.dev702461.app843920.extra.FROM_URI", fromUri);
                    bintent.putExtra("com.mivorio.dev702461.app843920.extra.TO_PATH", toPath);

                    AudioCacheService.this.localBroadcastManager.sendBroadcast(bintent);
                }
            }

            // The DOWNLOADED branch can run both the block for the current map and the updater
            // hand-off below, when the result is for another file but its URI is also in the
            // current map.
            if ("com.mivorio.dev702461.app843920.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.TO_PATH");
                        // deleteCachedFile clears this flag again and sets the state back to
                        // READY.
                        AudioCacheService.this.cacheMap.setFlag(fromUri, true);
                        AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.mivorio.dev702461.app843920.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev702461.app843920.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }

                        // Worked out before the URI leaves pendingUrls, because afterwards
                        // isPending would always return false.
                        boolean wasActive = (isCurrent || AudioCacheService.this.isPending(fromUri));

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Downloads that were neither current nor pending were never counted, so
                        // they leave activeDownloads alone.
                        if (wasActive) {
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded in that file by the updater
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.TO_PATH");
                        // Without all three values the updater cannot record the file, so nothing
                        // is sent.
                        if (filename == null || filename.isEmpty() ||
                            fromUri == null || fromUri.isEmpty() ||
                            toPath == null || toPath.isEmpty()) {
                            return;
                        }

                        // Copies every extra of the downloader result, autoplay ones included,
                        // then sets the cache filename, key and path that AudioCacheUpdater reads.
                        Intent updaterIntent = new Intent("com.mivorio.dev702461.app843920.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.mivorio.dev702461.app843920.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.mivorio.dev702461.app843920.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.mivorio.dev702461.app843920.extra.PATH", toPath);

                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.mivorio.dev702461.app843920.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasEntry(fromUri))) {
                    // Missing byte counts read as 0.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev702461.app843920.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev702461.app843920.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.TO_PATH");

                    // Only the last path segment is shown, split on '/' or else '\\'; e.g.
                    // "/music/a/track.mp3" becomes "track.mp3", and a path with neither separator
                    // is shown whole.
                    if (toPath == null) {
                        toPath = "";
                    } else {
                        int i = toPath.lastIndexOf('/');

                        if (i < 0) {
                            i = toPath.lastIndexOf('\\');
                        }

                        if (i >= 0) {
                            toPath = toPath.substring(i + 1);
                        }
                    }

                    Notification note = getNotificationBuilder()
                            .setContentText(toPath)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();

                    // Uses the same id as startForeground in downloadFile, so each update replaces
                    // the foreground notification and adds no new one.
                    notificationManager.notify(R.id.audio_download_notification, note);
                }
            } else if ("com.mivorio.dev702461.app843920.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.FROM_URI");

                // The entry becomes CANCELLED, and the count drops only for a current or pending
                // download, for the same reason as in DOWNLOADED.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasEntry(fromUri))) {
                    AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev702461.app843920.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasEntry(fromUri))) {
                    AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                    // A non-empty downloader message is passed on as given; without one,
                    // broadcastError sends an ERROR with an empty FILE.
                    String sreason = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.ERROR_MESSAGE");
                    if (sreason != null && sreason.length() > 0) {
                        Intent bintent = new Intent();

                        bintent.setAction("com.mivorio.dev702461.app843920.AudioCache.broadcast.ERROR");
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        bintent.putExtra("com.mivorio.dev702461.app843920.extra.ERROR_MESSAGE", sreason);

                        AudioCacheService.this.localBroadcastManager.sendBroadcast(bintent);
                    } else {
                        broadcastError();
                    }

                    if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);

                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles answers from AudioCacheSaver for savingFilename only. Every outcome clears
     * savingFilename, releases a close put off by closeCache, and loads pendingFilename if one is
     * set; only SAVED stamps lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev702461.app843920.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.FILENAME");

                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // After this, isModified is false until the next status change, so
                    // saveIfModified writes nothing.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

                    Intent bintent = new Intent();

                    bintent.setAction("com.mivorio.dev702461.app843920.AudioCache.broadcast.SAVED");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra("com.mivorio.dev702461.app843920.extra.FILENAME", filename);

                    AudioCacheService.this.localBroadcastManager.sendBroadcast(bintent);

                    // Cleared before any further work, so a new save of the same file can start
                    // again from here on.
                    AudioCacheService.this.savingFilename = "";
                    releaseClosedCache(filename);

                    if (AudioCacheService.this.pendingFilename != null &&
                            AudioCacheService.this.pendingFilename.length() > 0) {
                        loadFile(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev702461.app843920.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.FILENAME");

                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // No lastSaveTime stamp, so the map stays modified and the next saveIfModified
                    // tries to save it again.
                    broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    releaseClosedCache(filename);

                    if (AudioCacheService.this.pendingFilename != null &&
                            AudioCacheService.this.pendingFilename.length() > 0) {
                        loadFile(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev702461.app843920.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.FILENAME");

                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // As with CANCELLED, lastSaveTime is not stamped, so the changes stay due for
                    // saving.
                    broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    releaseClosedCache(filename);

                    if (AudioCacheService.this.pendingFilename != null &&
                            AudioCacheService.this.pendingFilename.length() > 0) {
                        loadFile(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles answers from AudioCacheLoader. A plain load applies only while its file is still
     * current; a load with MERGE_AND_DELETE brings another file's map into the current map and
     * then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev702461.app843920.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev702461.app843920.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one, then delete the loaded file
                        boolean didWork = false;
                        // Only works when the loaded file is not the current one and its map is
                        // registered in the static table; otherwise nothing is done and nothing is
                        // broadcast.
                        if (filename != null && filename.length() > 0 &&
                            !filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap acm = findCacheMap(filename);

                            if (acm != null) {
                                if (acm != null) {
                                    // Use the callbacks for the current list
                                    acm.deleteCallback = AudioCacheService.this.deleteCallback;
                                    acm.statusListener = AudioCacheService.this.statusListener;

                                    if (acm != AudioCacheService.this.cacheMap &&
                                            AudioCacheService.this.cacheMap != null) {

                                        acm.mergeFrom(cacheMap);
                                    }

                                    AudioCacheService.this.cacheMap = acm;

                                    putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                                }

                                // The loaded file lives in the app's private files directory;
                                // deleting it runs in the background and its result is not used.
                                File cachePath = AudioCacheService.this.getFileStreamPath(filename);
                                final String cacheFile = cachePath.getAbsolutePath();

                                if (cachePath.exists()) {
                                    FileDeleteTask fd = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                        }
                                    });
                                    fd.execute(cacheFile);
                                }

                                // Recorded even though the delete may still fail, so isNotFound
                                // reports true for the name from here on.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0) {
                                    if (audioCacheMaps != null) {
                                        // The merged file's map is dropped from the static table;
                                        // its entries now live on only in the current map.
                                        audioCacheMaps.remove(filename);
                                    }
                                }

                                didWork = true;
                            }
                        }

                        if (didWork) {
                            // Stamped so that the merged map counts as modified and gets saved.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // loadingFilename is still set during this call, so when setCurrentFile
                        // finds no registered map its own loadFile of the same name returns at
                        // once and no second load starts.
                        setCurrentFile(filename, true);

                        if (filename.equals(AudioCacheService.this.pendingFilename)) {
                            AudioCacheService.this.pendingFilename = "";
                        }

                        // Stamped so that entries merged in from memory are saved with the loaded
                        // ones.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    } else if (filename.equals(AudioCacheService.this.loadingFilename)) {
                        // A file that stopped being current meanwhile is not used, but may be
                        // loaded again.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev702461.app843920.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.FILENAME");

                // Only the load in flight is answered; a cancelled load of a file no longer being
                // loaded is ignored.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.mivorio.dev702461.app843920.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.FILENAME");

                // In a merge a missing file is only recorded, and no error is shown; markNotFound
                // ignores a null or empty name.
                if (intent.getBooleanExtra("com.mivorio.dev702461.app843920.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev702461.app843920.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.FILENAME");

                // A failed merge sends no broadcast; only the load in flight reports an error.
                if (!intent.getBooleanExtra("com.mivorio.dev702461.app843920.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * FILE carries whatever the caller passes: a file path from deleteCallback, or the URI from
     * deleteCachedFile.
     */
    final void broadcastErrorFor(String filename, String reason) {
        Intent bintent = new Intent();

        bintent.setAction("com.mivorio.dev702461.app843920.AudioCache.broadcast.ERROR");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.mivorio.dev702461.app843920.extra.ERROR_MESSAGE", reason);
        bintent.putExtra("com.mivorio.dev702461.app843920.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(bintent);
    }

    /**
     * Sent when no file or message is known, with FILE set to an empty string.
     */
    final void broadcastError() {
        Intent bintent = new Intent();

        bintent.setAction("com.mivorio.dev702461.app843920.AudioCache.broadcast.ERROR");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.mivorio.dev702461.app843920.extra.FILE", "");

        localBroadcastManager.sendBroadcast(bintent);
    }

    /**
     * A null or empty name is ignored, as is a name already being loaded; the load's outcome
     * arrives later through AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(loadingFilename)) {
                return;
            }

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev702461.app843920.extra.FILENAME", filename);

            // Set before the start so the loader's answer can be matched to this file.
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Always saves the in-memory current map, whichever file name it is written to.
     */
    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Releases the map registered under filename. A map still being saved is released only once
     * the saver has answered for it.
     */
    final void closeCache(String filename) {
        // A null name is not being saved, so it goes to putCacheMap, which ignores it.
        if (filename != null && filename.equals(savingFilename)) {
            closingFilename = filename;
        } else {
            putCacheMap(filename, null);
        }
    }

    /**
     * Called by each saver outcome with a non-null name that matched savingFilename.
     */
    private void releaseClosedCache(String filename) {
        if (filename.equals(closingFilename)) {
            putCacheMap(filename, null);
            closingFilename = "";
        }
    }

    /**
     * Makes fileName current. A registered map is adopted with this service's callbacks and, when
     * mergeExisting is set, given the previous map through mergeFrom. Otherwise a fresh empty map
     * is registered and a load is started; when the loader answers LOADED for this name, the
     * receiver calls back here with mergeExisting true.
     */
    final void setCurrentFile(final String fileName, boolean mergeExisting) {
        AudioCacheMap sourceMap = findCacheMap(fileName);
        if (sourceMap != null) {
            sourceMap.deleteCallback = AudioCacheService.this.deleteCallback;
            sourceMap.statusListener = AudioCacheService.this.statusListener;

            if (mergeExisting && cacheMap != null && sourceMap != cacheMap) {
                sourceMap.mergeFrom(cacheMap);
            }

            cacheMap = sourceMap;
        } else {
            cacheMap = new AudioCacheMap(this.deleteCallback);
            cacheMap.statusListener = this.statusListener;
            AudioCacheService.this.putCacheMap(fileName, cacheMap);
            loadFile(fileName);
        }

        // Set last, but the LOADED answer from loadFile arrives later as a broadcast, so the
        // receiver sees the new name.
        currentFilename = fileName;
    }

    /**
     * False for a null URI and whenever pendingUrls is null.
     */
    final boolean isPending(String fromUri) {
        return (pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri));
    }

    /**
     * Returns false when there is no map, the URI is empty, NetworkPolicy refuses, or the URI is
     * not cached. A true result only means the delete was handled or started; the map and
     * broadcasts are updated when the background delete finishes.
     */
    public final boolean deleteCachedFile(final String forUrl) {
        if (cacheMap == null ||
                forUrl == null || forUrl.length() <= 0 ||
                ! NetworkPolicy.isAllowed() ||
                ! cacheMap.isCached(forUrl)) {

            return false;
        }

        final String path = cacheMap.getFilePath(forUrl);

        // A cached entry with no path has nothing on disk, so true is returned and the entry is
        // left as it is.
        if (path == null || path.length() <= 0) {
            return true;
        }

        boolean fileExists = new File(path).exists();

        if (fileExists) {
            FileDeleteTask fd = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onDeleteFinished(boolean success) {
                    if (success) {
                        cacheMap.setFlag(forUrl, false);
                        cacheMap.setState(forUrl, CacheItem.CacheState.READY);
                        broadcastDeleted(forUrl, path);
                    } else {
                        broadcastErrorFor(forUrl, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            fd.execute(path);
        } else {
            // The file is already gone, so the entry is reset at once, with no DELETED broadcast.
            cacheMap.setFlag(forUrl, false);
            cacheMap.setState(forUrl, CacheItem.CacheState.READY);
        }

        return true;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or
     * handed to FileDownloader; false for a null or empty URI, with no map, or when NetworkPolicy
     * refuses.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file has vanished falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String pathname = cacheMap.getFilePath(fromUri);
                File file = new File(pathname);

                if (file.exists()) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);

                    Intent bintent = new Intent();

                    bintent.setAction("com.mivorio.dev702461.app843920.AudioCache.broadcast.ALREADY_IN_CACHE");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra("com.mivorio.dev702461.app843920.extra.FROM_URI", fromUri);
                    bintent.putExtra("com.mivorio.dev702461.app843920.extra.TO_PATH", pathname);

                    localBroadcastManager.sendBroadcast(bintent);

                    return true;
                }
            }

            if (NetworkPolicy.isAllowed()) {
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

                String subdir = cacheMap.getDirectory();
                File dir = new File(subdir);

                // The result of mkdirs is not checked.
                dir.mkdirs();

                String tempFile = cacheMap.getTempPath(fromUri);
                // The entry's path is set to the temporary path before TO_PATH is read back
                // through getFilePath.
                cacheMap.setPath(fromUri, tempFile);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev702461.app843920.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev702461.app843920.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev702461.app843920.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev702461.app843920.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.mivorio.dev702461.app843920.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev702461.app843920.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev702461.app843920.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cached-file check above is skipped.
                intent.putExtra("com.mivorio.dev702461.app843920.extra.OVERWRITE", false);

                ArrayList<String> badTypes = new ArrayList<String>();
                // A response of type text/html is listed as unacceptable for the downloader.
                badTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev702461.app843920.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

                Notification note = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // activeDownloads counts the downloads this service hands to FileDownloader; a
                // track already in the cache or a refused download is not counted. Each
                // DOWNLOADED, CANCELLED or ERROR result for a pending or current URI takes one
                // off. At zero the map is saved and the foreground notification is dropped.
                ++activeDownloads;

                // Each download goes to the foreground with the same notification id, so the
                // latest call replaces the earlier notification and only one is shown.
                startForeground(R.id.audio_download_notification, note);

                startService(intent);

                // Recorded as pending after the start; FileDownloader answers only through
                // broadcasts, which arrive later.
                addPending(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Never overwrites a cached file and never autoplays.
     */
    public final boolean queueDownload(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Each accessor below falls back to a default when cacheMap is null, which is the case after
     * onDestroy.
     */
    public final CacheItem getItem(String fromUri) {
        if (AudioCacheService.this.cacheMap != null) {
            return AudioCacheService.this.cacheMap.getCacheItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasEntry(String fromUri) {
        if (AudioCacheService.this.cacheMap != null) {
            return AudioCacheService.this.cacheMap.hasEntry(fromUri);
        } else {
            return false;
        }
    }

    public final boolean isCached(String fromUri) {
        if (AudioCacheService.this.cacheMap != null) {
            return AudioCacheService.this.cacheMap.isCached(fromUri);
        } else {
            return false;
        }
    }

    public final String getFilePath(String fromUri) {
        if (AudioCacheService.this.cacheMap != null) {
            return AudioCacheService.this.cacheMap.getFilePath(fromUri);
        } else {
            return "";
        }
    }

    public final void setItemFlag(String fromUri, boolean value) {
        if (AudioCacheService.this.cacheMap != null) {
            AudioCacheService.this.cacheMap.setFlag(fromUri, value);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheState state) {
        if (AudioCacheService.this.cacheMap != null) {
            AudioCacheService.this.cacheMap.setState(fromUri, state);
        }
    }

    public final void setDownloadProgress(String fromUri, int progress) {
        if (AudioCacheService.this.cacheMap != null) {
            AudioCacheService.this.cacheMap.setProgress(fromUri, progress);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent bintent = new Intent();

        bintent.setAction("com.mivorio.dev702461.app843920.AudioCache.broadcast.DOWNLOADED");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.mivorio.dev702461.app843920.extra.FROM_URI", fromUri);
        bintent.putExtra("com.mivorio.dev702461.app843920.extra.TO_PATH", toPath);

        AudioCacheService.this.localBroadcastManager.sendBroadcast(bintent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent bintent = new Intent();

        bintent.setAction("com.mivorio.dev702461.app843920.AudioCache.broadcast.DELETED");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.mivorio.dev702461.app843920.extra.FROM_URI", fromUri);
        bintent.putExtra("com.mivorio.dev702461.app843920.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(bintent);
    }

    final void broadcastCancelled(String filename) {
        Intent bintent = new Intent();

        bintent.setAction("com.mivorio.dev702461.app843920.AudioCache.broadcast.CANCELLED");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.mivorio.dev702461.app843920.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(bintent);
    }

    final void broadcastLoaded(String filename) {
        Intent bintent = new Intent();

        bintent.setAction("com.mivorio.dev702461.app843920.AudioCache.broadcast.LOADED");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.mivorio.dev702461.app843920.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(bintent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Creates the low-importance "audio_cache" channel that the download notification needs on
     * Android O and later, adopts or creates the current map, and registers the four receivers
     * once each on the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);

            this.notificationManager.createNotificationChannel(chan);
        }

        // Keeps a map set up before onCreate, but replaces a null map or the shared EMPTY_MAP,
        // which must not get this service's listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(this.deleteCallback);
        }

        cacheMap.statusListener = this.statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev702461.app843920.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev702461.app843920.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev702461.app843920.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev702461.app843920.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev702461.app843920.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev702461.app843920.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev702461.app843920.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev702461.app843920.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clears savingFilename and loadingFilename at registration, so an answer meant
                // for an earlier instance cannot match.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev702461.app843920.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev702461.app843920.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev702461.app843920.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev702461.app843920.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev702461.app843920.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev702461.app843920.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev702461.app843920.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // All receivers are removed before saveIfModified runs, so the answer to that last save is
        // not received.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save publishes the map in the static table by name, so the saver can still find it
        // after cacheMap is nulled below.
        saveIfModified();

        if (cacheMap != null) {
            // The detached map no longer reaches this service, but it may still be registered in
            // the static table.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every start intent must have an action, since getAction() is read without a null check;
     * START and SET_ITEM only start the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev702461.app843920.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev702461.app843920.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.FILENAME");

            // Without a FILENAME extra the current file is used; if that is empty too, saveCache
            // does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED set, the save happens only when isModified is true; without it
            // the map is saved regardless.
            if (!intent.getBooleanExtra("com.mivorio.dev702461.app843920.extra.ONLY_IF_CHANGED", false) || isModified()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev702461.app843920.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev702461.app843920.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            loadFile(filename);
        } else if (action.equals("com.mivorio.dev702461.app843920.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev702461.app843920.AudioCache.action.DOWNLOAD")) {
            downloadFile(intent.getStringExtra("com.mivorio.dev702461.app843920.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev702461.app843920.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev702461.app843920.extra.AUTOPLAY", false),
                    (PendingIntent)intent.getParcelableExtra("com.mivorio.dev702461.app843920.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev702461.app843920.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev702461.app843920.extra.FROM_URI"));
        }

        // If the process is killed, the system does not restart the service unless start intents
        // are still waiting to be delivered.
        return START_NOT_STICKY;
    }
}
