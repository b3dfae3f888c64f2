/*
 * An edit text with the RobotoEditText typeface attribute that also keeps the keyboard's editor
 * action visible. Each constructor calls onInitTypeface after the superclass constructor.
 * onCreateInputConnection lets the superclass build the connection and fill the EditorInfo, and
 * only then adjusts the flags.
 */
package com.daldabex.instasaver.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.daldabex.instasaver.R;

/**
 * @See RobotoTextView
 */
public class RobotoEditTextSpecial extends AppCompatEditText {

    public RobotoEditTextSpecial(Context context) {
        super(context);
        onInitTypeface(context, null, 0);
    }

    public RobotoEditTextSpecial(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInitTypeface(context, attrs, 0);
    }

    public RobotoEditTextSpecial(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        onInitTypeface(context, attrs, defaultStyle);
    }

    /**
     * Skipped in the layout editor. Without attributes the type stays 0, which maps to Roboto
     * Regular.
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
            array.recycle();
        }

        Typeface typeface = RobotoTypefaceManager.obtaintTypeface(context, typefaceType);
        setTypeface(typeface);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection inputConnection = super.onCreateInputConnection(editorInfo);
        editorInfo.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return inputConnection;
    }

}
