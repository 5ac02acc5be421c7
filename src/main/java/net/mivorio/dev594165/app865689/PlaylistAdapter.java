/*
 * Binds playlist items to recycled rows. Each row shows the item's title, or its uri when the
 * title is empty, an optional description, and on the current row an icon for the playback state.
 * Taps and long-press menus read the row's position when they fire and pass it to the screen's
 * listeners. Menu entries use the group id for the action and the row position as item id, so one
 * handler can tell both apart.
 */
package net.mivorio.dev594165.app865689;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist screen: title, description and the play/pause mark of the current row.
 * A long press opens the row menu: the screen's entries, then the row's cache and player entries.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    // Row menu groups whose handlers all four screens have (15 shares 14's handler).
    private static final int CACHE = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY = 14;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int RESET = 18;
    private static final int DELETE = 19;

    private final Context ctx;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null; where it is used directly, a null check on the item has already ruled that out.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context ctx, ItemClickListener click, ContextMenuListener menu, Playlist playlist,
                           int rowLayoutRes) {
        this.ctx = ctx;
        this.clickListener = click;
        this.menuListener = menu;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Rebinds every row, since the old and new lists are not compared.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null when there is no playlist or no such row. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder and read the position when they fire, because a
        // recycled holder is later bound to other rows.
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(ctx).inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position can be RecyclerView.NO_POSITION (-1) while the data changes; it
                    // is passed on unchanged.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (menuListener != null) {
                    // The screen's own entries go first, then the shared row entries.
                    menuListener.onCreateItemContextMenu(menu, position);
                }
                addRowEntries(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // No playlist or a stale position: the row keeps whatever it showed before.
        if (item == null) {
            return;
        }
        if (holder.title != null) {
            holder.title.setText(item.title.length() > 0 ? item.title : item.uri);
        }
        if (holder.description != null) {
            holder.description.setText(item.description);
            holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        boolean current = playlist.isCurrentIndex(position);
        // Activated marks the current row for layouts whose background reacts to that state.
        holder.itemView.setActivated(current);
        if (holder.state != null) {
            // 0 clears the image, so the other rows, and the current row when stopped, show no
            // icon.
            int icon = 0;
            if (current) {
                switch (playlist.playerState) {
                    case Playing:
                    case Preparing:
                        // Preparing shares the play icon with Playing.
                        icon = android.R.drawable.ic_media_play;
                        break;
                    case Paused:
                        icon = android.R.drawable.ic_media_pause;
                        break;
                    default:
                        break;
                }
            }
            holder.state.setImageResource(icon);
        }
    }

    /** Appends the row's cache entries (cacheable items only), Play, and the player entries (current row only). */
    private void addRowEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        // Also covers a null playlist, so playlist is non-null below.
        if (item == null) {
            return;
        }
        if (item.isCacheable()) {
            // The group picks the action and the item id carries the row, so one handler per group
            // serves every row.
            menu.add(CACHE, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            menu.add(CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(DELETE, position, 0, R.string.audio_context_menu_delete_download);
        }
        // Play is offered on every row, cacheable or not.
        menu.add(PLAY, position, 0, R.string.audio_context_menu_play);
        if (playlist.isCurrentIndex(position)) {
            menu.add(PAUSE, position, 0, R.string.audio_context_menu_pause);
            menu.add(STOP, position, 0, R.string.audio_context_menu_stop);
            menu.add(RESET, position, 0, R.string.audio_context_menu_restart);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            // Each view is optional in a row layout; only the title is expected.
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (ImageView) itemView.findViewById(R.id.row_state);
        }
    }
}
