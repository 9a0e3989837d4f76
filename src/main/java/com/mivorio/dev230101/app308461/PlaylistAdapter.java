/*
 * Binds a Playlist to a RecyclerView: the row count and each row's data come from the list, and a
 * null list shows no rows. Each ViewHolder registers itself for clicks and context menus on its
 * row. It forwards both, with the row's adapter position, to the two listeners given at
 * construction. Swapping lists through setPlaylist redraws every row, including which one is
 * activated.
 */
package com.mivorio.dev230101.app308461;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as rows of title and description; the list's current row is shown activated.
 * A tap goes to the click listener and a long press opens the row's context menu, filled by the
 * menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface PlaylistAdapterClickListener {
        void onItemClick(int index);
    }

    public interface PlaylistAdapterMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final PlaylistAdapterClickListener clickListener;
    private final PlaylistAdapterMenuListener menuListener;
    /**
     * May be null; getItem and getItemCount then answer null and 0.
     */
    private Playlist playlist;

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the adapter's data is
            // being updated, so the listener may receive -1.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }

    PlaylistAdapter(Context context, PlaylistAdapterClickListener clickListener,
            PlaylistAdapterMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /** Shows another list. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every visible row, since nothing is known about what
        // changed.
        notifyDataSetChanged();
    }

    /** The item at the position, or null when there is none. */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // playlist is not null here: with a null list the count is 0 and no row is bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        // Text is set even when empty, so a recycled row does not keep the previous row's
        // description.
        holder.description.setText(item.description);
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // Set on every bind, so a recycled row loses the activated look unless it is at the
        // current index.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
