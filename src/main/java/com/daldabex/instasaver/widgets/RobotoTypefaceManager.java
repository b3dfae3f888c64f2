/*
 * Maps a small integer typeface type to a font asset and keeps each loaded Typeface in a static
 * cache for the whole process. Every Roboto-style widget calls obtaintTypeface with the value read
 * from its "typeface" attribute. The first request for a type loads the asset through
 * createTypeface and stores it. Later requests for that type return the cached instance.
 */
package com.daldabex.instasaver.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

/**
 * Caches typefaces so that each font asset is loaded only once per type.
 */
public class RobotoTypefaceManager {
    /**
     * Static, so it is shared by every view in the process. It is keyed by the raw type value,
     * including unknown values, and the initial capacity is only a sizing hint.
     */
    private static final SparseArray<Typeface> mTypefaces = new SparseArray<Typeface>(20);

    /**
     * These values must match the numbers behind the "typeface" attribute used in layouts, since
     * widgets pass that number through unchanged.
     */
    private static final int ROBOTO_REGULAR = 0;
    private static final int ROBOTO_LIGHT = 1;
    private static final int ROBOTO_BOLD = 2;
    private static final int ROBOTO_ITALIC = 3;
    private static final int ROBOTO_MEDIUM = 4;
    private static final int FONT_AWESOME = 5;
    private static final int ADVENT_REGULAR = 6;
    private static final int BILLA_BONG = 7;

    /**
     * Example: the first call with type 2 loads Roboto-Bold and caches it under 2, and later calls
     * with 2 return that same object. An unknown type such as 9 loads Roboto-Regular and caches it
     * under 9, separately from the instance stored under 0.
     */
    public static Typeface obtaintTypeface(Context context, int type) throws IllegalArgumentException {
        Typeface typeface = mTypefaces.get(type);
        if (typeface == null) {
            typeface = createTypeface(context, type);
            mTypefaces.put(type, typeface);
        }
        return typeface;
    }

    private static Typeface createTypeface(Context context, int type) throws IllegalArgumentException {
        Typeface typeface;
        // Cases are listed out of numeric order; each constant maps to exactly one asset under
        // "fonts/".
        switch (type) {
            case ROBOTO_REGULAR:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
                break;
            case ROBOTO_BOLD:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
                break;
            case ROBOTO_ITALIC:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Italic.ttf");
                break;
            case ROBOTO_LIGHT:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
                break;
            case ROBOTO_MEDIUM:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
                break;
            case FONT_AWESOME:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Font-Awesome.ttf");
                break;
            case ADVENT_REGULAR:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Advent-Regular.ttf");
                break;
            case BILLA_BONG:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Billa-Bong.ttf");
                break;
            // Any type without a case falls back to Roboto-Regular instead of failing.
            default:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
                break;
        }
        return typeface;
    }
}
