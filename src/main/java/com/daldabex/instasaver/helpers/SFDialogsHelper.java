package com.daldabex.instasaver.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.daldabex.instasaver.R;

/**
 * Confirmation dialogs that report the user's choice through a callback.
 */
public class SFDialogsHelper {

    /**
     * Exactly one of the two methods runs per button press; a dismissal without a button runs
     * neither.
     */
    public interface SFSimpleCallbackIFace {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();
    }

    /**
     * Only the positive choice is reported, because the negative button has no listener.
     */
    public interface SFCheckBoxCallbackIFace {
        void onPositiveButtonClicked(boolean isCheckBoxChecked);
    }

    /**
     * Two-button dialog; a null title shows none. Dismissing it without a button calls neither
     * callback.
     */
    public static void showCallbackDialog(Context context, String title, String message, String positive, String negative,
                                          final SFSimpleCallbackIFace callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onPositiveButtonClicked();
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onNegativeButtonClicked();
                    }
                });
        // Without setTitle the dialog has no title area at all, not an empty one.
        if (title != null) {
            builder.setTitle(title);
        }
        builder.show();
    }

    public static void showCallbackDialog(Context context, String message, String positive, String negative,
                                          SFSimpleCallbackIFace callback) {
        // The same dialog without a title.
        showCallbackDialog(context, null, message, positive, negative, callback);
    }

    /**
     * Dialog with a check box asking whether the files go too; the positive button reports its
     * state, the negative one just closes.
     */
    public static void showCheckboxDialog(Context context, String title, String message, String positive, String negative,
                                          final SFCheckBoxCallbackIFace callback) {
        // Inflated without a parent because setView attaches it to the dialog.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_checkbox, null);
        ((TextView) view.findViewById(R.id.dcb_tv_message)).setText(message);
        // Final so the listener can read it. The box is read when the button is pressed, so the
        // callback gets the user's last choice.
        final CheckBox checkBox = view.findViewById(R.id.dcb_cb_delete_files);

        // Back or a tap outside closes the dialog without calling the callback.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onPositiveButtonClicked(checkBox.isChecked());
                    }
                })
                .setNegativeButton(negative, null)
                .show();
    }
}
