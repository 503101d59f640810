/*
 * Caches typefaces loaded from the app's assets by file name, so each font file is loaded once per
 * process. The method is synchronized, so concurrent first calls for one name do not both load it.
 */
package com.android.tenmarks.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontUtils {

    private static final Map<String, Typeface> sFonts = new HashMap<String, Typeface>();

    private FontUtils() {
    }

    /**
     * Loads assets/fonts/<name> once and caches it.
     */
    public static synchronized Typeface getFonts(Context context, String name) {
        Typeface typeface = sFonts.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
            sFonts.put(name, typeface);
        }
        return typeface;
    }
}
