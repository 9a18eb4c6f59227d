/*
 * Makes a WebView act as a nested scrolling child, so a scrolling parent can take vertical drag
 * distance before and after the page scrolls itself. Every NestedScrollingChild method delegates
 * to one NestedScrollingChildHelper built in each constructor. onTouchEvent starts a nested scroll
 * on touch down, splits each move between parent and WebView, and stops on up, cancel or pointer
 * changes.
 */
package com.mivorio.dev137436.app280188;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	private int lastTouchY;
	/**
	 * Total distance the parent has shifted this view in its window during the current gesture;
	 * reset on each ACTION_DOWN.
	 */
	private int nestedOffsetY;
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];
	private NestedScrollingChildHelper nestedScrollHelper;


	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initNestedScrolling();
	}

	public NestedScrollWebView(Context context) {
		super(context);
		initNestedScrolling();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initNestedScrolling();
	}

	/**
	 * Must run before any delegating method is called, since each one dereferences the helper; the
	 * helper is built first so setNestedScrollingEnabled has a target.
	 */
	private void initNestedScrolling() {
		nestedScrollHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	// NestedScrollingChild interface
	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
							int[] offsetInWindow) {
		return nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		// Type 0 is the support library's touch input type, matching the type used to start and
		// stop.
		return nestedScrollHelper.hasNestedScrollingParent(0);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return nestedScrollHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();

		if(action == MotionEvent.ACTION_DOWN) {
			nestedOffsetY = 0;
		}

		// The raw Y is read before the shift below, so drag deltas use unshifted finger positions
		// while the WebView receives coordinates corrected for the parent's movement.
		final int eventY = (int) event.getY();
		event.offsetLocation(0, nestedOffsetY);

		boolean result = false;
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastTouchY = eventY;
				// start NestedScroll
				startNestedScroll(View.SCROLL_AXIS_VERTICAL);
				result = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_MOVE:
				// This copy carries the accumulated offset and gets this move's parent offsets too.
				final MotionEvent eventDup = MotionEvent.obtain(event);
				// Positive when the finger moves up; for example lastTouchY 300 and eventY 280
				// give 20.
				int deltaY = lastTouchY - eventY;

				// NestedPreScroll
				if(dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
					deltaY -= scrollConsumed[1];
					eventDup.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}

				int oldScrollY = getScrollY();
				lastTouchY = eventY - scrollOffset[1];
				// The WebView cannot scroll above 0, so the rest spills to the parent: oldScrollY
				// 10 and deltaY -30 give newScrollY 0, consumed -10 and unconsumed -20.
				int newScrollY = Math.max(0, oldScrollY + deltaY);
				deltaY -= newScrollY - oldScrollY;

				// NestedScroll
				if(dispatchNestedScroll(0, newScrollY - oldScrollY, 0, deltaY, scrollOffset)) {
					lastTouchY -= scrollOffset[1];
					eventDup.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}

				result = super.onTouchEvent(eventDup);
				// The copy came from obtain, so it is returned to the pool here.
				eventDup.recycle();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				stopNestedScroll();
				result = super.onTouchEvent(event);
				break;
		}

		// Actions not listed in the switch return false without reaching the WebView.
		return result;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		nestedScrollHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return nestedScrollHelper.startNestedScroll(axes, 0);
	}

	@Override
	public void stopNestedScroll() {
		nestedScrollHelper.stopNestedScroll(0);
	}

}
