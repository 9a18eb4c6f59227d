package com.mivorio.dev137436.app280188;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Draws once so that it can record the canvas bitmap limits into TextureLimits, then stops
 * drawing.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // See comments for onDraw below
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // See comments for onDraw below
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // This checks to see if hardware acceleration is enabled, which is necessary since
        // accelerated canvases can support bitmaps of sizes larger than getWidth() and getHeight()
        // there is no way to get these maximums without being hardware accelerated, so we don't
        // store anything.
        //
        // Note that the getMaximumBitmap___ functions were not added to Canvas until a later
        // version of Android.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            // These values are only written when hardware accelerated, so TextureLimits keeps its
            // earlier values otherwise.
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }

        // Only the first draw is needed to read the limits, so later draws are skipped.
        setWillNotDraw(true);
    }
}
