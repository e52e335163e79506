/*
 * Runs queued download requests one at a time on the IntentService worker thread. Each request
 * names a source URL and a target file or directory, with an optional accept header, a list of
 * rejected MIME types and an overwrite flag. Each download is handed to UrlDownloader under a
 * Wi-Fi lock, and its stages are announced through local broadcasts that carry the request's
 * extras. A cancel intent is handled at once in onStartCommand on the main thread; it sets
 * volatile flags that onHandleIntent and the active ProgressListener read, which is how the two
 * threads coordinate.
 */
package com.mivorio.dev702461.app843920;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Relays byte counts from UrlDownloader as progress broadcasts for one download; a new
     * instance is made for each file.
     */
    private final class ProgressListener implements UrlDownloader.ProgressCallback {

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        /**
         * Set from the main thread by a cancel or onDestroy and read on the worker thread during
         * the download, hence volatile.
         */
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getUpdateThreshold() {
            // Progress is reported every 5% of the total, but never more often than every 2MB: a
            // 100MB file gives a 5MB step, while a 10MB file gives 512KB, which is raised to 2MB.
            // Until setTotalBytes is called the total is 0 and the 2MB floor applies.
            return Math.max((int) (totalBytes * 0.05), UPDATE_THRESHOLD);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast, and true is returned on that and
            // every later callback.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private static final String ACTION_CANCEL = "com.mivorio.dev702461.app843920.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.mivorio.dev702461.app843920.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev702461.app843920.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev702461.app843920.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev702461.app843920.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String EXTRA_OVERWRITE = "com.mivorio.dev702461.app843920.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev702461.app843920.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev702461.app843920.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev702461.app843920.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev702461.app843920.extra.TIMESTAMP";

    private static final String ACTION_DOWNLOADED = "com.mivorio.dev702461.app843920.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_PROGRESS = "com.mivorio.dev702461.app843920.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_DOWNLOADING = "com.mivorio.dev702461.app843920.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_CANCELLED = "com.mivorio.dev702461.app843920.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.mivorio.dev702461.app843920.FileDownloader.broadcast.ERROR";

    /** Minimum number of bytes between progress updates (2MB). */
    private static final int UPDATE_THRESHOLD = 2 * 1024 * 1024;

    /**
     * Set in onCreate; every broadcast helper sends through it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The request being handled and its timestamp, written by onHandleIntent on the worker thread
     * and compared by onStartCommand on the main thread when a cancel arrives.
     */
    private volatile String currentUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and checked after downloadFile returns to choose
     * the cancelled broadcast.
     */
    private volatile boolean cancelled;

    /**
     * The listener of the download in progress, kept so a cancel on the main thread can flag it
     * directly.
     */
    volatile ProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        // When toPath is a directory, the download is saved inside it under a file name derived
        // from the source URL.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }

        // With overwrite off, an existing file is returned untouched, so onHandleIntent reports it
        // as downloaded with no downloading or progress broadcast.
        if (!overwrite && file.exists()) {
            return file;
        }

        // Keeps Wi-Fi up for the transfer; with reference counting off, the single release in
        // finally frees the lock.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Sent before the transfer starts, with the resolved absolute path, so receivers learn
            // the final file name.
            broadcastDownloading(fromUri, file.getAbsolutePath(), originalIntent);
            // Published before the transfer so a cancel during it can reach the listener, which
            // gets its own copy of the request intent.
            listener = new ProgressListener(fromUri, new Intent(originalIntent));
            UrlDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);
        } catch (IOException e) {
            // A failed download is reported as an error broadcast, and the null result keeps
            // onHandleIntent from also sending downloaded.
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // Runs on every exit path, including exceptions other than IOException.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return file;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Copies nothing from a cancel sent with no extras.
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Each broadcast carries the request's extras, so receivers can match it by URI,
            // timestamp or their own extras; the extras put afterwards replace copied values under
            // the same key.
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a running download, since the listener's flag makes its next onProgress return
        // true.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing timestamp is 0, which lets any cancel for this URI match; overwrite defaults
        // to true.
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing URI or target path is reported as an error without any download; currentUri
        // may itself be null in that broadcast.
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File result = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel takes precedence over the result: a finished file is reported as cancelled, and
        // a failed download gets a cancelled broadcast after its error broadcast.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
            return;
        }

        // A null result here means an error was already broadcast, so nothing more is sent.
        if (result != null) {
            broadcastDownloaded(currentUri, result.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // Cancels are handled here on the main thread rather than queued, because the worker
            // thread is busy with the download they target.
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Cancels older than the current request are ignored: if the request has timestamp
                // 1000, a cancel stamped 900 is ignored while 1000 or 1200 match, and a 0 on
                // either side always matches.
                boolean timestampIsCurrent = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                // Reads as fromUri == null || (non-empty && equal to currentUri &&
                // timestampIsCurrent), so a cancel without a URI stops whatever is running
                // regardless of timestamp, and an empty URI never matches.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(currentUri) && timestampIsCurrent) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // A matched cancel is announced here, and onHandleIntent announces it again
                    // when a running downloadFile returns.
                    broadcastCancelled(currentUri, intent);
                    // stopSelf leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
                // A cancel is not a download, so it is not queued for onHandleIntent.
                return START_NOT_STICKY;
            }
        }

        // Any other intent goes to IntentService, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
