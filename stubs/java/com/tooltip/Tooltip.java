// Stand-in for com.tooltip:tooltip (not served here): the text in a PopupWindow beside its anchor.
package com.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A small text bubble shown above, below or beside an anchor view. A tap on it, or outside it,
 * dismisses it.
 */
public final class Tooltip {
    private final View anchor;
    private final CharSequence text;
    private final int gravity;
    private PopupWindow popupWindow;
    private boolean dismissed = false;

    private Tooltip(Builder builder) {
        anchor = builder.anchor;
        text = builder.text;
        gravity = builder.gravity;
    }

    /**
     * The popup's content is a single TextView holding the text.
     */
    private PopupWindow createPopupWindow() {
        Context context = anchor.getContext();
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padding = dp(context, 8);
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xE6323232);
        background.setCornerRadius(dp(context, 4));
        textView.setBackground(background);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        PopupWindow popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // A background lets touches outside the bubble dismiss it.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        return popup;
    }

    private void show() {
        if (dismissed) {
            return;
        }
        // As on a device, where adding a window needs a looper on the calling thread.
        if (Looper.myLooper() == null) {
            throw new IllegalStateException("Tooltip shown from a thread without a looper");
        }
        popupWindow = createPopupWindow();
        View content = popupWindow.getContentView();
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int margin = dp(anchor.getContext(), 4);

        // Offsets are relative to the anchor's bottom left corner, where showAsDropDown puts the
        // popup by default.
        int xOff;
        int yOff;
        switch (Gravity.getAbsoluteGravity(gravity, anchor.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                xOff = -width - margin;
                yOff = -(anchor.getHeight() + height) / 2;
                break;
            case Gravity.RIGHT:
                xOff = anchor.getWidth() + margin;
                yOff = -(anchor.getHeight() + height) / 2;
                break;
            default:
                xOff = (anchor.getWidth() - width) / 2;
                yOff = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP
                        ? -(anchor.getHeight() + height + margin) : margin;
                break;
        }
        try {
            popupWindow.showAsDropDown(anchor, xOff, yOff);
        } catch (WindowManager.BadTokenException e) {
            // The anchor's window is gone; there is nothing to show the tooltip on.
            Log.w("Tooltip", "Anchor is not attached to a window", e);
        }
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void dismiss() {
        dismissed = true;
        if (isShowing()) {
            popupWindow.dismiss();
        }
    }

    private static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    public static final class Builder {
        private final View anchor;
        private CharSequence text = "";
        private int gravity = Gravity.BOTTOM;

        public Builder(View anchor) {
            this.anchor = anchor;
        }

        public Builder setText(String text) {
            this.text = text == null ? "" : text;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * Shows the tooltip.
         */
        public Tooltip show() {
            Tooltip tooltip = new Tooltip(this);
            tooltip.show();
            return tooltip;
        }
    }
}
