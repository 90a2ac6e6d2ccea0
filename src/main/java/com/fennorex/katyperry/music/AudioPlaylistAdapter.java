/*
 * Binds a Playlist to RecyclerView rows. Each row shows the track's title, and its description
 * only when there is one. The current track is drawn bold on the track_row_current colour. Taps
 * and long presses are passed to the two listeners with the row's adapter position. setPlaylist
 * swaps the data and redraws every row.
 */
package com.fennorex.katyperry.music;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows a playlist's tracks as rows (title and description), the current track marked. */
public class AudioPlaylistAdapter extends RecyclerView.Adapter<AudioPlaylistAdapter.TrackHolder> {

    /** Told when a row is tapped. */
    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    /** Fills the context menu that a long press on a row opens. */
    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final int currentColor;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    private Playlist playlist;

    public AudioPlaylistAdapter(Context ctx, OnTrackClickListener clickListener,
            OnTrackContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(ctx);
        // The highlight colour is resolved once, when the adapter is created.
        this.currentColor = ContextCompat.getColor(ctx, R.color.track_row_current);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, since the new playlist can differ anywhere.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows, so onBindViewHolder never runs without one.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        String description = item == null ? null : item.description;
        holder.title.setText(item == null ? null : item.title);
        holder.description.setText(description);
        // An empty description is hidden with GONE, so the row takes no space for it.
        holder.description.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (current) {
            holder.itemView.setBackgroundColor(currentColor);
        } else {
            // Rows are recycled, so a row that was once current gets its original background back
            // instead of keeping the highlight.
            holder.itemView.setBackground(holder.normalBackground);
        }
    }

    /** One row: a tap selects the track, a long press opens its context menu. */
    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title, description;
        final Drawable normalBackground;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_row_title);
            description = view.findViewById(R.id.track_row_description);
            // Saved before any binding changes the background, so it is the layout's own drawable.
            normalBackground = view.getBackground();
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition is passed on unchecked; for a row no longer in the adapter it
                // is RecyclerView.NO_POSITION (-1).
                clickListener.onTrackSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                // The listener fills the menu; nothing is added when it is null.
                menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
