package com.mivorio.dev137436.app280188;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * The content screen's pages: one fragment per row of the items cursor, made by createFragment
 * with the cursor moved to the row.
 */
public abstract class ContentPagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;

    public ContentPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    public abstract Fragment createFragment(Cursor cursor);

    @Override
    public Fragment getItem(int position) {
        // The one cursor is shared by every page, so createFragment must read its row before
        // returning. The next getItem moves the cursor again.
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    @Override
    public int getCount() {
        // No cursor yet counts as no pages.
        return cursor == null ? 0 : cursor.getCount();
    }

    /** A new cursor may hold other items, so every page is built again. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void swapCursor(Cursor cursor) {
        // The old cursor is not closed here.
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return cursor;
    }
}
