/*
 * Binds a Playlist's tracks to RecyclerView rows and passes row taps and long-press menus to the
 * screen through two listener interfaces. onCreateViewHolder builds each row once and wires both
 * listeners to the holder's current adapter position. onBindViewHolder refills the row from the
 * playlist's item, current index and playback state, and from the screen's offline cache.
 * setPlaylist swaps in a new Playlist and redraws every row; with no playlist the list is empty.
 */
package com.fenrevio.KicauLovebirdOffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of an audio screen's track list. The current track's title is bold and its row_state
 * icon shows whether it plays or is paused; both come from the Playlist (current index and
 * playbackState), so the screen redraws the list after each state broadcast.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    /**
     * Told the row's adapter position when a row is tapped.
     */
    interface ItemClickListener
    {
        void onTrackSelected(int position);
    }

    /**
     * Lets the screen add its own entries to a row's long-press menu; the adapter's cache entries
     * come after them.
     */
    interface ContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Keeps the row's child views so binding does not search the layout each time.
     */
    static class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final ImageView state;
        final TextView cacheState;

        RowHolder(View row)
        {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            cacheState = row.findViewById(R.id.row_cache_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * The row layout must contain row_title, row_description, row_state and row_cache_state views,
     * because the holder looks them up and binding uses them all.
     */
    private final int rowLayoutRes;
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayoutRes)
    {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * @return the track at the position, null when there is none
     */
    AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        // A null playlist gives 0 rows, so onBindViewHolder is never asked for a row in that case.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The position is read when the row is tapped, not when the holder is made,
                // because a recycled holder is rebound to other positions.
                itemClickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        // Registering the listener makes the row long-clickable; the screen fills the menu.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                int position = holder.getAdapterPosition();
                contextMenuListener.onCreateTrackContextMenu(menu, position);
                // The offline-cache actions, decoded by the screens' onContextItemSelected.
                AudioItem item = getItem(position);
                // Only downloadable, non-live tracks get the cache actions. Each entry's item id
                // is the row position, so the handler can tell which track was chosen.
                if (item != null && item.isDownloadable() && !item.source.isLive()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // Rows are bound only for positions below getItemCount, so the playlist is non-null here.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        boolean hasDescription = item.description != null && !item.description.isEmpty();
        holder.description.setText(hasDescription ? item.description : "");
        // A null or empty description is set to GONE, so the row takes no space for it.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        boolean current = position == playlist.getCurrentIndex();
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Every row but the current one counts as Stopped and gets no icon. Preparing shows the
        // same icon as Playing.
        AudioService.PlaybackState state = current ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.state.setImageResource(R.drawable.ic_row_playing);
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_row_paused);
        } else {
            holder.state.setImageDrawable(null);
        }
        AudioCacheMap cache = AudioCacheMap.forScreen(playlist.ownerClass);
        // When the screen has no cache map, the value is 0, which means no cache label.
        int cacheText = (cache != null ? cache.getItem(item.uri).getStateText() : 0);
        // setText is skipped for 0 because it is not a string resource id; the label is hidden
        // instead.
        if (cacheText != 0) {
            holder.cacheState.setText(cacheText);
        }
        holder.cacheState.setVisibility(cacheText != 0 ? View.VISIBLE : View.GONE);
    }
}
