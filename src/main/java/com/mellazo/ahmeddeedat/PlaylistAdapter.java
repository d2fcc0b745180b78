package com.mellazo.ahmeddeedat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title, description and whether the row is the current, playing or paused
 * track. A tap plays the row through {@link ItemClickListener}; a long press opens the row's context menu,
 * which the screen fills and this adapter completes with the cache and playback actions that apply to the row.
 * Menu items carry the action as group id and the row position as item id.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface ItemClickListener {
        void onTrackSelected(int position);
    }

    interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is replaced, so every row is bound again.
        notifyDataSetChanged();
    }

    /** The item of the row, or null out of range. */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist yet, there are no rows.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Rows outside the list show empty text.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        holder.state.setText(stateText(position));
    }

    private String stateText(int position) {
        // Only the current row shows a state; every other row is blank.
        if (!playlist.isCurrentIndex(position)) {
            return "";
        }
        switch (playlist.playbackState) {
            case Playing:
                return context.getString(R.string.row_state_playing);
            case Paused:
                return context.getString(R.string.row_state_paused);
            case Preparing:
                return context.getString(R.string.row_state_preparing);
            default:
                // Stopped and any state without its own text read as the current track.
                return context.getString(R.string.row_state_current);
        }
    }

    /** Adds the actions the screens handle by group id (11-19) where they can act on the row's track. */
    private void addTrackActions(ContextMenu menu, int position) {
        // Nothing is added for a position outside the list, such as the NO_POSITION a row reports
        // while it is being laid out again.
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        boolean current = playlist.isCurrentIndex(position);
        // Only the current row can be playing or started. Started means playing or paused, not
        // preparing or stopped.
        boolean playing = current && playlist.playbackState == AudioService.PlaybackState.Playing;
        boolean started = playing || current && playlist.playbackState == AudioService.PlaybackState.Paused;
        if (item.isCacheable()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            // Group 13 pins the file on the first screen; the other screens cancel a download with it.
            menu.add(13, position, 0, context instanceof Audio38670 ? R.string.audio_context_menu_pin
                    : R.string.audio_context_menu_cancel_download);
        }
        if (item.isAsset()) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(15, position, 0, R.string.audio_context_menu_stream);
        }
        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (started) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Progress can be reset on any cacheable track, and on any other track once started.
        if (item.isCacheable() || started) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
        }
        if (item.isCacheable()) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen's items come first; the track actions are appended after them.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            addTrackActions(menu, getAdapterPosition());
        }
    }
}
