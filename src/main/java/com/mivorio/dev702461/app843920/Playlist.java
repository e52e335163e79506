/*
 * Holds a list of AudioItems together with a current index, a play order and a repeat mode; next
 * and previous walk a list of indices from order(), which is either sequential or a stored
 * shuffle. Builder makes a new playlist from parallel resource arrays, and FileTask writes a
 * playlist to an app file as one UTF-8 JSON object or reads one back. The public constructor
 * copies a loaded FileTask's playlist field by field, sharing its lists. The index walk changes
 * currentIndex in place.
 */
package com.mivorio.dev702461.app843920;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of an audio screen, with the current track, the order they play in and how they
 * repeat. Its name is also the asset folder its bundled tracks lie in.
 */
public class Playlist {

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: the user asked for the next track; COMPLETED: the current one ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * The same charset is used for both saving and loading, so the written bytes read back
     * unchanged.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    String name;
    String id;
    PlaylistSource source;
    String folder;
    PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    long timestamp;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * -1 means no current track; get and getCurrent then return null.
     */
    int currentIndex = -1;
    List<AudioItem> items;
    /**
     * A permutation of item indices that is used only under SHUFFLE; order() rebuilds it whenever
     * its length differs from the item count.
     */
    List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * Neither copy nor the JSON carries this field, so a loaded or copied playlist starts as
     * Stopped.
     */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    String basketImageFilespec;
    String callToAction;
    String sponsoringOrganization;
    String adUnitId;

    private Playlist() {
    }

    /** The playlist a FileTask has loaded. */
    public Playlist(FileTask task, Context context) {
        // The items and shuffle lists are shared with task.loaded rather than copied, so a change
        // through either object shows in both.
        copy(task.loaded, this);
    }

    /**
     * Whether the playlist comes from the manager (loaded, expanded and saved) rather than being
     * built on the screen: so it is when its tracks include remote ones, which can be cached.
     */
    public static boolean isExpandable(Context context) {
        Resources res = context.getResources();
        String[] files = res.getStringArray(R.array.Audio377378_track_files);
        String[] types = res.getStringArray(R.array.Audio377378_track_types);
        // The loop stops at the shorter array, and any non-ASSET type gives true; for example,
        // types ASSET and ASSET give false. An unknown type name makes valueOf throw.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (AudioItem.Type.valueOf(types[i]) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Puts the playing service's playlist back in order: a current index inside the list. */
    static void checkConsistency() {
        // AudioService.instance is null when no service is running, in which case nothing is
        // checked.
        Playlist playlist = AudioService.instance != null ? AudioService.instance.getPlaylist() : null;
        // An index of -1 is left as it is; for example, index 5 in a list of 3 tracks is reset to
        // -1.
        if (playlist != null && playlist.currentIndex != -1 && !playlist.isValidIndex(playlist.currentIndex)) {
            playlist.currentIndex = -1;
        }
    }

    public int size() {
        // A playlist whose items were never set behaves as empty.
        return items == null ? 0 : items.size();
    }

    /** The same playlist, perhaps with other contents: the same id and name. */
    public boolean isSamePlaylist(Playlist other) {
        // Only id and name are compared, null-safely; the tracks may differ.
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(name, other.name);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is itself -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrent() {
        return get(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = get(index);
        return item == null ? null : item.uri;
    }

    /** A new random order of all tracks. */
    public void shuffle() {
        // A fresh list replaces the old one, so an order a caller already holds is left unchanged;
        // Collections.shuffle uses its default random source.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /** The tracks in the order they play. */
    private List<Integer> order() {
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            // Example: with 4 tracks and a stored order of 3, a new shuffle is made and the old
            // order is lost.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // The sequential order is built anew on each call as 0, 1, …, size - 1.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the track after the current one and returns its index, or -1 when there is none:
     * a finished track repeats under ONE_TRACK, the list wraps under ALL_TRACKS.
     */
    public int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        // ONE_TRACK repeats only a track that ended by itself; a MANUAL advance moves on, and
        // currentIndex is left unchanged.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = order();
        // With no current track, indexOf gives -1, so position 0 selects the first track of the
        // order. Example: sequential, 3 tracks, current 2 gives position 3, which is past the end,
        // so the result is -1 unless ALL_TRACKS wraps to track 0; currentIndex is kept when -1 is
        // returned.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one and returns its index; before the first the list
     * wraps under ALL_TRACKS, else it stays on the first.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        List<Integer> order = order();
        // Example: current 0 under OFF gives -1, so the playlist stays on track 0; under
        // ALL_TRACKS it goes to the last track. With no current track, indexOf gives -1 and the
        // position becomes -2, which is handled the same way.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Lists are shared by reference, and playerState is not copied.
     */
    private static void copy(Playlist from, Playlist to) {
        to.name = from.name;
        to.id = from.id;
        to.source = from.source;
        to.folder = from.folder;
        to.playbackOrder = from.playbackOrder;
        to.timestamp = from.timestamp;
        to.repeatMode = from.repeatMode;
        to.currentIndex = from.currentIndex;
        to.items = from.items;
        to.shuffleOrder = from.shuffleOrder;
        to.basketImageFilespec = from.basketImageFilespec;
        to.callToAction = from.callToAction;
        to.sponsoringOrganization = from.sponsoringOrganization;
        to.adUnitId = from.adUnitId;
    }

    /**
     * Saves a playlist to a file of the app, or loads one, as JSON.
     */
    public static class FileTask {

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so that a state written on a worker thread is seen by other threads.
         */
        volatile State state = State.PENDING;
        /** When the playlist was made, as saved with it. */
        long timestamp;
        /**
         * The playlist to save, or the one a successful load produced.
         */
        private Playlist loaded;

        public FileTask() {
        }

        public FileTask(Playlist playlist) {
            loaded = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void save(DataOutputStream out) throws IOException {
            try {
                // The whole playlist is written as one JSON text with no length prefix or
                // terminator, and a JSONException is rethrown as IOException so callers handle a
                // single exception type.
                out.write(toJson(loaded).toString().getBytes(UTF8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Loads the file; a missing file throws FileNotFoundException, a bad one IOException. */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop; the whole file is
                // held in memory before parsing.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                loaded = fromJson(new JSONObject(new String(bytes.toByteArray(), UTF8)));
                timestamp = loaded.timestamp;
                state = State.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            } finally {
                // The stream is closed on success and on every failure.
                in.close();
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.items.get(i);
                // org.json's put removes the key when the value is null, so null fields are simply
                // absent from the file; string() reads them back as null.
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year)
                        .put("type", item.type == null ? null : item.type.name()));
            }
            // playbackOrder and repeatMode must not be null, because their names are taken
            // unguarded.
            return new JSONObject().put("name", p.name).put("id", p.id)
                    .put("source", p.source == null ? null : p.source.name()).put("folder", p.folder)
                    .put("playbackOrder", p.playbackOrder.name()).put("timestamp", p.timestamp)
                    .put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex)
                    .put("items", items).put("shuffleOrder", new JSONArray(p.shuffleOrder))
                    .put("basketImageFilespec", p.basketImageFilespec).put("callToAction", p.callToAction)
                    .put("sponsoringOrganization", p.sponsoringOrganization).put("adUnitId", p.adUnitId);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.name = string(json, "name");
            p.id = string(json, "id");
            String source = string(json, "source");
            p.source = source == null ? null : PlaylistSource.valueOf(source);
            p.folder = string(json, "folder");
            // These keys are required: getString, getLong, getInt and getJSONArray throw
            // JSONException when a key is missing, and load turns that into IOException.
            p.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
            p.timestamp = json.getLong("timestamp");
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            p.items = new ArrayList<>(items.length());
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = string(item, "uri");
                builder.title = string(item, "title");
                builder.description = string(item, "description");
                builder.album = string(item, "album");
                builder.artist = string(item, "artist");
                builder.year = string(item, "year");
                String type = string(item, "type");
                builder.type = type == null ? null : AudioItem.Type.valueOf(type);
                p.items.add(builder.build());
            }
            // The indices are not checked against the item count; a mismatch only leads order() to
            // reshuffle under SHUFFLE.
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                p.shuffleOrder.add(order.getInt(i));
            }
            p.basketImageFilespec = string(json, "basketImageFilespec");
            p.callToAction = string(json, "callToAction");
            p.sponsoringOrganization = string(json, "sponsoringOrganization");
            p.adUnitId = string(json, "adUnitId");
            return p;
        }

        private static String string(JSONObject json, String key) {
            // isNull is true both for a missing key and for a JSON null, so both give a Java null;
            // otherwise optString turns a stored number into its text.
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    /**
     * Makes a playlist: named and identified, and filled with tracks from the four parallel
     * resource arrays (files, titles, descriptions, AudioItem.Type names).
     */
    public static class Builder {

        public enum State { PENDING, RUNNING, LOADING, LOADED, CANCELLED }

        volatile State state = State.PENDING;
        String id;
        String name;
        PlaylistSource source;
        PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        List<AudioItem> items;
        long timestamp;
        String basketImageFilespec;
        String callToAction;
        String sponsoringOrganization;
        String adUnitId;

        /**
         * This constructor leaves id and name null.
         */
        public Builder(Context context) {
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays are read in parallel by index, so titles, descriptions and trackTypes
         * must be at least as long as files, and each type must name an AudioItem.Type.
         * Cancellation is checked before each track, so a cancelled builder keeps the tracks added
         * so far.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            items = new ArrayList<>(files.length);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Builder item = new AudioItem.Builder();
                item.uri = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = AudioItem.Type.valueOf(trackTypes[i]);
                items.add(item.build());
            }
            // The timestamp is taken after the loop, even when the build was cancelled part way.
            timestamp = System.currentTimeMillis();
            return this;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.folder = name;
            p.source = source;
            p.playbackOrder = playbackOrder;
            p.repeatMode = repeatMode;
            // The builder's list is handed over by reference, not copied.
            p.items = items;
            p.timestamp = timestamp;
            p.basketImageFilespec = basketImageFilespec;
            p.callToAction = callToAction;
            p.sponsoringOrganization = sponsoringOrganization;
            p.adUnitId = adUnitId;
            // Only RUNNING becomes LOADED: a cancelled builder stays CANCELLED, and one that never
            // ran addTracks stays PENDING with null items, so its playlist's size() is 0.
            if (state == State.RUNNING) {
                state = State.LOADED;
            }
            return p;
        }
    }
}
