/*
 * Binds a Playlist to RecyclerView rows and forwards taps and long-presses to listeners supplied
 * by the owner. Each bind reads the current index and player state from the playlist, and the
 * download state from the cache map registered under CACHE_FILENAME. Callers must therefore notify
 * the adapter when either of these changes. The status line joins the player part and the cache
 * part with " · " and is hidden when both are empty.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the track list: title, description (or uri) and a status line. The current track
 * has a bold title and says whether it is playing; remote tracks show their cache state.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Assigning this field directly does not refresh the rows; setPlaylist does.
     */
    public Playlist playlist;
    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list.
        return playlist != null ? playlist.getSize() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not bind time, so it follows rows that have
                // moved since they were bound.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // Long-press opens the item's context menu; its choices reach the activity's
        // onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getItemCount returns zero for a null playlist, so no bind happens without one.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // The typeface is set in both directions because rows are recycled; otherwise a row that
        // was once current would stay bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description != null && item.description.length() > 0 ? item.description : item.uri);
        // Also set in both directions, for the same recycling reason.
        holder.itemView.setActivated(current);

        String status = "";
        // Any state other than Playing or Paused shows the plain current label.
        if (current) {
            status = context.getString(playlist.playerState == AudioService.State.Playing ? R.string.audio_item_now_playing
                    : playlist.playerState == AudioService.State.Paused ? R.string.audio_item_paused : R.string.audio_item_current);
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioCacheMap.CACHE_FILENAME);
        // Local and asset tracks, and tracks with no cache entry, get no cache label. hasItem is
        // checked first, so getItem's empty fallback is never shown.
        if (item.isRemote() && cacheMap != null && cacheMap.hasItem(item.uri)) {
            CacheItem cacheItem = cacheMap.getItem(item.uri);
            int label = cacheLabel(cacheItem.status, current);
            // Example: for the current row with status PLAYING and downloaded set, cacheLabel
            // gives 0. The downloaded label is then used, so the line shows the now-playing label,
            // " · ", then the downloaded label.
            if (label == 0 && cacheItem.downloaded) {
                label = R.string.audio_item_downloaded;
            }
            if (label != 0) {
                status = status.length() > 0 ? status + " · " + context.getString(label) : context.getString(label);
            }
        }
        holder.status.setText(status);
        // GONE rather than INVISIBLE, so rows without a status take up no space.
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /** The player states are left out for the current row, which already shows them. */
    private static int cacheLabel(CacheItem.CacheStatus status, boolean current) {
        switch (status) {
            case QUEUED: return R.string.audio_item_queued;
            case DOWNLOADING: return R.string.audio_item_downloading;
            case DOWNLOADED: return R.string.audio_item_downloaded;
            case CANCELLED: return R.string.audio_item_download_cancelled;
            case ERROR: return R.string.audio_item_download_failed;
            case PLAYING: return current ? 0 : R.string.audio_item_playing;
            case STREAMING: return current ? 0 : R.string.audio_item_streaming;
            case PAUSED: return current ? 0 : R.string.audio_item_paused;
            // NONE and any other status have no label.
            default: return 0;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title, description, status;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.audio_item_title);
            description = (TextView) view.findViewById(R.id.audio_item_description);
            status = (TextView) view.findViewById(R.id.audio_item_status);
        }
    }
}
