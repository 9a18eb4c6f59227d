/*
 * Fills track rows from the playlist it is given and, optionally, from an audio cache. The
 * playlist supplies the items, the current index and the player's state. The cache is read only
 * for rows that are not the current track. Each setter redraws every row. A row holder remembers
 * the position it was last bound to and hands that position to the screen's click and context-menu
 * listeners.
 */
package com.mivorio.dev137436.app280188;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a track list: each shows the track's title, its date and length, and its state
 * (playing, paused or buffering for the player's current track, otherwise what the audio cache
 * knows: queued, downloading, downloaded...). A row layout names its views row_title,
 * row_details and row_status; any of them may be left out.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /** A screen that hears the adapter's row taps. */
    public interface AdapterClickListener extends ListItemListeners.ItemClickListener {
    }

    /** A screen that builds the adapter's row context menus. */
    public interface AdapterContextMenuListener extends ListItemListeners.ItemContextMenuListener {
    }

    private final Context context;
    private final ListItemListeners.ItemClickListener clickListener;
    private final ListItemListeners.ItemContextMenuListener contextMenuListener;
    private final int layoutRes;
    /**
     * Null unless the podcast constructor or setCache supplies it; with no cache, only the current
     * track shows a status.
     */
    private AudioCache cache;
    Playlist playlist;

    public AudioListAdapter(Context context, ListItemListeners.ItemClickListener clickListener,
            ListItemListeners.ItemContextMenuListener contextMenuListener, Playlist playlist, int layoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    /** A podcast list: rows in the podcast row layout, with the cache's states. */
    public AudioListAdapter(Context context, ListItemListeners.ItemClickListener clickListener,
            ListItemListeners.ItemContextMenuListener contextMenuListener, Playlist playlist, AudioCache cache) {
        this(context, clickListener, contextMenuListener, playlist, R.layout.audio_list_row_podcast);
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because any row's text or status may differ in the new playlist.
        notifyDataSetChanged();
    }

    public void setCache(AudioCache cache) {
        this.cache = cache;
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
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Stored before the null check, so taps on a row with no item still report its position.
        holder.position = position;
        if (item == null) {
            return;
        }
        setText(holder.title, item.title);
        String details = "";
        // No date is shown when the item has no date text or when parsing gives null.
        Date date = item.date.length() > 0 ? DateUtils2.parse(item.date) : null;
        if (date != null) {
            details = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        }
        // The length follows the date, joined by a middle dot, or stands alone when there is no
        // date.
        if (item.duration > 0) {
            details += (details.length() > 0 ? " \u00b7 " : "") + TimeFormatter.formatDuration(item.duration);
        }
        // When neither a date nor a length exists, the description takes the details line.
        setText(holder.details, details.length() > 0 ? details : item.description);
        // getItem returned non-null, so playlist is non-null here.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        setText(holder.status, statusText(item, current));
    }

    private String statusText(AudioItem item, boolean current) {
        // The player's state wins only on the current row; Stopped falls through to the cache's
        // state.
        if (current && playlist.playerState == AudioService.PlaybackState.Playing) {
            return context.getString(R.string.audio_playing);
        } else if (current && playlist.playerState == AudioService.PlaybackState.Paused) {
            return context.getString(R.string.audio_paused);
        } else if (current && playlist.playerState == AudioService.PlaybackState.Preparing) {
            return context.getString(R.string.audio_buffering);
        }
        // Checking hasItem first avoids reading the default state of an entry the cache does not
        // hold.
        if (cache == null || !cache.hasItem(item.uri)) {
            return "";
        }
        CacheItem.CacheState state = cache.getStatus(item.uri);
        // These four states show their own label. Any other state shows Downloaded only when the
        // cache reports the file as cached; otherwise the status stays empty.
        switch (state) {
            case QUEUED:
            case DOWNLOADING:
            case CANCELLED:
            case ERROR:
                return state.getLabel(context);
            default:
                return cache.isCached(item.uri) ? CacheItem.CacheState.DOWNLOADED.getLabel(context) : "";
        }
    }

    /**
     * Missing views are skipped, so a row layout may leave any of the three out. Empty or null
     * text hides the view.
     */
    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /** One row; a tap and a long press report the row's position to the screen. */
    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView details;
        final TextView status;
        /**
         * NO_POSITION until the first bind; taps and long presses are ignored until then.
         */
        int position = RecyclerView.NO_POSITION;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            details = itemView.findViewById(R.id.row_details);
            status = itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
