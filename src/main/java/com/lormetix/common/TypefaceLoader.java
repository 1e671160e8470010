/*
 * Loads typefaces from the assets fonts folder by file name and caches them in a map guarded by
 * its own lock.
 */
package com.lormetix.common;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads fonts from assets/fonts/ once and keeps them.
 */
public final class TypefaceLoader {

    /**
     * Also holds null for fonts that failed to load, so a missing font is not retried. containsKey
     * tells those entries apart from names never tried.
     */
    private static final Map<String, Typeface> cache = new HashMap<>();

    private TypefaceLoader() {
    }

    /**
     * Returns null when the font cannot be loaded.
     */
    public static Typeface getTypeface(String fontName, Context context) {
        if (fontName == null || context == null) return null;
        // Lookup, load and put happen under one lock, so two threads never load the same font
        // twice.
        synchronized (cache) {
            if (cache.containsKey(fontName)) {
                return cache.get(fontName);
            }
            Typeface typeface;
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
            } catch (RuntimeException e) {
                typeface = null;
            }
            cache.put(fontName, typeface);
            return typeface;
        }
    }
}
