/*
 * Shows a temporary banner across the bottom of the screen, drawn over other apps through
 * WindowManager, as soon as an instance is constructed. The banner is a separate FrameLayout added
 * to the window, not this View itself. Tapping the banner either hands the current clipboard text
 * to ResolveMediaService or, when the auto-download setting is off, brings ActivityDashboard
 * forward. The close icon, a tap and the timer all end in destroy, which cancels the timer and
 * removes the banner.
 */
package com.daldabex.instasaver;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.daldabex.instasaver.helpers.DownloadHelper;
import com.daldabex.instasaver.helpers.SFPermissionHelper;
import com.daldabex.instasaver.helpers.SFTinyDB;
import com.daldabex.instasaver.helpers.SFUtils;
import com.daldabex.instasaver.helpers.SettingsManager;
import com.daldabex.instasaver.services.ResolveMediaService;

public class FloatingLinkDetection extends View {
    private Context context;
    private FrameLayout mFrameLayout;
    private WindowManager mWindowManager;
    /**
     * Handler and runnable are kept as fields so destroy can cancel exactly the callback posted in
     * addToWindowManager.
     */
    private Handler mTimerHandler = new Handler();
    private Runnable mTimerExecutor = new Runnable() {
        @Override
        public void run() {
            destroy();
        }
    };
    private SFTinyDB sfTinyDB;
    private SettingsManager settingsManager;

    public FloatingLinkDetection(Context c) {
        super(c);
        context = c;

        settingsManager = new SettingsManager(context);
        sfTinyDB = new SFTinyDB(context);
        mFrameLayout = new FrameLayout(c);
        addToWindowManager();
    }

    private void addToWindowManager(){
        // TYPE_APPLICATION_OVERLAY is required from Android O on, where apps can no longer use
        // TYPE_PHONE; both types need the overlay permission.
        final int overlay = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_TOUCH_MODAL lets touches outside the banner reach the app beneath it, and
        // FLAG_NOT_FOCUSABLE leaves that app its keys and input focus.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                overlay,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // With full width and wrapped height, bottom gravity makes the banner a strip pinned to
        // the screen's lower edge.
        params.gravity = Gravity.BOTTOM;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The container is attached to the window first and the layout is inflated into it
        // afterwards, so the banner views appear inside the window that was already added.
        mWindowManager.addView(mFrameLayout, params);
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_copy_detection, mFrameLayout);

        mFrameLayout.findViewById(R.id.acd_iv_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                destroy();
            }
        });

        mFrameLayout.findViewById(R.id.acd_ll_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With auto-download on, a tap shows a toast if a download is pending, starts the
                // service only if storage is writable, and otherwise does nothing; the banner is
                // dismissed in every case.
                if (settingsManager.getBooleanField("_auto_download_media")) {
                    if (DownloadHelper.isPendingDownload(context)) {
                        SFUtils.showToast(context, "Downloading in progress...");
                    } else if (isInWritableCondition()) {
                        Intent intent = new Intent(context, ResolveMediaService.class);
                        // The extra is null when the clipboard holds no plain text.
                        intent.putExtra("mediaURL", pasteClipboard());
                        context.startService(intent);
                    }
                } else {
                    // CLEAR_TOP with SINGLE_TOP reuses an existing dashboard instead of stacking a
                    // new one, and NEW_TASK is needed when the context is not an activity.
                    context.startActivity(new Intent(context, ActivityDashboard.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                destroy();
            }
        });
        // the overlay removes itself after 20 seconds
        mTimerHandler.postDelayed(mTimerExecutor, 20000);
    }

    /**
     * Returns the first clip item's text only when the clip is described as plain text; a missing
     * clipboard, an empty clip, an item without text or another MIME type all yield null.
     */
    private String pasteClipboard() {
        ClipboardManager clipManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipManager != null && clipManager.hasPrimaryClip()) {
            ClipData clipData = clipManager.getPrimaryClip();
            if (clipData != null) {
                if (clipData.getItemCount() > 0 && clipData.getItemAt(0).getText() != null) {
                    if (clipData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                        return clipData.getItemAt(0).getText().toString();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Requires both the storage permission and a non-empty download location; an empty location
     * means none has been chosen yet.
     */
    public boolean isInWritableCondition() {
        return SFPermissionHelper.hasPermissionToAccess(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                !settingsManager.getStringField("_download_location").isEmpty();
    }

    public void destroy() {
        // Cancelling the timer first stops a later timeout from calling destroy again after a
        // click has already removed the banner.
        mTimerHandler.removeCallbacks(mTimerExecutor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and up the attachment check keeps a repeated destroy from removing a view
            // that is no longer in the window, which WindowManager would reject.
            if (mFrameLayout.isAttachedToWindow()) {
                if (mWindowManager != null && mFrameLayout != null) {
                    mWindowManager.removeView(mFrameLayout);
                }
            }
        } else {
            if (mWindowManager != null && mFrameLayout != null) {
                mWindowManager.removeView(mFrameLayout);
            }
        }
    }
}
