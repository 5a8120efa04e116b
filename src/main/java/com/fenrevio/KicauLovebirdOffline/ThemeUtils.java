package com.fenrevio.KicauLovebirdOffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and themes looked up through theme attributes. */
public class ThemeUtils {
    /** The colour attr resolves to in context's theme; 0 when the theme does not set it. */
    public static int resolveColorAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The style or theme resource attr points at; 0 when none. */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    /** context with themeRes laid over its theme (e.g. the toolbar's theme overlay). */
    public static Context createThemeContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The colour of primary text and icons in the themed context. */
    public static int getPrimaryColor(Context themed) {
        return resolveColorAttr(themed, android.R.attr.textColorPrimary);
    }

    /**
     * color dimmed the way the themed context dims secondary text against primary text: the
     * colour of an inactive control next to active ones drawn in color.
     */
    public static int getContrastColor(Context themed, int color) {
        int primary = resolveColorAttr(themed, android.R.attr.textColorPrimary);
        int secondary = resolveColorAttr(themed, android.R.attr.textColorSecondary);
        float ratio = 0.5f;
        if (Color.alpha(primary) > 0 && Color.alpha(secondary) < Color.alpha(primary))
            ratio = Color.alpha(secondary) / (float) Color.alpha(primary);
        int alpha = Math.round(Color.alpha(color) * ratio);
        return (color & 0x00ffffff) | (alpha << 24);
    }
}
