/*
 * Shows a Playlist in a RecyclerView. The adapter reads items and the size from the playlist and
 * inflates each row from the layout id given at construction. For the playlist's current index it
 * binds a play or pause mark. Each row holder registers itself as its row's click and context-menu
 * listener, and passes both events to the two listener interfaces together with the row's adapter
 * position. A null playlist reads as an empty list, and setPlaylist swaps the playlist and rebinds
 * every row.
 */
package com.mivorio.dev27966.app197686;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, and a mark on the current track showing whether it
 * plays or is paused. A tap and a long press (the context menu) go to the listeners with the
 * row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        // The inflater is fetched once from the context and reused for every row this adapter
        // creates.
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this call the RecyclerView keeps the rows bound from the old playlist; passing
        // null empties the list because getItemCount then returns 0.
        notifyDataSetChanged();
    }

    /** The item of a row, or null where there is none. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row's layout params resolve against it, but attachToRoot is
        // false because RecyclerView attaches the view itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The playlist is used without a null check: RecyclerView only binds positions below
        // getItemCount, which is 0 when the playlist is null.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // 0 means no mark. Holders are reused, so a row that is not current must have its image
        // cleared to null, or it would keep the mark from an earlier binding.
        int mark = 0;
        if (playlist.isCurrentIndex(position)) {
            // The current row shows the pause drawable only when the player state is Paused; every
            // other state shows the play drawable.
            mark = playlist.playerState == AudioService.PlayerState.Paused ? R.drawable.ic_pause_black_24dp
                    : R.drawable.ic_play_black_24dp;
        }
        holder.state.setImageDrawable(mark == 0 ? null : holder.state.getResources().getDrawable(mark));
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it follows moves since binding; while the row
            // is being removed it can be RecyclerView.NO_POSITION (-1), which reaches the listener
            // unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
