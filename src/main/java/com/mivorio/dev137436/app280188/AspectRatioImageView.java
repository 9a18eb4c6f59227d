/*
 * An ImageView that measures itself so its drawable keeps its aspect ratio. The constructor reads
 * a fit bit mask and an optional ancestor id with width and height ratios. onMeasure first works
 * out the content space from the measure specs minus padding. It may shrink that space to a
 * fraction of the named ancestor's size. It then passes EXACTLY specs to ImageView's own
 * measurement.
 */
package com.mivorio.dev137436.app280188;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int ancestorId;
    private final double ancestorWidthRatio;
    private final double ancestorHeightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fit is a bit mask read from one attribute: bit 1 derives height from width, bit 2
        // derives width from height, and 3 fits inside both.
        this.fitWidth = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1);
        this.fitHeight = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2);
        // -1 means no ancestor. Ratios default to 1.0, and when both stay 1.0 onMeasure skips the
        // ancestor lookup.
        this.ancestorId = a.getResourceId(R.styleable.AspectRatioImageView_ancestorId, -1);
        this.ancestorWidthRatio = a.getFloat(R.styleable.AspectRatioImageView_ancestorWidthRatio, 1.0F);
        this.ancestorHeightRatio = a.getFloat(R.styleable.AspectRatioImageView_ancestorHeightRatio, 1.0F);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double availWidth;
        double availHeight;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int wPadding = getPaddingLeft() + getPaddingRight();
        int hPadding = getPaddingTop() + getPaddingBottom();
        // Content space is spec size minus padding. In UNSPECIFIED mode the spec size can be 0, so
        // results may be 0 too.
        double specAvailWidth = widthSize - wPadding;
        double specAvailHeight = heightSize - hPadding;
        if (this.ancestorId == -1 || (this.ancestorWidthRatio == 1.0d && this.ancestorHeightRatio == 1.0d)) {
            availWidth = specAvailWidth;
            availHeight = specAvailHeight;
        } else {
            availWidth = specAvailWidth;
            availHeight = specAvailHeight;
            // Limit the available size to a fraction of the ancestor with the configured id.
            View parent = (View) getParent();
            // Climbs until an ancestor with the id is found; if none is found below the root, the
            // spec-based size stays.
            while (parent != null && parent.getId() != this.ancestorId) {
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
            ViewGroup.LayoutParams lp;
            if (parent != null) {
                lp = parent.getLayoutParams();
                if (lp != null) {
                    double parentWidth;
                    double parentHeight;
                    // A fixed positive layout size is preferred. MATCH_PARENT and WRAP_CONTENT are
                    // negative, so the ancestor's measured size is used instead, which may come
                    // from an earlier pass.
                    if (lp.width > 0) {
                        parentWidth = lp.width * this.ancestorWidthRatio;
                    } else {
                        parentWidth = parent.getMeasuredWidth() * this.ancestorWidthRatio;
                    }
                    parentWidth -= wPadding;
                    if (lp.height > 0) {
                        parentHeight = lp.height * this.ancestorHeightRatio;
                    } else {
                        parentHeight = parent.getMeasuredHeight() * this.ancestorHeightRatio;
                    }
                    parentHeight -= hPadding;
                    // The ancestor can only shrink the space, never grow it. Example: spec height
                    // 800, ancestor 1000 × 0.5 − 20 padding = 480, so 480 is used. A non-positive
                    // ancestor value is ignored.
                    availHeight = (parentHeight > 0.0d && specAvailHeight > parentHeight) ? parentHeight : specAvailHeight;
                    if (parentWidth > 0.0d && specAvailWidth > parentWidth) {
                        availWidth = parentWidth;
                    } else {
                        availWidth = specAvailWidth;
                    }
                }
            }
        }
        Drawable d = getDrawable();
        double intrinsicWidth;
        double intrinsicHeight;
        double ratio;
        // Without a drawable there is no ratio to keep, so default measurement applies.
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.fitWidth && this.fitHeight) {
            intrinsicWidth = d.getIntrinsicWidth();
            intrinsicHeight = d.getIntrinsicHeight();
            // Drawables with no intrinsic size report -1 or 0. Dividing by them would be
            // meaningless, so default measurement is used.
            if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // The smaller scale makes the image fit both ways. Example: space 400×300 and
            // intrinsic 200×100 give min(2, 3) = 2, which yields 400×200.
            ratio = Math.min(Math.abs(availWidth / intrinsicWidth), Math.abs(availHeight / intrinsicHeight));
            // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added back
            // because the spec covers the whole view.
            super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((intrinsicWidth * ratio) + 0.5d)) + wPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((ratio * intrinsicHeight) + 0.5d)) + hPadding, MeasureSpec.EXACTLY));
        } else if (this.fitWidth) {
            intrinsicWidth = d.getIntrinsicWidth();
            if (intrinsicWidth > 0.0d) {
                // The width spec is kept and the height is scaled to match. Example: intrinsic
                // 200×100 and available width 400 give 100 × 400 / 200 = 200, plus vertical
                // padding.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (((d.getIntrinsicHeight() * availWidth) / intrinsicWidth) + 0.5d)) + hPadding, MeasureSpec.EXACTLY));
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.fitHeight) {
            intrinsicHeight = d.getIntrinsicHeight();
            if (intrinsicHeight > 0.0d) {
                // This mirrors the fit-width case: the height spec is kept and the width becomes
                // intrinsicWidth × availHeight / intrinsicHeight, plus horizontal padding.
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (((d.getIntrinsicWidth() * availHeight) / intrinsicHeight) + 0.5d)) + wPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // With no fit bit set, the view measures like a plain ImageView.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
