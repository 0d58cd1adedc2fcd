/*
 * Binds a Playlist's items into RecyclerView rows and sends row taps and long presses back to the
 * screen as adapter positions. The adapter holds the playlist given at construction or later
 * through setPlaylist, and with no playlist it shows no rows. Each RowHolder inflates the row
 * layout passed in, gets its title and description from the AudioItem at its position, and is
 * marked activated when it is the playlist's current index and the player is not stopped.
 */
package com.evlanex.masterburungglatikpikat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and description, and the playing track's
 * row is marked. A tap and a long press reach the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Called with the tapped row's getAdapterPosition(), which RecyclerView gives as NO_POSITION
     * (-1) when the row's place is not known at that moment.
     */
    public interface PlaylistItemListener {
        void onPlaylistItemSelected(int index);
    }

    /**
     * Called while a long-pressed row builds its context menu, with the same position rule as a
     * tap.
     */
    public interface ContextMenuListener {
        void populateTrackMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final ContextMenuListener menuListener;
    /**
     * The row layout must hold views with the ids row_title and row_description, because RowHolder
     * looks both up and sets their text.
     */
    private final int rowLayout;
    /**
     * Not final so setPlaylist can swap it; null stands for an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public Object getItem(int index) {
        return (playlist != null) ? playlist.getItem(index) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ everywhere, so every bound row is rebound rather than a
        // single range.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params are resolved against it.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description uses GONE, not INVISIBLE, so the row keeps no blank space
        // for it.
        holder.description.setVisibility((item.description != null) && (item.description.length() > 0)
                ? View.VISIBLE : View.GONE);
        // Set on every bind, so a recycled row loses a mark left from an earlier position; the row
        // at the current index stays marked in any play state except Stopped.
        holder.itemView.setActivated((position == playlist.getCurrentIndex())
                && (playlist.playerState != AudioService.PlayState.Stopped));
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, not bind time, so rows that moved since their
            // last bind still report where they stand now.
            itemListener.onPlaylistItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.populateTrackMenu(menu, getAdapterPosition());
        }
    }
}
