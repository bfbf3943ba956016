/*
 * The adapter reads every row from the Playlist in its field. Rows report their adapter position
 * to the screen's listeners, and setPlaylist swaps the list and redraws everything. With no
 * playlist it shows no rows.
 */
package com.soltenia.jefactorymp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks by title, the current one marked; rows pass taps and long-presses to
 * the screen.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface OnItemClickListener {
        void onItemClicked(int index);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int index);
    }

    /**
     * Each holder listens to its own row. It reports getAdapterPosition, which can be
     * RecyclerView.NO_POSITION (-1) when the row is no longer bound to an item, and passes that
     * value on unchecked.
     */
    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;

        TrackHolder(View view) {
            super(view);
            // The row layout must hold a TextView with this id; without one, title is null and
            // binding fails.
            title = (TextView) view.findViewById(android.R.id.text1);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null)
                clickListener.onItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            if (contextMenuListener != null)
                contextMenuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * The field may be null: getItemCount then reports 0, so onBindViewHolder is never asked to
     * read it.
     */
    Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
            ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new list can differ in length and order, so every row is rebound instead of
        // notifying single changes.
        notifyDataSetChanged();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row gets its layout params; RecyclerView attaches the view
        // itself, hence false.
        return new TrackHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // The current row is marked twice: a bold title, and the activated state that state-list
        // drawables in the row can react to.
        boolean current = playlist.isCurrent(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getCount() : 0;
    }
}
