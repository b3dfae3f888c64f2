/*
 * An auto-complete text field that takes its typeface from the RobotoTextView "typeface" attribute
 * and always filters as if nothing had been typed. Each constructor calls onInitTypeface after the
 * superclass constructor. Typefaces come from the shared RobotoTypefaceManager cache, so repeated
 * views reuse one instance per type.
 */
package com.daldabex.instasaver.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

import com.daldabex.instasaver.R;

public class RobotoACTextView extends AppCompatAutoCompleteTextView {

    public RobotoACTextView(Context context) {
        super(context);
        onInitTypeface(context, null, 0);
    }

    public RobotoACTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInitTypeface(context, attrs, 0);
    }

    public RobotoACTextView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        onInitTypeface(context, attrs, defaultStyle);
    }

    /**
     * Skipped in the layout editor, which cannot load font assets. Without attributes the type
     * stays 0, which RobotoTypefaceManager maps to Roboto Regular, as it does for any value
     * outside its known types.
     */
    private void onInitTypeface(Context context, AttributeSet attrs, int defaultStyle) {
        if (isInEditMode()) return;

        int typefaceType = 0;
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.RobotoTextView,
                    defaultStyle,
                    0);
            typefaceType = array.getInt(R.styleable.RobotoTextView_typeface, 0);
            // The TypedArray must be recycled once the value is read, because it comes from a
            // shared pool.
            array.recycle();
        }

        Typeface typeface = RobotoTypefaceManager.obtaintTypeface(context, typefaceType);
        setTypeface(typeface);
    }

    //Always filters with empty text, so every suggestion is offered regardless of input
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        super.performFiltering("", keyCode);
    }
}
