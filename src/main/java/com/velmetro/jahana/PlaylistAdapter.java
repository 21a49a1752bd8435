/*
 * Shows a Playlist in a RecyclerView. getItemCount and onBindViewHolder read the size, items,
 * current index and playbackState from the held playlist. Each TrackViewHolder hands taps and
 * context-menu requests, with its row's adapter position, to the two callbacks given at
 * construction. setPlaylist swaps the data and redraws every row.
 */
package com.velmetro.jahana;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track: its title, and for the current track the playback state. A tap plays the
 * track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int trackIndex);
    }

    public interface OnContextMenuProvider {
        void onCreateContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnContextMenuProvider menuProvider;
    /**
     * May be null. getItemCount then reports zero rows, so onBindViewHolder is never reached with
     * a null playlist.
     */
    Playlist playlist;

    PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnContextMenuProvider menuProvider,
                    Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuProvider = menuProvider;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, since the new playlist may differ from the old
        // one in size and order.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView adds the row itself. The parent only lets the
        // row's layout params be built for it.
        return new TrackViewHolder(inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrent(position);
        // A null item still sets empty text, so a recycled row keeps no old title.
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Only the current row shows the state, as its enum constant's name. Every other row gets
        // empty text, which clears what a recycled holder showed.
        holder.state.setText(current && playlist.playbackState != null ? playlist.playbackState.name() : "");
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            state = (TextView) itemView.findViewById(R.id.track_row_state);
            // The holder listens itself and reads its position when the event fires, so the index
            // stays right after rows move.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuProvider.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
