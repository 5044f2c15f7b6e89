/*
 * Reads a Playlist into RecyclerView rows. Row count and contents come from the playlist field at
 * bind time, and setPlaylist swaps the playlist and redraws every row. The click and context-menu
 * listeners are attached once per inflated row, not per bind. Each one reads the row's position
 * when the event fires, so it stays correct after the holder is reused for another track.
 */
package com.ellador.lagufatinshidqialubislengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of the playlist: its title, with a marker on the current track. A tap plays
 * the track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextMenuListener {
        void onContextCreate(ContextMenu menu, int position);
    }

    /**
     * Null is allowed and shows no rows. Assigning this field directly does not refresh the list;
     * setPlaylist does.
     */
    public Playlist playlist;

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;

    public PlaylistAdapter(final Context context, final TrackClickListener clickListener,
                           final TrackContextMenuListener contextMenuListener, final Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // The whole list is replaced, so every row is rebound rather than diffed item by item.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is never reached with a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
        // The position is read at tap time because a holder moves between tracks. While a row is
        // being removed it can be RecyclerView.NO_POSITION (-1), and the listener receives that
        // value.
        holder.itemView.setOnClickListener(v -> clickListener.onTrackClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener((menu, v, menuInfo) ->
                contextMenuListener.onContextCreate(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position) {
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // INVISIBLE keeps the marker's space in the layout on rows that are not current.
        holder.marker.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView marker;

        TrackViewHolder(final View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_row_title);
            marker = itemView.findViewById(R.id.track_row_marker);
        }
    }
}
