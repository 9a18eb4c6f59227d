package com.mivorio.dev137436.app280188;

import android.view.ContextMenu;

/**
 * What a screen hears from the rows of its track list.
 */
public final class ListItemListeners {
    /**
     * Only holds the interfaces; never instantiated.
     */
    private ListItemListeners() {
    }

    /** A row was tapped. */
    public interface ItemClickListener {
        /**
         * position is the row's index in the list.
         */
        void onItemClick(int position);
    }

    /** A row's context menu (long press) is being built. */
    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }
}
