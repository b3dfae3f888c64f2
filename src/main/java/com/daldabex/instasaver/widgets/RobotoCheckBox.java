/*
 * A checkbox whose typeface comes from a "typeface" attribute and is loaded through the shared
 * RobotoTypefaceManager cache. Each constructor calls onInitTypeface after the superclass
 * constructor.
 */
package com.daldabex.instasaver.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.daldabex.instasaver.R;

/**
 * @See RobotoTextView
 */
public class RobotoCheckBox extends AppCompatCheckBox {

    public RobotoCheckBox(Context context) {
        super(context);
        onInitTypeface(context, null, 0);
    }

    public RobotoCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInitTypeface(context, attrs, 0);
    }

    public RobotoCheckBox(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        onInitTypeface(context, attrs, defaultStyle);
    }

    /**
     * Reads the RobotoButton styleable, not a checkbox one, so the attribute must be declared
     * under RobotoButton. Without attributes the type stays 0.
     */
    private void onInitTypeface(Context context, AttributeSet attrs, int defaultStyle) {
        if (isInEditMode()) return;

        int typefaceType = 0;
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.RobotoButton,
                    defaultStyle,
                    0);
            typefaceType = array.getInt(R.styleable.RobotoButton_typeface, 0);
            // The value has already been copied into typefaceType, so the pooled array can be
            // released here.
            array.recycle();
        }

        Typeface typeface = RobotoTypefaceManager.obtaintTypeface(context, typefaceType);
        setTypeface(typeface);
    }
}
