package com.daldabex.instasaver.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.daldabex.instasaver.R;

/**
 * @See RobotoTextView
 */
public class RobotoRadioButton extends AppCompatRadioButton {

    public RobotoRadioButton(Context context) {
        super(context);
        onInitTypeface(context, null, 0);
    }

    public RobotoRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInitTypeface(context, attrs, 0);
    }

    public RobotoRadioButton(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        onInitTypeface(context, attrs, defaultStyle);
    }

    private void onInitTypeface(Context context, AttributeSet attrs, int defaultStyle) {
        /**
         * This is an additional step which checks to see if the current view is being
         * edited from the Graphical Layout Editor.
         * If it is we cannot set a custom font since it does not have access to assets,
         * by performing this check we will prevent the code from accessing it.
         */
        if (isInEditMode()) return;


        int typefaceType = 0;
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.RobotoTextView,
                    defaultStyle,
                    0);
            // An absent attribute yields 0, the regular typeface.
            typefaceType = array.getInt(R.styleable.RobotoTextView_typeface, 0);
            array.recycle();
        }

        Typeface typeface = RobotoTypefaceManager.obtaintTypeface(context, typefaceType);
        setTypeface(typeface);
    }
}
