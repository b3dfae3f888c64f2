package com.daldabex.instasaver.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.daldabex.instasaver.R;

/**
 * TextView whose typeface is chosen through the "typeface" custom attribute.
 */
public class RobotoTextView extends AppCompatTextView {

    public RobotoTextView(Context context) {
        super(context);
        onInitTypeface(context, null, 0);
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInitTypeface(context, attrs, 0);
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        onInitTypeface(context, attrs, defaultStyle);
    }

    /**
     * Initialize the text view with our typeface.
     */
    private void onInitTypeface(Context context, AttributeSet attrs, int defaultStyle) {

        /**
         * This is an additional step which checks to see if the current view is being
         * edited from the Graphical Layout Editor.
         * If it is we cannot set a custom font since it does not have access to assets,
         * by performing this check we will prevent the code from accessing it.
         */
        if (isInEditMode()) return;

        /**
         * The typeface type is read from the RobotoTextView styleable attributes,
         * defaulting to 0 (Roboto Regular).
         */
        int typefaceType = 0;
        // Views built from code have no attributes and keep the default 0.
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.RobotoTextView,
                    defaultStyle,
                    0);
            // The TypedArray is read before recycle; using it after recycle is not allowed.
            typefaceType = array.getInt(R.styleable.RobotoTextView_typeface, 0);
            array.recycle();
        }

        /**
         * I used a RobotoTypefaceManager which allows to cache the different Typeface used by TextView.
         */
        Typeface typeface = RobotoTypefaceManager.obtaintTypeface(context, typefaceType);
        setTypeface(typeface);
    }

}
