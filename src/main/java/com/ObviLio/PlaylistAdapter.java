/*
 * Binds a Playlist to RecyclerView rows inflated from the layout the caller passes in.
 * onBindViewHolder fills each row from the track, the playlist's current index and the shared
 * cache map, reading them again on each bind. setPlaylist swaps the data and rebinds every row.
 * Each RowHolder sends taps and context-menu creation to the two listeners with the row's current
 * adapter position.
 */
package com.ObviLio;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen's track list: one row per track with its title and description, the current track
 * marked (bold title, now-playing dot). A tap and a long press (context menu) go to the screen
 * with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onPlaylistItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final Context context;
    private final int rowLayoutRes;
    /**
     * May be null: getItemCount then reports 0, so RecyclerView binds no rows and
     * onBindViewHolder's unguarded playlist reads are not reached.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound; without this, visible rows would
        // keep the old tracks and count.
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row's layout params are resolved.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Holders are recycled, so the typeface is set both ways; otherwise a row once bound as
        // current would stay bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // A null or empty description is removed from the layout rather than left as a blank line.
        holder.description.setVisibility(isEmpty(item.description) ? View.GONE : View.VISIBLE);
        String cacheState = cacheStateText(item);
        holder.cacheState.setText(cacheState);
        holder.cacheState.setVisibility(isEmpty(cacheState) ? View.GONE : View.VISIBLE);
        // INVISIBLE, unlike GONE, keeps the dot's space in the row.
        holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    /** The track's download cache state, shown under the description. */
    String cacheStateText(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheService.SHARED_CACHE_FILE);
        // A missing map or an unknown uri gives "", which the bind step turns into a GONE label.
        if (cache == null || !cache.hasItem(item.uri)) {
            return "";
        }
        switch (cache.getItemStatus(item.uri)) {
            case QUEUED:
                return context.getString(R.string.cache_state_queued);
            case DOWNLOADING:
                return context.getString(R.string.cache_state_downloading);
            case DOWNLOADED:
                return context.getString(R.string.cache_state_downloaded);
            case ERROR:
                return context.getString(R.string.cache_state_error);
            default:
                // Any other status shows "downloaded" only for a pinned item, and nothing
                // otherwise.
                return cache.getItem(item.uri).pinned ? context.getString(R.string.cache_state_downloaded) : "";
        }
    }

    /**
     * Null-safe, so a missing description or cache text hides its view instead of throwing.
     */
    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView cacheState;
        final View nowPlaying;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            cacheState = (TextView) row.findViewById(R.id.row_cache_state);
            nowPlaying = row.findViewById(R.id.row_now_playing);
            row.setOnClickListener(this);
            // This also makes the row long-clickable: a long press opens its context menu.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // getAdapterPosition is NO_POSITION while the row's data is being removed or changed
            // and not yet laid out; the check keeps -1 from reaching the listener, and a null
            // listener makes the tap a no-op.
            if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
                itemClickListener.onPlaylistItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // Same guard as onClick: with no position or no listener, the menu is left unfilled.
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                contextMenuListener.onCreateRowContextMenu(menu, position);
            }
        }
    }
}
