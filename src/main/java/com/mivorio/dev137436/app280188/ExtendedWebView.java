/*
 * Adds a horizontal-scroll test to a nested-scrolling web view and keeps both standard view
 * constructors.
 */
package com.mivorio.dev137436.app280188;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {

	public ExtendedWebView(Context context) {
		super(context);		
	}

	public ExtendedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    // Whether the content can scroll horizontally; a negative direction means towards the start.
    public final boolean canScrollInDirection(int direction) {
        int offset = computeHorizontalScrollOffset();
        // Range is the total content width minus the visible width, so zero means the content fits
        // and neither direction can scroll.
        int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            // The comparison uses range minus one, so with a range of 500 an offset of 499 already
            // counts as the end.
            return offset < range - 1;
        }
    }
	
}
