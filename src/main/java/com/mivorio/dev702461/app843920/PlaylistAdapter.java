/*
 * Binds each playlist entry to a row view and passes the row's taps and long-presses to the
 * screen. A row's icon and status come from two places: the playlist's player state, which only
 * the current index carries, and the shared audio cache map found by CACHE_FILENAME, which may be
 * absent. A tap hands the adapter position to selectedListener. A long-press lets
 * contextMenuListener add its items first, then appends the play and cache actions, each tagged
 * with a group ID from 11 to 19 and with the row position as its item ID. Call setPlaylist to swap
 * the list and redraw every row.
 */
package com.mivorio.dev702461.app843920;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title, and whether it is the current one, playing or
 * paused, or queued, downloading or downloaded. A tap plays the track; a long-press opens the
 * screen's context menu for it, with the play and cache actions that apply to the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface OnTrackSelectedListener {
        void onTrackSelected(int index);
    }

    /**
     * Gets the row's context menu before the adapter appends its track actions, so the screen's
     * own items are added first.
     */
    public interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    /** The shared cache index the audio screen uses. */
    static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * May be null, in which case the list shows no rows; replace it through setPlaylist so the
     * rows are redrawn.
     */
    Playlist playlist;
    private final Context context;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_row, parent, false));
    }

    /** The state of a row's track in the player: Stopped unless it is the current one. */
    private AudioService.PlayerState playerState(int position) {
        return playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.PlayerState.Stopped;
    }

    /**
     * Looked up on every call rather than held, so a row sees whatever map findCacheMap returns at
     * that moment, including null.
     */
    private static AudioCacheMap cacheMap() {
        return AudioCacheService.findCacheMap(CACHE_FILENAME);
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.get(position);
        holder.title.setText(item.title != null ? item.title : item.uri);
        // The activated state marks the current track whether or not it is playing.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        AudioService.PlayerState state = playerState(position);
        // Only a paused track shows the pause icon; playing, preparing and stopped rows all show
        // play.
        holder.icon.setImageResource(state == AudioService.PlayerState.Paused
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);

        // 0 means no status text. Playback state wins over cache state, so a cached track that is
        // playing reads as playing.
        int status = 0;
        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
            status = R.string.player_state_playing;
        } else if (state == AudioService.PlayerState.Paused) {
            status = R.string.player_state_paused;
        } else if (cacheMap() != null && item.isCacheable()) {
            switch (cacheMap().getState(item.uri)) {
                case QUEUED:
                    status = R.string.cache_state_queued;
                    break;
                case DOWNLOADING:
                    status = R.string.cache_state_downloading;
                    break;
                case ERROR:
                    status = R.string.cache_state_error;
                    break;
                // Any other cache state, such as NONE, shows downloaded only when the file is
                // already cached, and nothing otherwise.
                default:
                    status = cacheMap().isCached(item.uri) ? R.string.cache_state_downloaded : 0;
            }
        }
        holder.status.setText(status == 0 ? "" : context.getString(status));
    }

    /** Adds the actions of groups 11 to 19 that apply to the row's play and cache state. */
    private void addTrackActions(ContextMenu menu, int position) {
        AudioItem item = playlist.get(position);
        if (item == null) {
            return;
        }
        AudioService.PlayerState state = playerState(position);
        // The group ID names the action and the item ID carries the row position, so the screen's
        // menu handler reads both from the chosen item; exactly one of pause, listen or play is
        // added here.
        if (state == AudioService.PlayerState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (item.type.isStream()) {
            menu.add(15, position, 0, R.string.audio_context_menu_listen);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if (!item.type.isStream()) {
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
        }
        if (item.isCacheable()) {
            AudioCacheMap cache = cacheMap();
            // With no cache map the state counts as NONE, which falls through to the download
            // actions.
            CacheItem.CacheState cacheState = cache == null ? CacheItem.CacheState.NONE : cache.getState(item.uri);
            // A pending or running download can only be cancelled and a cached file can only be
            // deleted; otherwise both download-and-play and download-only are offered.
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cache != null && cache.isCached(item.uri)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Holds a row's views and is its own click and context-menu listener, so each event finds its
     * row through getAdapterPosition when it fires, not through the position the row was bound at.
     */
    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final ImageView icon;
        final TextView title;
        final TextView status;

        TrackHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.row_icon);
            title = (TextView) itemView.findViewById(R.id.row_title);
            status = (TextView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            contextMenuListener.onTrackContextMenu(menu, position);
            addTrackActions(menu, position);
        }
    }
}
