package com.mivorio.dev137436.app280188;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pager of web pages: a drag goes to the article's web view while it can still scroll that way,
 * and turns the page after that.
 */
public class WebViewPager extends ViewPager {
    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ExtendedWebView) {
            // Same sign as ViewPager, which asks children canScrollHorizontally(-dx). A drag to
            // the right (dx > 0) needs the page to scroll left.
            return ((ExtendedWebView) v).canScrollInDirection(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
