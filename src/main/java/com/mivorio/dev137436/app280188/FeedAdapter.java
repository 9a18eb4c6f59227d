/*
 * Turns the rows of an item cursor into list rows and sends taps back to the caller. swapCursor
 * and setColor store their value and redraw every row. onBindViewHolder moves the one shared
 * cursor to the row's position and reads its columns by name through string(). It gives texts and
 * dates to an ItemBindingHelper and thumbnails to Glide. The click handlers, set once per view
 * holder, move that same cursor before calling a listener, so the cursor stays wherever the last
 * bind or tap left it.
 */
package com.mivorio.dev137436.app280188;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * The feed list's rows, bound from the items cursor: thumbnail, title, date, summary and a share
 * button. A tap on a row or on its share button hands the listener the cursor moved to that row.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(Cursor cursor, int position);
    }

    public interface OnItemShareListener {
        void onItemShare(Cursor cursor, int position);
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final AspectRatioImageView thumbnail;
        final TextView title;
        final TextView date;
        final TextView summary;
        final View share;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            title = itemView.findViewById(R.id.title);
            date = itemView.findViewById(R.id.date);
            summary = itemView.findViewById(R.id.summary);
            share = itemView.findViewById(R.id.share);
        }
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemShareListener shareListener;
    private final boolean highlightEnabled;
    private final int[] aspectRatio;
    private final ItemBindingHelper binding;
    private Cursor cursor;
    /**
     * -1 means no colour has been given yet; onBindViewHolder then leaves the title's colour as
     * the layout set it.
     */
    private int color = -1;

    /**
     * @param highlightEnabled titles take the colour given to setColor
     * @param aspectRatio "width:height" of the space a thumbnail takes while it loads
     */
    public FeedAdapter(Context context, OnItemClickListener clickListener, OnItemShareListener shareListener,
            boolean highlightEnabled, String aspectRatio) {
        this.context = context;
        this.clickListener = clickListener;
        this.shareListener = shareListener;
        this.highlightEnabled = highlightEnabled;
        // "16:9" gives {16, 9}; text without a colon, or with a side that is not a number, makes
        // the constructor throw.
        String[] sides = aspectRatio.split(":");
        this.aspectRatio = new int[] { Integer.parseInt(sides[0]), Integer.parseInt(sides[1]) };
        // The screen's own helper is used when the context is a MivorioActivity that returns one;
        // otherwise a new helper is made.
        ItemBindingHelper helper = context instanceof MivorioActivity ? ((MivorioActivity) context).getItemBindingUtils() : null;
        binding = helper != null ? helper : new ItemBindingHelper();
    }

    public void swapCursor(Cursor cursor) {
        // The old cursor is only dropped, not closed, so whoever supplied it still owns it.
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    /** The toolbar's colour, for the titles. */
    public void setColor(int color) {
        this.color = color;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.rss_list_row, parent, false));
        holder.itemView.setOnClickListener(v -> {
            // getAdapterPosition is -1 while the row is being removed or not yet laid out, and
            // moveToPosition(-1) returns false, so a stale tap calls no listener.
            if (cursor != null && cursor.moveToPosition(holder.getAdapterPosition())) {
                clickListener.onItemClick(cursor, holder.getAdapterPosition());
            }
        });
        holder.share.setOnClickListener(v -> {
            if (cursor != null && cursor.moveToPosition(holder.getAdapterPosition())) {
                shareListener.onItemShare(cursor, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The cursor is not null here, because getItemCount reports no rows without one.
        cursor.moveToPosition(position);
        binding.bindText(holder.title, string("title"));
        if (highlightEnabled && color != -1) {
            holder.title.setTextColor(color);
        }
        binding.bindDate(holder.date, string("pubdate"));
        String summary = string("summary");
        // string() turns a SQL null into "", so an empty or missing summary falls back to the
        // description and then to the content.
        if (summary.isEmpty()) summary = string("description");
        if (summary.isEmpty()) summary = string("content");
        binding.bindText(holder.summary, summary);
        String thumb = string("thumb");
        holder.thumbnail.setVisibility(thumb.isEmpty() ? View.GONE : View.VISIBLE);
        if (!thumb.isEmpty()) {
            ShapeDrawable placeholder = new ShapeDrawable();
            // The placeholder's intrinsic size carries the ratio, for example 16 by 9 for "16:9",
            // so the grey box has the thumbnail's proportion until the image arrives.
            placeholder.setIntrinsicWidth(aspectRatio[0]);
            placeholder.setIntrinsicHeight(aspectRatio[1]);
            placeholder.getPaint().setColor(Color.LTGRAY);
            Glide.with(context).load(thumb).placeholder(placeholder).into(holder.thumbnail);
        }
    }

    private String string(String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor's projection lacks
        // the column.
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        return value == null ? "" : value;
    }
}
