/*
 * Static helpers that read attributes from a context's theme and derive colours from them;
 * getControlColor and resolveColor rely on the same theme lookup.
 */
package com.dranelix.LaguWaliBand;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public class ThemeUtils {

    /**
     * @return the resource id that the theme gives attr, or 0 when it gives none
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Because references are not resolved, data holds the resource id that the attribute
        // points to, not the value behind it.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /**
     * @return the colour that the theme gives attr, or 0 when it gives none
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A colour given by reference is loaded from resources; a literal colour is already in
        // data.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * @return the colour of the theme's text, which its controls take
     */
    public static int getControlColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * @return the active colour at a third of its opacity
     */
    public static int getInactiveColor(Context context, int activeColor) {
        // RGB is kept and the unsigned alpha is divided by three, e.g. 0xFF336699 becomes
        // 0x55336699, since 255/3 = 85 = 0x55.
        return (activeColor & 0x00FFFFFF) | (((activeColor >>> 24) / 3) << 24);
    }
}
