package com.daldabex.instasaver.models_gson;

import java.io.Serializable;

/**
 * The "dimensions" object of a post or node; field names match the JSON keys.
 */
public class InstaMediaDimensions implements Serializable {

    private int height = 0;
    private int width = 0;

    /**
     * A no-argument constructor lets a reflective JSON parser build the object, with height and
     * width left at 0.
     */
    public InstaMediaDimensions() {
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
