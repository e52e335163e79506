/*
 * Holds one record per track uri in a concurrent map. Setters create a record the first time they
 * touch a uri, while getters fall back to defaults and never add one. Only state changes are
 * reported, to a statusListener that callers attach after construction. writeTo and readFrom turn
 * the records into a single UTF-8 JSON object and back. An entry's file name is not stored; it is
 * derived again from its path on reading.
 */
package com.mivorio.dev702461.app843920;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index: for each track uri, its cache state and the file it is downloaded to. Every
 * change of state is told to the statusListener. It is stored as a JSON object by uri.
 */
public class AudioCacheMap {

    /** Told when a file of the cache was deleted, or could not be. */
    public interface CacheDeleteCallback {
        void onDeleteResult(String filePath, String fileName, boolean succeeded);
    }

    /**
     * A single shared instance with no delete callback, so anything stored in it is seen by every
     * user of EMPTY_MAP.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);
    private static final Charset UTF8 = Charset.forName("UTF-8");

    CacheDeleteCallback deleteCallback;
    CacheServiceHandle.StatusListener statusListener;
    /**
     * A concurrent map, because the updater service changes a registered map on its worker thread
     * while the player reads it.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Returns the uri's record, adding an empty one first if absent. Only setters and readFrom
     * call it.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    public boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    /** The entry's file, "" when it has none. */
    public String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // A missing entry and an entry without a path both give "", never null.
        return item == null || item.path == null ? "" : item.path;
    }

    public void setPath(String uri, String path) {
        CacheItem item = entry(uri);
        item.path = path;
        // fileName is set only here, from the path's last segment; for example,
        // "/x/cache/song.mp3" gives "song.mp3".
        item.fileName = new File(path).getName();
    }

    public void setFlag(String uri, boolean cached) {
        entry(uri).cached = cached;
    }

    /**
     * The only setter that notifies the listener, and it passes the state just stored.
     */
    public void setState(String uri, CacheItem.CacheState state) {
        entry(uri).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    public CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    public CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.empty() : item;
    }

    /** Takes the other map's entries; they replace this one's for the same track. */
    public void mergeFrom(AudioCacheMap other) {
        // The records stay the same CacheItem objects as in other, so a later change made through
        // either map shows in both.
        items.putAll(other.items);
    }

    /** Where downloaded tracks go: the app's music folder on external storage. */
    public String getDirectory() {
        File music = MivorioApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return new File(music, "cache").getAbsolutePath();
    }

    /** The file a track downloads to, named after its uri. */
    public String getTempPath(String uri) {
        // The name is URLUtil's guess from the uri, placed inside getDirectory().
        return new File(getDirectory(), URLUtil.guessFileName(uri, null, null)).getAbsolutePath();
    }

    void writeTo(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                // A null path makes org.json leave out the "path" key, and readFrom reads that
                // back as no path.
                json.put(e.getKey(), new JSONObject().put("cached", item.cached).put("path", item.path)
                        .put("state", item.state.name()).put("progress", item.progress));
            }
            out.write(json.toString().getBytes(UTF8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static AudioCacheMap readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), UTF8));
            for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
                String uri = uris.next();
                JSONObject entry = json.getJSONObject(uri);
                // The record is added before its fields are read, so setPath below updates this
                // same record.
                CacheItem item = map.entry(uri);
                item.cached = entry.getBoolean("cached");
                if (!entry.isNull("path")) {
                    map.setPath(uri, entry.getString("path"));
                }
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.progress = entry.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache index", e);
        }
        return map;
    }
}
