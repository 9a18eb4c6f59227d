// Stand-in for the support library's LinearLayoutManager: rows one below the other, which is how
// the RecyclerView stand-in lays out its rows.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** Scrolls the list so that the row is at its top, once the rows are laid out. */
    public void scrollToPosition(final int position) {
        // This stub drops the call before a list is attached; the library keeps the position for
        // its next layout.
        if (recyclerView != null) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    View row = recyclerView.getChildAt(position);
                    if (row != null) {
                        recyclerView.scrollTo(0, 0);
                        recyclerView.scrollBy(0, row.getTop());
                    }
                }
            });
        }
    }

    /** The first row seen whole, or RecyclerView.NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY();
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View row = recyclerView.getChildAt(i);
                if (row.getTop() >= top && row.getBottom() <= top + recyclerView.getHeight()) {
                    return i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
