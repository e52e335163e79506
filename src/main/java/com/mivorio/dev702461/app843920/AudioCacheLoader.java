/*
 * Loads a saved cache index on a worker thread and reports the outcome as a local broadcast whose
 * action ends in LOADED, FILE_NOT_FOUND or ERROR. On success the map goes to
 * AudioCacheService.putCacheMap under the same file name before the broadcast is sent, so a
 * receiver can look it up at once. The broadcast carries the file name and passes the request's
 * merge flag through unchanged, for the receiver to act on.
 */
package com.mivorio.dev702461.app843920;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file of the app, registers its map with AudioCacheService under the file's
 * name and answers LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.mivorio.dev702461.app843920.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev702461.app843920.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.mivorio.dev702461.app843920.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads the cache index file of the app with that name. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent done = new Intent(BROADCAST + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        done.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
