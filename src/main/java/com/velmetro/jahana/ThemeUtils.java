package com.velmetro.jahana;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colors from the current theme and picks text colors that stay readable on them.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the current theme refers to, or 0 when it is not set.
     */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    /**
     * The background color set by a theme or style, black when it sets none.
     */
    static int resolveColor(Context context, int themeId) {
        TypedArray a = context.obtainStyledAttributes(themeId, new int[]{android.R.attr.background});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    static int resolveColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /**
     * White on a dark background, black on a light one.
     */
    static int textColorFor(int backgroundColor) {
        double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }

    /**
     * The primary text color blended halfway into the background, for controls that are off.
     */
    static int textColorFor(int backgroundColor, int primaryColor) {
        return Color.rgb((Color.red(backgroundColor) + Color.red(primaryColor)) / 2,
                (Color.green(backgroundColor) + Color.green(primaryColor)) / 2,
                (Color.blue(backgroundColor) + Color.blue(primaryColor)) / 2);
    }
}
