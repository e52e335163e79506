/*
 * Marks one track as downloaded in a named cache index, on a worker thread running in the
 * foreground. It uses the map registered under that name if there is one. Otherwise it reads the
 * file, or starts empty when no file exists. It then sets path, flag and DOWNLOADED state and
 * saves the whole map back. The local broadcast always carries the key; SAVED also carries the
 * path.
 */
package com.mivorio.dev702461.app843920;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache index other than the current one in that index: its map,
 * if it is registered, or its file, which it loads, updates and saves. Answers SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String P = "com.mivorio.dev702461.app843920.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(P + "extra.KEY");
        String path = intent.getStringExtra(P + "extra.PATH");
        // The reply starts as ERROR and switches to SAVED only after the save succeeds, so any
        // IOException leaves it as ERROR.
        Intent done = new Intent(P + "AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            if (map == null) {
                map = load(filename);
            }
            map.setPath(key, path);
            map.setFlag(key, true);
            // Set last, so the listener of a registered map sees DOWNLOADED only after the path
            // and flag are in place.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            done.setAction(P + "AudioCacheUpdater.broadcast.SAVED");
            done.putExtra(P + "extra.PATH", path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(P + "extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    private AudioCacheMap load(String filename) throws IOException {
        try {
            return AudioCacheLoader.read(this, filename);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
    }
}
