package com.torlelor.SnoreSounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The screen's track list: a row for each item of the playlist with its title and description,
 * and on the current track a mark showing the playlist's player state. A tap on a row goes to
 * the PlaylistItemClickListener, a long press opens the row's context menu, which the
 * PlaylistChangeListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ItemViewHolder> {

    /** The mark's opacity on a current track that is stopped. */
    private static final int STOPPED_ALPHA = 0x60;

    /**
     * Receives the playlist index of the tapped row, read when the tap happens.
     */
    interface PlaylistItemClickListener {
        void onItemClick(int index);
    }

    interface PlaylistChangeListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;
        /** The playlist index of the item the row shows now. */
        int index;

        ItemViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.playlist_item_title);
            description = itemView.findViewById(R.id.playlist_item_description);
            state = itemView.findViewById(R.id.playlist_item_state);
        }
    }

    private final LayoutInflater inflater;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistChangeListener changeListener;
    private Playlist playlist;

    PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
                    PlaylistChangeListener changeListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.changeListener = changeListener;
        this.playlist = playlist;
    }

    /** Shows another playlist, or the same one changed. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since any item or the current index may have changed.
        notifyDataSetChanged();
    }

    /** The item at index, null for none. */
    AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemViewHolder holder = new ItemViewHolder(
                inflater.inflate(R.layout.playlist_item, parent, false));
        // Both listeners are set once per holder and read holder.index when they fire, so a
        // recycled row reports the item it shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onItemClick(holder.index);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                if (changeListener != null) {
                    changeListener.onCreateContextMenu(menu, holder.index);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // Must be set on every bind; the click and context menu listeners depend on it.
        holder.index = position;
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // Rows are recycled, so the mark has to be hidden on every other row or a former current
        // row would keep showing it.
        if (playlist != null && playlist.isCurrentIndex(position)) {
            AudioService.PlayerState state = playlist.playerState;
            holder.state.setImageResource(state == AudioService.PlayerState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            // Stopped and playing both show the play icon; only the opacity tells them apart, 0x60
            // of 0xFF (about 38%) for stopped.
            holder.state.setImageAlpha(state == AudioService.PlayerState.Stopped ? STOPPED_ALPHA : 0xFF);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // No playlist shows an empty list rather than failing.
        return playlist != null ? playlist.size() : 0;
    }
}
