/*
 * Memoizes theme colors by attribute id in a static map filled from ThemeUtils.resolveColorAttr;
 * ThemeUtils.resetTheme calls clear when the theme changes.
 */
package com.braladex.taxiclient.utils;

import java.util.HashMap;

public class ColorCache {
    private static HashMap<Integer, Integer> cache = new HashMap<>();

    public static void clear() {
        cache.clear();
    }

    public static int getColor(int colorResId) {
        Integer color = cache.get(colorResId);
        if (color != null)
            return color;
        else {
            int c = ThemeUtils.resolveColorAttr(colorResId);
            cache.put(colorResId, c);
            return c;
        }
    }
}
