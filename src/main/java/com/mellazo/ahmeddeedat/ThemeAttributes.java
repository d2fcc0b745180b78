package com.mellazo.ahmeddeedat;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a screen's theme.
 */
class ThemeAttributes {

    /** The colour the theme gives the attribute, or 0 when it gives none. */
    static int resolveColor(Context context, int attr) {
        // The TypedArray must be recycled; finally does this even when getColor throws.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource (e.g. a style) the theme's attribute refers to, or 0 when it has none. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false a reference is left unresolved, so data holds the resource ID.
        // Any other type, such as a literal colour, gives 0.
        if (!context.getTheme().resolveAttribute(attr, value, false) || value.type != TypedValue.TYPE_REFERENCE) {
            return 0;
        }
        return value.data;
    }

    /** The context with the given theme laid over the context's own. */
    static Context getThemeAttributes(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a themed context (e.g. the toolbar's). */
    static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a themed context, or the fallback when it has none. */
    static int getSecondaryColor(Context themed, int fallback) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            // Unlike resolveColor, the caller picks the value returned when the theme lacks the
            // attribute.
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
