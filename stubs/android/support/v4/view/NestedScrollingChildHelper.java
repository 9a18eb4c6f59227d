// Stand-in for the support library's NestedScrollingChildHelper: carries a view's nested
// scrolling to the nearest ancestor that accepts it, through the framework's ViewParent calls.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {
    private final View view;
    /** The ancestor that accepted the current nested scroll; null between gestures. */
    private ViewParent parent;
    /** Whether nested scrolling is enabled for the view. */
    private boolean nestedScrollingEnabled;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        if (nestedScrollingEnabled && !enabled) {
            stopNestedScroll(0);
        }
        nestedScrollingEnabled = enabled;
    }

    public boolean isNestedScrollingEnabled() {
        return nestedScrollingEnabled;
    }

    /**
     * The type is ignored: one parent serves touch and non-touch scrolls alike, unlike the support
     * helper, which keeps one per type.
     */
    public boolean hasNestedScrollingParent(int type) {
        return parent != null;
    }

    /** Finds the nearest ancestor that takes a scroll along the axes; true when one does. */
    public boolean startNestedScroll(int axes, int type) {
        if (parent != null) {
            return true;
        }
        if (nestedScrollingEnabled) {
            View child = view;
            for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
                if (p.onStartNestedScroll(child, view, axes)) {
                    parent = p;
                    p.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (!(p instanceof View)) {
                    break;
                }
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

    /** Hands the scroll step to the parent; offsetInWindow gets how far that moved the view. */
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
            int[] offsetInWindow) {
        if (!nestedScrollingEnabled || parent == null) {
            return false;
        }
        if (dxConsumed == 0 && dyConsumed == 0 && dxUnconsumed == 0 && dyUnconsumed == 0) {
            clear(offsetInWindow);
            return false;
        }
        int[] start = location(offsetInWindow);
        parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        moved(start, offsetInWindow);
        return true;
    }

    /** Offers the scroll step to the parent first; consumed gets what the parent took. */
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (!nestedScrollingEnabled || parent == null) {
            return false;
        }
        if (dx == 0 && dy == 0) {
            clear(offsetInWindow);
            return false;
        }
        int[] start = location(offsetInWindow);
        if (consumed == null) {
            consumed = new int[2];
        }
        consumed[0] = 0;
        consumed[1] = 0;
        parent.onNestedPreScroll(view, dx, dy, consumed);
        moved(start, offsetInWindow);
        return consumed[0] != 0 || consumed[1] != 0;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollingEnabled && parent != null && parent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollingEnabled && parent != null && parent.onNestedPreFling(view, velocityX, velocityY);
    }

    private int[] location(int[] offsetInWindow) {
        if (offsetInWindow == null) {
            return null;
        }
        view.getLocationInWindow(offsetInWindow);
        return new int[] {offsetInWindow[0], offsetInWindow[1]};
    }

    private void moved(int[] start, int[] offsetInWindow) {
        if (offsetInWindow != null) {
            view.getLocationInWindow(offsetInWindow);
            offsetInWindow[0] -= start[0];
            offsetInWindow[1] -= start[1];
        }
    }

    private static void clear(int[] offsetInWindow) {
        if (offsetInWindow != null) {
            offsetInWindow[0] = 0;
            offsetInWindow[1] = 0;
        }
    }
}
