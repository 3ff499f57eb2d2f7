/*
 * Caches tinted drawables in static maps keyed by icon and color, and SRC_IN color filters keyed
 * by color. getTinted loads a mutated drawable, applies the shared filter from getColorFilter and
 * stores the result. clear empties both maps; ThemeUtils.resetTheme calls it when the theme
 * changes.
 */
package com.braladex.taxiclient.utils;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import com.braladex.taxiclient.model.TaxiApp;

import java.util.HashMap;

public class DrawableCache {
    private static HashMap<Long, Drawable> drawables = new HashMap<>();
    private static HashMap<Integer, PorterDuffColorFilter> colorFilters = new HashMap<>();

    public static Drawable getTinted(int iconId, int colorId) {
        Drawable drawable = drawables.get(hashKey(iconId, colorId));
        if (drawable != null)
            return drawable;
        else {
            // mutate() keeps this tint from spreading to other drawables loaded from the same
            // resource.
            drawable = TaxiApp.getContext().getResources().getDrawable(iconId).mutate();
            PorterDuffColorFilter filter = DrawableCache.getColorFilter(colorId);
            drawable.setColorFilter(filter);
            drawables.put(hashKey(iconId, colorId), drawable);
            return drawable;
        }
    }

    public static void clear() {
        drawables.clear();
        colorFilters.clear();
    }

    public static PorterDuffColorFilter getColorFilter(int colorId) {
        PorterDuffColorFilter filter = colorFilters.get(colorId);
        if (filter == null) {
            // colorId is passed as the ARGB color itself. SRC_IN paints the drawable in that color
            // while keeping its alpha shape.
            filter = new PorterDuffColorFilter(colorId, PorterDuff.Mode.SRC_IN);
            colorFilters.put(colorId, filter);
        }

        return filter;
    }

    private static long hashKey(int i1, int i2) {
        // iconId goes in the high 32 bits and colorId in the low 32 bits. The mask stops a
        // negative color such as 0xFF000000 from sign-extending over the icon half.
        return ((long) i1 << 32) | (i2 & 0xFFFFFFFFL);
    }
}
