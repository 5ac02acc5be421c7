/*
 * Resolves single theme attributes through one-element TypedArrays that are always recycled. It
 * also builds a derived theme whose primary and secondary text colours can then be read with
 * fallbacks.
 */
package net.mivorio.dev594165.app865689;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and resource ids from theme attributes.
 */
final class ThemeAttrs {

    /** The attribute's colour in the context's theme, 0 when unset. */
    static int getColor(Context c, int attr) {
        // Only one attribute is asked for, so its value sits at index 0; recycling in finally
        // returns the array even when the read throws.
        TypedArray a = c.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The attribute's resource id in the context's theme, 0 when unset. */
    static int getResourceId(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The context's theme with the given style applied on top. */
    static Resources.Theme getStyledTheme(Context c, int themeResId) {
        Resources.Theme theme = c.getResources().newTheme();
        // Copying the context's theme into a new one keeps applyStyle from changing the context's
        // own theme; true lets the style override values already set.
        theme.setTo(c.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour (active tint), white when unresolved. */
    static int getPrimaryColor(Resources.Theme t) {
        return getColor(t, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The theme's secondary text colour (inactive tint), or fallback when unresolved. */
    static int getSecondaryColor(Resources.Theme t, int fallback) {
        return getColor(t, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Resources.Theme t, int attr, int fallback) {
        TypedArray a = t.obtainStyledAttributes(new int[]{attr});
        try {
            // hasValue separates an unset attribute, which returns the fallback; a set one that is
            // a colour state list yields its default colour.
            return a.hasValue(0) ? a.getColor(0, fallback) : fallback;
        } finally {
            a.recycle();
        }
    }
}
