/*
 * Runs in the background watching the clipboard and, when the copied text looks like a post link,
 * creates a FloatingLinkDetection after a short delay. onCreate registers the listener, which
 * checks the text, the _copied_link_detection setting and the overlay permission, in that order,
 * before calling initHeadLayer. The current FloatingLinkDetection is held in one field; it is
 * replaced on each new detection and destroyed with the service. When the app's task is removed,
 * an alarm starts the service again three seconds later.
 */
package com.daldabex.instasaver.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import com.daldabex.instasaver.FloatingLinkDetection;
import com.daldabex.instasaver.helpers.SFPermissionHelper;
import com.daldabex.instasaver.helpers.SFUtils;
import com.daldabex.instasaver.helpers.SettingsManager;

import java.util.regex.Pattern;

public class ClipboardManagerService extends Service {

    private AlarmManager mAlarmManager;
    private FloatingLinkDetection floatingLinkDetection;

    Context context;
    SettingsManager settingsManager;
    ClipboardManager clipBoard;
    /**
     * Kept in a field so that onDestroy can pass the same instance to
     * removePrimaryClipChangedListener.
     */
    ClipboardManager.OnPrimaryClipChangedListener onPrimaryClipChangedListener;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SFUtils.log("Creating service");

        context = this;

        settingsManager = new SettingsManager(context);

        clipBoard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The listener is registered for the whole life of the service and removed in onDestroy.
        clipBoard.addPrimaryClipChangedListener(onPrimaryClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                ClipData clipData = clipBoard.getPrimaryClip();
                // Only the first clip item is inspected; a null clip, or one with no items or no
                // text, is ignored.
                if (clipData != null && clipData.getItemCount() > 0) {
                    if (clipData.getItemAt(0).getText() != null) {
                        String clipboardText = clipData.getItemAt(0).getText().toString();
                        if (!clipboardText.isEmpty()) {
                            // Either test is enough. Text with other words before a /p/ link
                            // passes the contains test. The regex needs the whole lowercased text
                            // to match, and it also accepts links with a path segment before /p/.
                            if (clipboardText.toLowerCase().contains("https://www.instagram.com/p/")
                                    || Pattern.matches("https://www.instagram.com/.*/p/.*", clipboardText.toLowerCase())) {
                                if (settingsManager.getBooleanField("_copied_link_detection")) {
                                    if (SFPermissionHelper.isOverLayPermissionGranted(context)) {
                                        SFUtils.log(clipboardText);
                                        initHeadLayer();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * The delay is 500 ms. Destroying first matters because only one reference is kept, and a new
     * object created over an old one would leave the old one unreachable and never destroyed.
     */
    private void initHeadLayer() {
        // This Handler is tied to the main thread's looper because the service is created there. A
        // repeated copy replaces the layer shown, so only one is ever shown.
        new Handler().postDelayed(new Runnable() {
                                      @Override
                                      public void run() {
                                          destroyHeadLayer();
                                          floatingLinkDetection = new FloatingLinkDetection(context);
                                      }
                                  }
                , 500);
    }

    /**
     * Does nothing when no object exists, so onDestroy and the delayed task can call it
     * unconditionally. Clearing the field stops a second destroy on the same object.
     */
    private void destroyHeadLayer() {
        if (floatingLinkDetection != null) {
            floatingLinkDetection.destroy();
            floatingLinkDetection = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which this method does not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        SFUtils.log("Service destroyed");
        clipBoard.removePrimaryClipChangedListener(onPrimaryClipChangedListener);
        destroyHeadLayer();

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        SFUtils.log("Task removed, attempting restart in 3 seconds");
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);

        // ELAPSED_REALTIME counts from boot and does not wake a sleeping device, so the restart
        // may wait until the device wakes.
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 3000, restartServicePendingIntent);
    }
}
