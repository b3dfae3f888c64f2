/*
 * Drives the settings page of the dashboard: the permission-gated switches, the clear-stories
 * confirmation, the rows that start other screens and the folder chooser. setUp calls
 * useDeviceStorage before building the activity, and tearDown takes the activity through pause,
 * stop and destroy. Tests read results back through a SettingsManager on the same activity, the
 * latest dialog, the queue of started intents or the chooser's list. rows and clickRow match list
 * rows by their text, so a folder name has to be unique among the rows on screen.
 */
package com.daldabex.instasaver;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daldabex.instasaver.database.DatabaseInstaStories;
import com.daldabex.instasaver.helpers.SettingsManager;
import com.daldabex.instasaver.models.ModelItems;
import com.daldabex.instasaver.models.ModelStories;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityController<ActivityDashboard> controller;
    private ActivityDashboard activity;
    private SettingsManager settings;

    @Before
    public void setUp() throws Exception {
        DeviceHost.useDeviceStorage();
        controller = Robolectric.buildActivity(ActivityDashboard.class).setup();
        activity = controller.get();
        settings = new SettingsManager(activity);
    }

    // EventBus outlives the test: a started activity would go on receiving the next test's events.
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void linkDetectionAndAutoDownloadAskForTheOverlayPermissionAndStayOffWithoutIt() {
        SwitchCompat detection = activity.findViewById(R.id.fads_sc_copied_link_detection);
        SwitchCompat auto = activity.findViewById(R.id.fads_sc_auto_download);
        // Without the overlay permission both switches behave the same way: the click leaves them
        // off and opens a new dialog asking for the permission.
        for (SwitchCompat toggle : Arrays.asList(detection, auto)) {
            Dialog before = ShadowDialog.getLatestDialog();
            toggle.performClick();
            assertFalse(toggle.isChecked());
            // Comparing with the dialog seen before the click proves that a fresh dialog was shown
            // for each switch.
            assertNotSame(before, ShadowDialog.getLatestDialog());
            assertTrue(message().contains("enable overlay setting"));
        }
        assertFalse(settings.getBooleanField(SettingsManager._COPIED_LINK_DETECTION));
        assertFalse(settings.getBooleanField(SettingsManager._AUTO_DOWNLOAD_MEDIA));

        // Once the permission is granted, the same click stores the setting.
        ShadowSettings.setCanDrawOverlays(true);
        detection.performClick();
        assertTrue(settings.getBooleanField(SettingsManager._COPIED_LINK_DETECTION));
    }

    @Test
    public void autoDownloadNeedsStorageTurnsLinkDetectionOnAndGoesOffWithIt() {
        ShadowSettings.setCanDrawOverlays(true);
        SwitchCompat detection = activity.findViewById(R.id.fads_sc_copied_link_detection);
        SwitchCompat auto = activity.findViewById(R.id.fads_sc_auto_download);

        // With overlays allowed but storage not granted, the click requests WRITE_EXTERNAL_STORAGE
        // with request code 2 and leaves the switch off.
        auto.performClick();
        assertFalse(auto.isChecked());
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        auto.performClick();
        // Turning auto download on also turns link detection on.
        assertTrue(auto.isChecked() && detection.isChecked());
        assertTrue(settings.getBooleanField(SettingsManager._AUTO_DOWNLOAD_MEDIA));
        assertTrue(settings.getBooleanField(SettingsManager._COPIED_LINK_DETECTION));

        // Turning detection off clears auto download too, both on screen and in the stored
        // settings.
        detection.performClick();
        assertFalse(auto.isChecked());
        assertFalse(settings.getBooleanField(SettingsManager._AUTO_DOWNLOAD_MEDIA));

        // Video auto repeat starts on, so one click turns it off.
        activity.findViewById(R.id.fads_sc_video_auto_repeat).performClick();
        assertFalse(settings.getBooleanField(SettingsManager._VIDEO_AUTO_REPEAT));
    }

    @Test
    public void clearStoriesAfterConfirmingEmptiesTheDatabaseAndDeletesTheFiles() throws Exception {
        // A real file under storage serves as a saved story item; its path is recorded as the
        // item's local URI, and clearing must delete it.
        File file = new File(DeviceHost.STORAGE, "w3settings/1001.jpg");
        file.getParentFile().mkdirs();
        file.createNewFile();
        DatabaseInstaStories database = new DatabaseInstaStories(activity);
        database.addUpdateStory(new ModelStories("1001", 0, "", "sample_user_one", "", "", "", 150, 120));
        ModelItems item = new ModelItems("1001", "http://127.0.0.1:8765/media/sample1/photo.jpg", false, "", 0);
        item.set_local_uri(file.getPath());
        database.addUpdateMediaItem("1001", item);

        activity.findViewById(R.id.fads_tv_clear_stories).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Clear Stories", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The confirm button starts the clearing; idling the looper lets posted work and the toast
        // finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(database.listAllStories().isEmpty());
        assertTrue(database.listAllMediaItems("1001").isEmpty());
        assertFalse(file.exists());
        assertEquals("All Stories cleared successfully.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactInviteRateAndPrivacyPolicyRowsOpenTheirScreens() {
        Intent mail = clickAndGetStarted(R.id.fads_tv_contact_support);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));

        // Invite starts a chooser, so the share intent is found in the chooser's EXTRA_INTENT.
        Intent share = clickAndGetStarted(R.id.fads_tv_invite_friends).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.daldabex.instasaver",
                share.getStringExtra(Intent.EXTRA_TEXT));

        Intent rate = clickAndGetStarted(R.id.fads_tv_rate_app);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.daldabex.instasaver", rate.getDataString());

        Intent policy = clickAndGetStarted(R.id.fads_tv_privacy_policy);
        assertEquals(ActivityPrivacyPolicy.class.getName(), policy.getComponent().getClassName());
        // Robolectric records started activities without running them, so the policy screen is
        // built here from the captured intent.
        ActivityPrivacyPolicy policyScreen = Robolectric.buildActivity(ActivityPrivacyPolicy.class, policy).setup().get();
        assertEquals(activity.getString(R.string.privacy_policy),
                ((TextView) policyScreen.findViewById(R.id.app_tv_policy)).getText().toString());
        Toolbar toolbar = policyScreen.findViewById(R.id.app_toolbar);
        // The toolbar's up button is found as its ImageButton child; clicking it must finish the
        // screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(policyScreen.isFinishing());
    }

    @Test
    public void folderChooserBrowsesWithinStorageAndTheChosenFolderBecomesTheDownloadLocation() {
        // Creates a folder with one subfolder under storage to browse into.
        new File(DeviceHost.STORAGE, "0w3chooser/sub").mkdirs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.fads_tv_download_location).performClick();
        // The chooser opens one level below the storage root: its first row is "..", and going up
        // once reaches the root, which lists InstaSaver and has no "..".
        assertEquals("..", rows().get(0));

        clickRow("..");
        assertFalse(rows().contains(".."));
        assertTrue(rows().contains("InstaSaver"));
        clickRow("0w3chooser");
        assertEquals(Arrays.asList("..", "sub"), rows());
        clickRow("sub");
        // An empty folder still lists "..", so there is always a way back out of a folder below
        // the root.
        assertEquals(Arrays.asList(".."), rows());
        clickRow("..");
        assertEquals(Arrays.asList("..", "sub"), rows());

        // Choose saves the folder being shown, not a clicked row; after going back up from sub,
        // that folder is 0w3chooser.
        activity.findViewById(R.id.fadfc_fab_choose).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragmentADFolderChooser"));
        // The saved path ends with a separator.
        String chosen = DeviceHost.STORAGE + "/0w3chooser/";
        assertEquals(chosen, settings.getStringField(SettingsManager._DOWNLOAD_LOCATION));
        assertTrue(((TextView) activity.findViewById(R.id.fads_tv_download_location)).getText().toString().contains(chosen));

        // The storage root itself is saved with a separator; reopened there, there is no way up.
        activity.findViewById(R.id.fads_tv_download_location).performClick();
        ShadowLooper.idleMainLooper();
        clickRow("..");
        activity.findViewById(R.id.fadfc_fab_choose).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DeviceHost.STORAGE + "/", settings.getStringField(SettingsManager._DOWNLOAD_LOCATION));
        activity.findViewById(R.id.fads_tv_download_location).performClick();
        assertFalse(rows().contains(".."));
    }

    private String message() {
        // Reads the message text of the latest dialog through the framework's android.R.id.message
        // view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private Intent clickAndGetStarted(int id) {
        activity.findViewById(id).performClick();
        // getNextStartedActivity removes the intent from the queue, so each click's intent is read
        // once and in order.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private List<String> rows() {
        // Idles first so that a list refresh pending after a click has run; only the rows laid out
        // as children are counted.
        ShadowLooper.idleMainLooper();
        RecyclerView listing = activity.findViewById(R.id.fadfc_rv_listing);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < listing.getChildCount(); i++) {
            names.add(((TextView) listing.getChildAt(i)).getText().toString());
        }
        return names;
    }

    private void clickRow(String name) {
        RecyclerView listing = activity.findViewById(R.id.fadfc_rv_listing);
        View row = null;
        for (int i = 0; i < listing.getChildCount(); i++) {
            // A later match overwrites an earlier one, and a missing name fails with the name as
            // the message.
            if (((TextView) listing.getChildAt(i)).getText().toString().equals(name)) {
                row = listing.getChildAt(i);
            }
        }
        assertNotNull(name, row);
        row.performClick();
    }
}
