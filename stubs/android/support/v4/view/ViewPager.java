// Stand-in for the support library's ViewPager: lays its adapter's pages side by side, shows the
// current one, keeps its neighbours within the offscreen limit, and turns pages by a horizontal
// drag or by call.
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class ViewPager extends ViewGroup {
    /**
     * Hears a page being selected, the pages moving during a drag, and a drag starting (1) or
     * ending (0).
     */
    public interface OnPageChangeListener {
        void onPageSelected(int position);

        /**
         * Two arguments only; the support library's onPageScrolled also takes the offset in
         * pixels.
         */
        void onPageScrolled(int position, float positionOffset);

        /**
         * Only 1 and 0 arrive here; the support library also reports 2, settling, while a page
         * animates into place.
         */
        void onPageScrollStateChanged(int state);
    }

    private final SparseArray<Object> pages = new SparseArray<>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged();
        }
    };
    private final int touchSlop;
    private PagerAdapter adapter;
    private OnPageChangeListener listener;
    private int currentItem;
    private int offscreenPageLimit = 1;
    private float downX;
    private float downY;
    private boolean dragging;

    /**
     * There is no one-argument constructor, unlike the support library's ViewPager, so the pager
     * can only be built with attributes.
     */
    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
            for (int i = 0; i < pages.size(); i++) {
                this.adapter.destroyItem(this, pages.keyAt(i), pages.valueAt(i));
            }
            this.adapter.finishUpdate(this);
            pages.clear();
        }
        this.adapter = adapter;
        currentItem = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            populate();
        }
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = Math.max(1, limit);
        populate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Shows the page at the position; the page is shown at once. */
    public void setCurrentItem(int item, boolean smoothScroll) {
        // smoothScroll is ignored and the page jumps at once, where the support library animates
        // the move when it is true.
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != currentItem;
        currentItem = item;
        populate();
        scrollTo(currentItem * getWidth(), 0);
        if (changed && listener != null) {
            listener.onPageSelected(item);
        }
    }

    /** Builds the pages within the offscreen limit of the current one and lets the others go. */
    private void populate() {
        if (adapter == null) {
            return;
        }
        int first = Math.max(0, currentItem - offscreenPageLimit);
        int last = Math.min(adapter.getCount() - 1, currentItem + offscreenPageLimit);
        for (int i = pages.size() - 1; i >= 0; i--) {
            int position = pages.keyAt(i);
            if (position < first || position > last) {
                adapter.destroyItem(this, position, pages.valueAt(i));
                pages.removeAt(i);
            }
        }
        for (int position = first; position <= last; position++) {
            if (pages.get(position) == null) {
                pages.put(position, adapter.instantiateItem(this, position));
            }
        }
        adapter.finishUpdate(this);
        requestLayout();
    }

    private void dataChanged() {
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (adapter.getItemPosition(pages.valueAt(i)) == PagerAdapter.POSITION_NONE) {
                adapter.destroyItem(this, pages.keyAt(i), pages.valueAt(i));
                pages.removeAt(i);
            }
        }
        currentItem = Math.max(0, Math.min(currentItem, adapter.getCount() - 1));
        populate();
    }

    private int positionOf(View child) {
        for (int i = 0; i < pages.size(); i++) {
            if (adapter.isViewFromObject(child, pages.valueAt(i))) {
                return pages.keyAt(i);
            }
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = positionOf(child);
            int left = position * width + getPaddingLeft();
            if (position < 0) {
                child.layout(0, 0, 0, 0);
            } else {
                child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            }
        }
        if (!dragging) {
            scrollTo(currentItem * width, 0);
        }
    }

    /** Whether a view under the point scrolls itself horizontally by dx, so the drag is its own. */
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int scrolledX = x + v.getScrollX();
            int scrolledY = y + v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (scrolledX >= child.getLeft() && scrolledX < child.getRight()
                        && scrolledY >= child.getTop() && scrolledY < child.getBottom()
                        && canScroll(child, true, dx, scrolledX - child.getLeft(), scrolledY - child.getTop())) {
                    return true;
                }
            }
        }
        return checkV && v.canScrollHorizontally(-dx);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = ev.getX() - downX;
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)
                    && !canScroll(this, false, (int) dx, (int) ev.getX(), (int) ev.getY())) {
                setDragging(true);
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        int width = getWidth();
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(dx) > touchSlop) {
                    setDragging(true);
                }
                if (dragging && width > 0) {
                    int x = Math.max(0, Math.min(currentItem * width - (int) dx, (adapter.getCount() - 1) * width));
                    scrollTo(x, 0);
                    if (listener != null) {
                        listener.onPageScrolled(x / width, (x % width) / (float) width);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    setDragging(false);
                    // A drag over a third of the width turns the page; a shorter one springs back.
                    int turn = ev.getActionMasked() == MotionEvent.ACTION_CANCEL ? 0
                            : dx < -width / 3f ? 1 : dx > width / 3f ? -1 : 0;
                    // Turns by distance only, where the support library also turns a page on a
                    // fast fling shorter than this.
                    setCurrentItem(currentItem + turn, true);
                    scrollTo(currentItem * width, 0);
                }
                break;
        }
        return true;
    }

    private void setDragging(boolean dragging) {
        this.dragging = dragging;
        if (dragging && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (listener != null) {
            listener.onPageScrollStateChanged(dragging ? 1 : 0);
        }
    }
}
