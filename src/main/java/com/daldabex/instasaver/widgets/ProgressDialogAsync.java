/*
 * Shows the fw_progress_async layout in a dialog with no title, a transparent background and a
 * fade animation. The dialog cannot be cancelled by the user, and cancel() only dismisses it while
 * it is showing.
 */
package com.daldabex.instasaver.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.daldabex.instasaver.R;

public class ProgressDialogAsync extends Dialog {

    public ProgressDialogAsync(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.dialog_animation_fade;
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setContentView(R.layout.fw_progress_async);
        setCancelable(false);
    }

    /**
     * Calling cancel on a hidden dialog does nothing, so callers can call it without checking
     * first.
     */
    @Override
    public void cancel() {
        if (isShowing()) {
            dismiss();
        }
    }
}
