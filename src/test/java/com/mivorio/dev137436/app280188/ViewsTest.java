/*
 * Runs two Robolectric view tests: an AspectRatioImageView sized from its bitmap when its named
 * ancestor is absent, and a NestedScrollWebView whose parent moves it during a drag. The
 * TouchedWebView shadow records the y of each event reaching WebView's own onTouchEvent, which is
 * how the second test sees what the web view is told.
 */
package com.mivorio.dev137436.app280188;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebView;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ViewsTest.TouchedWebView.class)
public class ViewsTest {
    /** Keeps where the WebView's own touch handling is told the finger is. */
    @Implements(WebView.class)
    public static class TouchedWebView extends ShadowWebView {
        /**
         * Static and shared across tests, so the drag test clears it before its gesture.
         */
        static final List<Float> seen = new ArrayList<>();

        @Implementation(methodName = "onTouchEvent")
        protected boolean touched(MotionEvent event) {
            seen.add(event.getY());
            return true;
        }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aspectRatioImageKeepsTheSpecWhenItsAncestorIsNotThere() {
        // recycler is not among this activity's views, since the image alone becomes the content
        // view.
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width").addAttribute(R.attr.ancestorId, "@id/recycler")
                .addAttribute(R.attr.ancestorWidthRatio, "0.5").build());
        image.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        activity.setContentView(image);

        image.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        // 150 is the exact width of 300 times the bitmap's 50/100 ratio, and it fits under the 400
        // AT_MOST bound.
        assertEquals(150, image.getMeasuredHeight());
    }

    /** The parent takes each step of the drag by moving the web view up with the finger. */
    @Test
    public void nestedScrollWebViewSeesTheDragSteadyWhileTheParentMovesIt() {
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                target.offsetTopAndBottom(-dy);
                consumed[1] = dy;
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(activity);
        parent.addView(web);
        activity.setContentView(parent);
        TouchedWebView.seen.clear();

        // Each event is where the parent would hand it on: relative to the web view as it is then.
        long start = SystemClock.uptimeMillis();
        // A down at y 100, then moves at 90, 80 and 70 in the parent's frame, 10 ms apart.
        for (int y = 100; y >= 70; y -= 10) {
            int action = y == 100 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Subtracting the current top turns the parent-frame y into the web view's own, since
            // the parent shifts the view between steps.
            web.dispatchTouchEvent(MotionEvent.obtain(start, start + 100 - y, action, 50, y - web.getTop(), 0));
        }
        // Entries 1 and 3 are the first and last moves; their gap must equal the 20 px the finger
        // went in the parent, though the y values passed in are skewed by the view's moving top.
        assertEquals("the finger goes 20 up from the first move to the last", -20f,
                TouchedWebView.seen.get(3) - TouchedWebView.seen.get(1), 0f);
    }
}
