package com.daldabex.instasaver;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import com.daldabex.instasaver.helpers.Constants;
import com.daldabex.instasaver.helpers.SettingsManager;
import com.daldabex.instasaver.widgets.RobotoButton;
import com.daldabex.instasaver.widgets.RobotoEditText;
import com.daldabex.instasaver.widgets.RobotoTextView;
import com.daldabex.instasaver.widgets.RobotoTypefaceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityDashboardTest {
    /**
     * Tag under which the dashboard adds the folder chooser fragment.
     */
    private static final String CHOOSER = "fragmentADFolderChooser";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SettingsManager settings = new SettingsManager(context);
    private ActivityController<ActivityDashboard> controller;

    // EventBus outlives the test: a started activity would go on receiving the next test's events.
    @After
    public void tearDown() {
        if (controller != null) {
            // Stopping unregisters the activity from EventBus before the next test.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void backPressAfterMoreThanFourDownloadsAsksForARatingAndSureRatesAndStopsAsking() {
        // A count above four makes the back press ask for a rating.
        ActivityDashboard activity = launchReturning(5);
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Appreciate & Rate App", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.daldabex.instasaver", rate.getDataString());
        // After the positive button the counter is -1, which turns the prompt off for good.
        assertEquals(-1, settings.getIntField(SettingsManager._RATE_DIALOG));
        activity.onBackPressed();
        // The same dialog is still the latest, so no second prompt was shown; the back press only
        // finishes.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterClosesTheAppAndFourDownloadsDoNotAsk() {
        ActivityDashboard activity = launchReturning(5);
        activity.onBackPressed();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // "Later" closes the app but leaves the count as it was.
        assertEquals(5, settings.getIntField(SettingsManager._RATE_DIALOG));

        // Four is not above the threshold, so the back press must show no dialog.
        activity = launchReturning(4);
        // Taken before the back press; if it is still the latest afterwards, no new dialog
        // appeared.
        Dialog later = ShadowDialog.getLatestDialog();
        activity.onBackPressed();
        assertSame(later, ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storagePermissionGrantOpensTheFolderChooserAndDenialDoesNot() {
        ActivityDashboard activity = launchReturning(0);
        // Denial runs first, then the grant, on the same activity.
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            activity.findViewById(R.id.fads_tv_download_location).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(2, request.requestCode);
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
            if (result == PackageManager.PERMISSION_GRANTED) {
                // The result alone grants nothing; the app's own check reads the grant from the
                // shadow application.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{result});
            // The chooser opens 500 ms after the grant: still absent at 499 ms, present one
            // millisecond later. A chooser opened by the denial would fail this check in the next
            // pass.
            ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
            assertNull(activity.getSupportFragmentManager().findFragmentByTag(CHOOSER));
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        }
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(CHOOSER));
    }

    @Test
    public void overlayDialogOpensTheOverlaySettingsAndAGrantSwitchesLinkDetectionOn() {
        controller = Robolectric.buildActivity(ActivityDashboard.class).setup();
        ActivityDashboard activity = controller.get();
        SwitchCompat detection = activity.findViewById(R.id.fads_sc_copied_link_detection);
        assertFalse(detection.isChecked());
        // The overlay dialog is the one the dashboard shows at launch.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:com.daldabex.instasaver", request.intent.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // The result is RESULT_CANCELED, yet detection turns on, so the grant is taken from
        // canDrawOverlays, not the result code.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // Detection switches on only after the same 500 ms delay.
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertFalse(settings.getBooleanField(SettingsManager._COPIED_LINK_DETECTION));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(settings.getBooleanField(SettingsManager._COPIED_LINK_DETECTION));
        assertTrue(detection.isChecked());
    }

    @Test
    public void robotoWidgetsTakeTheTypefaceTheirAttributeNames() {
        // The widgets read the typeface attribute through the app theme.
        Context themed = new ContextThemeWrapper(context, R.style.AppThemeInsta);
        AttributeSet bold = Robolectric.buildAttributeSet().addAttribute(R.attr.typeface, "roboto_bold").build();
        for (TextView view : Arrays.asList(new RobotoTextView(themed, bold), new RobotoButton(themed, bold),
                new RobotoEditText(themed, bold))) {
            // assertSame needs the manager to hand out one cached Typeface per index.
            assertSame(RobotoTypefaceManager.obtaintTypeface(context, 2), view.getTypeface());
            // Fails if a widget ignores the attribute and keeps the regular face.
            assertNotEquals(RobotoTypefaceManager.obtaintTypeface(context, 0), view.getTypeface());
        }
    }

    private ActivityDashboard launchReturning(int downloads) {
        // Written before the activity is built, so it sees both values from its first start.
        settings.updateStringField(SettingsManager._DOWNLOAD_LOCATION, Constants.ROOT_FOLDER);
        settings.updateIntField(SettingsManager._RATE_DIALOG, downloads);
        // The earlier activity is torn down first, so only one dashboard is registered with
        // EventBus.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(ActivityDashboard.class).setup();
        return controller.get();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the click posted, such as dismissing the dialog or starting an activity,
        // before the test asserts.
        ShadowLooper.idleMainLooper();
    }
}
