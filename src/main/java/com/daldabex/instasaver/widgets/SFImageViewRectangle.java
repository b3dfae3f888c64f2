/*
 * An ImageView that keeps the width chosen by normal measuring and sets its height to that width
 * divided by 1.3. This gives a landscape rectangle whatever height the layout asked for.
 */
package com.daldabex.instasaver.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SFImageViewRectangle extends ImageView {
    public SFImageViewRectangle(Context context) {
        super(context);
    }

    public SFImageViewRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SFImageViewRectangle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // The result is truncated toward zero. Example: a width of 390 gives a height of 300, and
        // a width of 100 gives 76.
        setMeasuredDimension(width, (int) (getMeasuredWidth() / 1.3));
    }
}
