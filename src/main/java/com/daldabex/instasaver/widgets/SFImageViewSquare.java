/*
 * An ImageView that always measures square, with the height set equal to the measured width.
 */
package com.daldabex.instasaver.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SFImageViewSquare extends ImageView {
    public SFImageViewSquare(Context context) {
        super(context);
    }

    public SFImageViewSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SFImageViewSquare(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Overrides whatever height the superclass measured, so the parent's height constraint is
        // ignored.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
