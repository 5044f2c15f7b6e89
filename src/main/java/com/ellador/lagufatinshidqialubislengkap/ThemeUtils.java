/*
 * Static helpers that read values from a context's theme. Every lookup goes through the theme of
 * the context passed in, so a context wrapped by getThemedContext answers with that theme's
 * values.
 */
package com.ellador.lagufatinshidqialubislengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int getAttrColor(final Context context, final int attr) {
        final TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        // Transparent black (0) is the fallback when the theme does not set attr.
        final int color = array.getColor(0, 0);
        // The TypedArray must be recycled once the color has been read.
        array.recycle();
        return color;
    }

    /**
     * 0 when the theme does not set attr.
     */
    public static int getAttrResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points to another attribute still
        // yields a resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary text color of the context's theme.
     */
    public static int getTextColor(final Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    public static Context getThemedContext(final Context context, final int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The color at the theme's disabled alpha, for indicators that are off.
     */
    public static int getInactiveColor(final Context context, final int color) {
        final TypedValue value = new TypedValue();
        // Without a themed disabledAlpha the color is halved: alpha 255 times 0.5 rounds to 128.
        final float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 0.5f;
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color),
                Color.blue(color));
    }
}
