// Stand-in for the support library's NestedScrollingChildHelper: does a nested scrolling child's
// part through its ancestors' framework nested scrolling hooks (ViewParent, API 21); field a is
// whether nested scrolling is enabled.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {
    public boolean a;
    private final View view;
    private ViewParent parent;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        if (a && !enabled) {
            stopNestedScroll(0);
        }
        a = enabled;
    }

    public boolean hasNestedScrollingParent(int type) {
        return parent != null;
    }

    /** Finds the nearest ancestor that takes the nested scroll. */
    public boolean startNestedScroll(int axes, int type) {
        if (parent != null) {
            return true;
        }
        if (a) {
            View child = view;
            for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
                if (p.onStartNestedScroll(child, view, axes)) {
                    p.onNestedScrollAccepted(child, view, axes);
                    parent = p;
                    return true;
                }
                if (!(p instanceof View)) break;
                child = (View) p;
            }
        }
        return false;
    }

    public void stopNestedScroll(int type) {
        if (parent != null) {
            parent.onStopNestedScroll(view);
            parent = null;
        }
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        if (!a || parent == null) {
            return false;
        }
        int[] start = location();
        parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        moved(start, offsetInWindow);
        return true;
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (!a || parent == null || (dx == 0 && dy == 0)) {
            return false;
        }
        int[] taken = consumed != null ? consumed : new int[2];
        taken[0] = 0;
        taken[1] = 0;
        int[] start = location();
        parent.onNestedPreScroll(view, dx, dy, taken);
        moved(start, offsetInWindow);
        return taken[0] != 0 || taken[1] != 0;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return a && parent != null && parent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return a && parent != null && parent.onNestedPreFling(view, velocityX, velocityY);
    }

    private int[] location() {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    /** Tells how far the parent has moved the view in the window. */
    private void moved(int[] start, int[] offsetInWindow) {
        if (offsetInWindow != null) {
            int[] end = location();
            offsetInWindow[0] = end[0] - start[0];
            offsetInWindow[1] = end[1] - start[1];
        }
    }
}
