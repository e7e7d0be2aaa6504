/*
 * RecyclerView adapter that draws each track of a Playlist as one TextView row, bold and prefixed
 * with CURRENT_MARK when the row is the playlist's current index. Clicks and context menus on a
 * row go to the listeners with the row's adapter position. setPlaylist swaps the data and redraws
 * every row.
 */
package com.dranelix.LaguWaliBand;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked.
 */
public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.TrackHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * The prefix of the current track's row, added before its title.
     */
    static final String CURRENT_MARK = "\u25B6 ";

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * May be null; the adapter then reports no rows, and getItem returns null.
     */
    private Playlist playlist;

    public AudioAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout's root must be a TextView, since the holder keeps it as one.
        return new TrackHolder((TextView) inflater.inflate(R.layout.audio_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // A null or empty title shows the uri instead; e.g. title "" and uri "a.mp3" on the
        // current row reads CURRENT_MARK + "a.mp3" in bold.
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        holder.title.setText(current ? CURRENT_MARK + title : title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * An inner class so it can reach the adapter's listeners. It registers itself for clicks and
     * context menus on its own row view.
     */
    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;

        TrackHolder(TextView title) {
            super(title);
            this.title = title;
            title.setOnClickListener(this);
            title.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition is RecyclerView.NO_POSITION (-1) for a row whose position is
                // pending after a data change, so listeners may receive -1.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
