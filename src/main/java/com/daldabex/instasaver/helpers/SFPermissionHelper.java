package com.daldabex.instasaver.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

/**
 * Checks and requests of runtime permissions and of the overlay permission.
 */
public class SFPermissionHelper {

    /**
     * The overlay permission is granted on a settings screen from M on; before M the manifest
     * entry is enough.
     */
    public static boolean isOverLayPermissionGranted(Context context) {
        // canDrawOverlays exists only from M on; the check stops older versions from calling it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * SYSTEM_ALERT_WINDOW is not a runtime permission, so it is answered by the overlay check.
     */
    public static boolean hasPermissionToAccess(Context context, String permission) {
        if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
            return isOverLayPermissionGranted(context);
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows the rationale first when Android asks for one, then requests the permission. The
     * result arrives in the activity's onRequestPermissionsResult with the given request code.
     */
    public static void requestPermissions(final Activity activity, String rationale, final int requestCode, final String permission) {
        // True only after an earlier denial without "don't ask again". The first request and a
        // permanent denial go straight to the system dialog.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            new AlertDialog.Builder(activity)
                    .setMessage(rationale)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * Opens the overlay settings screen of this package.
     */
    public static Intent createOverLayPermissionIntent(Context context) {
        // The package: URI opens this app's overlay page directly instead of the list of all apps.
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
    }
}
