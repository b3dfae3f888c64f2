/*
 * An edit text whose typeface comes from its RobotoEditText "typeface" attribute, defaulting to 0.
 * Each constructor calls onInitTypeface after the superclass constructor. Fonts are loaded once
 * per type through the shared RobotoTypefaceManager cache.
 */
package com.daldabex.instasaver.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.daldabex.instasaver.R;

/**
 * @See RobotoTextView
 */
public class RobotoEditText extends AppCompatEditText {

    public RobotoEditText(Context context) {
        super(context);
        onInitTypeface(context, null, 0);
    }

    public RobotoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInitTypeface(context, attrs, 0);
    }

    public RobotoEditText(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        onInitTypeface(context, attrs, defaultStyle);
    }

    /**
     * Returns early in the layout editor, which cannot open font assets. Any type value the
     * manager does not know falls back to Roboto Regular.
     */
    private void onInitTypeface(Context context, AttributeSet attrs, int defaultStyle) {
        if (isInEditMode()) return;
        int typefaceType = 0;
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.RobotoEditText,
                    defaultStyle,
                    0);
            typefaceType = array.getInt(R.styleable.RobotoEditText_typeface, 0);
            // The array is recycled once its only value has been read.
            array.recycle();
        }
        Typeface typeface = RobotoTypefaceManager.obtaintTypeface(context, typefaceType);
        setTypeface(typeface);
    }

}
