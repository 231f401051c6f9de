/*
 * Resolves theme attributes, text colours and screen-width facts through a Context, using static
 * helpers only. Colour look-ups go through obtainStyledAttributes and always recycle the
 * TypedArray. The width helpers compare the screen against a fixed dp width, or convert that width
 * to pixels with the display density.
 */
package com.mivorio.dev27966.app197686;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme and screen look-ups shared by the screens and the grid layout manager.
 */
public final class ScreenHelper {
    /** Width in dp that one column of the base span count is meant to have on a phone. */
    private static final int REFERENCE_WIDTH_DP = 360;

    private ScreenHelper() {
    }

    /** Resource id that the theme attribute points at, or 0 when the theme does not set it. */
    public static int getResourceAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute that points at another attribute is followed down
        // to the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour, used for the controls. */
    public static int getPrimaryColor(Context context) {
        return getTextColors(context).getDefaultColor();
    }

    /** The theme's disabled text colour, or fallbackColor when the theme has none. */
    public static int getSecondaryColor(Context context, int fallbackColor) {
        // A negated state id means "not enabled", so this picks the list's disabled entry. The
        // fallback is returned only when no entry matches; a single-colour list from the default
        // in getTextColors matches every state.
        return getTextColors(context).getColorForState(new int[] {-android.R.attr.state_enabled}, fallbackColor);
    }

    public static int getColorAttribute(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // When the theme leaves the attribute unset, the result is 0. The array is recycled in
            // finally, so it goes back to the pool even if getColor throws.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** Columns adapt only on screens wider than the reference width. */
    public static boolean useAdaptiveColumns(Context context) {
        // For example, 411 dp gives true and exactly 360 dp gives false.
        return context.getResources().getConfiguration().screenWidthDp > REFERENCE_WIDTH_DP;
    }

    /** The reference width in pixels. */
    public static int getReferenceWidth(Context context) {
        // Rounded to whole pixels: density 2.0 gives 720 px, and density 2.625 gives 945 px.
        return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }

    private static ColorStateList getTextColors(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            ColorStateList colors = a.getColorStateList(0);
            // A theme that yields no colour list for textColorPrimary gets a fixed single colour,
            // so callers never receive null.
            return colors != null ? colors : ColorStateList.valueOf(0xDFFFFFFF);
        } finally {
            a.recycle();
        }
    }
}
