package com.mivorio.dev137436.app280188;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the screen's theme, such as the colours of its toolbar theme.
 */
final class ThemeAttributes {
    private ThemeAttributes() {
    }

    /** The resource that a theme attribute refers to (such as a style); 0 when the theme has none. */
    static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true resolves references down to the final resource, so a style reference yields the
        // style's id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary text colour of the given theme laid over the screen's; null when it has none. */
    static ColorStateList resolveThemeValue(Context context, int themeRes) {
        // The given theme is laid over the context's, so attributes it leaves out come from the
        // screen's theme.
        TypedArray values = new ContextThemeWrapper(context, themeRes).obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            return values.getColorStateList(0);
        } finally {
            // The array goes back to the pool only after the list has been read from it.
            values.recycle();
        }
    }

    /** The colour's default, or -1 for none. */
    static int toColor(ColorStateList color) {
        // -1 is also opaque white (0xFFFFFFFF), so a white default cannot be told apart from none.
        return toColorOrDefault(color, -1);
    }

    static int toColorOrDefault(ColorStateList color, int defaultColor) {
        return color != null ? color.getDefaultColor() : defaultColor;
    }
}
