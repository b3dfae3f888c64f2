/*
 * Hosts the main screen: on creation it starts ClipboardManagerService, mounts the root fragment,
 * writes first-run default settings and may prompt for the overlay permission. Fragments drive the
 * rest through EventBus events, which ask it to check storage permission (optionally opening the
 * folder chooser), ask for overlay permission, or pop the back stack. Storage permission requests
 * use code 2 and resume in onRequestPermissionsResult. The overlay settings screen uses code 1 and
 * resumes in onActivityResult, which posts a link-detection update. The invokeFolderChooser field
 * carries the folder-chooser wish across the asynchronous permission request.
 */
package com.daldabex.instasaver;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.daldabex.instasaver.events.EventsFromFragments;
import com.daldabex.instasaver.events.EventsPreviewStories;
import com.daldabex.instasaver.fragments.FragmentADFolderChooser;
import com.daldabex.instasaver.fragments.FragmentADRoot;
import com.daldabex.instasaver.helpers.Constants;
import com.daldabex.instasaver.helpers.SFDialogsHelper;
import com.daldabex.instasaver.helpers.SFPermissionHelper;
import com.daldabex.instasaver.helpers.SFUtils;
import com.daldabex.instasaver.models.ModelSettings;
import com.daldabex.instasaver.services.ClipboardManagerService;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityDashboard extends BaseActivity {
    /**
     * Set from the last storage-permission event so that, once the user grants storage access, the
     * delayed retry in onRequestPermissionsResult still knows whether to open the folder chooser.
     */
    boolean invokeFolderChooser = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that it is in effect for the views
        // inflated afterwards.
        setTheme(R.style.AppThemeInsta);
        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_dashboard);

        startService(new Intent(context, ClipboardManagerService.class));

        if (findViewById(R.id.ad_fl_root) != null) {
            // On recreation the fragment manager restores the existing root fragment, so adding it
            // again would stack a duplicate; this early return also skips the default-settings
            // check and handleIntent.
            if (savedInstanceState != null) {
                return;
            }

            // The callFromDownload extra is passed to the root fragment, and the tag lets
            // handleIntent find that fragment later.
            getSupportFragmentManager().beginTransaction().add(R.id.ad_fl_root,
                    FragmentADRoot.newInstance(getIntent().getBooleanExtra("callFromDownload", false)), "fragmentADRoot")
                    .commit();
        }
        //for the first time set default preference
        if (settingsManager.getStringField("_download_location").isEmpty()) {
            // An empty download location marks the first run; the defaults use ROOT_FOLDER as the
            // location, enable link detection, video auto-repeat and download-all, and set the
            // rate frequency to 0.
            ModelSettings modelSettings = new ModelSettings();
            modelSettings.set_download_location(Constants.ROOT_FOLDER);
            modelSettings.set_copied_link_detection(true);
            modelSettings.set_video_auto_repeat(true);
            modelSettings.set_download_all_media(true);
            modelSettings.set_rate_frequency(0);
            settingsManager.createDefaultSettings(modelSettings);

            // On the first run the overlay prompt appears only if the permission is not already
            // granted.
            if (!SFPermissionHelper.isOverLayPermissionGranted(context))
                showOverLayPermissionDialog();
        }

        // Handles the launching intent here; intents delivered to an already running instance go
        // through onNewIntent instead.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // When a running dashboard is brought forward with SINGLE_TOP, as the floating banner
        // does, the new intent arrives here rather than in onCreate.
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Acts only when callFromDownload is true, and then only if the root fragment exists and is
     * attached, by asking it to switch page; every other intent is ignored.
     */
    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("callFromDownload", false)) {
            FragmentADRoot fragmentADRoot = (FragmentADRoot) getSupportFragmentManager().findFragmentByTag("fragmentADRoot");
            if (fragmentADRoot != null && fragmentADRoot.isAdded())
                fragmentADRoot.setCurrentPage();
        }
    }

    @Override
    public void onBackPressed() {
        SFUtils.log(getSupportFragmentManager().getBackStackEntryCount() + " Count");
        // Only values above 4 show the rating dialog, and only once back would leave the app;
        // rating stores -1 so it never shows again, while Later closes without changing the value.
        int rateValue = settingsManager.getIntField("_rate_dialog");
        if (rateValue > 4 && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            SFDialogsHelper.showCallbackDialog(context, "Appreciate & Rate App", "Please take a moment to review & thanks for appreciating our work.",
                    "Sure", "Later", new SFDialogsHelper.SFSimpleCallbackIFace() {
                        @Override
                        public void onPositiveButtonClicked() {
                            // Sure stores -1 and keeps the activity open, so the next back press
                            // fails the rateValue > 4 test and leaves normally.
                            SFUtils.rateApp(context);
                            settingsManager.updateIntField("_rate_dialog", -1);
                        }

                        @Override
                        public void onNegativeButtonClicked() {
                            finish();
                        }
                    });
        } else {
            super.onBackPressed();
        }
    }

    /**
     * With allow true it ensures storage permission: if missing, it requests it with code 2 and
     * stops, to be resumed by onRequestPermissionsResult. If granted and either no download
     * location is set or findFolders is true, it creates ROOT_FOLDER when absent and pushes the
     * folder chooser. With permission granted, a location set and findFolders false, it does
     * nothing. With allow false it requests SYSTEM_ALERT_WINDOW under code 1.
     */
    private void permissionChecker(boolean allow, final boolean findFolders) {
        if (allow) {
            if (!SFPermissionHelper.hasPermissionToAccess(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                SFPermissionHelper.requestPermissions(this,
                        "This permission let's app to store and access information on your phone and it's SD card.",
                        2, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else if (settingsManager.getStringField("_download_location").isEmpty() || findFolders) {
                //create initial directory
                if (!new File(Constants.ROOT_FOLDER).exists() && new File(Constants.ROOT_FOLDER).mkdir())
                    SFUtils.log("Default folder created successfully");
                // addToBackStack lets a back press or a handleBackPress event pop the chooser and
                // return to the root fragment.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.ad_fl_root, FragmentADFolderChooser.newInstance(), "fragmentADFolderChooser")
                        .addToBackStack("fragmentADFolderChooser")
                        .commit();
            }
        } else {
            if (!SFPermissionHelper.hasPermissionToAccess(context, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                SFPermissionHelper.requestPermissions(this,
                        "Voila! Now you've installed the app, enable overlay setting to detect and download media from Instagram instantly.\n" +
                                "You can change this preference from settings page.",
                        1,
                        Manifest.permission.SYSTEM_ALERT_WINDOW);
            }
        }
    }

    /**
     * Continue opens the system overlay settings with request code 1, handled in onActivityResult;
     * Later leaves the permission unset.
     */
    private void showOverLayPermissionDialog() {
        SFDialogsHelper.showCallbackDialog(
                context,
                "Voila! Now you've installed the app, enable overlay setting to detect and download media from Instagram instantly.\n" +
                        "You can change this preference from settings page.",
                "Continue", "Later", new SFDialogsHelper.SFSimpleCallbackIFace() {
                    @Override
                    public void onPositiveButtonClicked() {
                        startActivityForResult(SFPermissionHelper.createOverLayPermissionIntent(context),
                                1);
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        //Do Nothing
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Code 2 is the storage request from permissionChecker; every returned result must be
            // granted, and an empty array, as from a cancelled request, does nothing.
            case 2: {
                if (grantResults.length > 0) {
                    boolean permissionGranted = true;
                    for (int grantedPermission : grantResults) {
                        if (grantedPermission != PackageManager.PERMISSION_GRANTED) {
                            permissionGranted = false;
                            break;
                        }
                    }

                    if (permissionGranted) {
                        // The retry runs 500 ms later on the inherited handler and reuses
                        // invokeFolderChooser, so a grant continues into the folder chooser or the
                        // first-run location setup.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                permissionChecker(true, invokeFolderChooser);
                            }
                        }, 500);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Code 1 returns from the overlay settings screen; resultCode is not consulted and the
            // permission itself is re-checked instead.
            case 1: {
                if (SFPermissionHelper.isOverLayPermissionGranted(context)) {
                    // After 500 ms an event with setUpdateLinkDetection(true) is posted for
                    // whichever subscribers handle it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new EventsFromFragments().setUpdateLinkDetection(true));
                        }
                    }, 500);
                }
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventsFromFragments eventsFromFragments) {
        // Reset on every event so that only a storage-check event can leave it true; the flags are
        // tested in order and only the first one set is acted on.
        invokeFolderChooser = false;
        //Handle events posted by the fragments
        if (eventsFromFragments.isInvokeStoragePermissionChecker()) {
            invokeFolderChooser = eventsFromFragments.isInvokeFolderChooser();
            permissionChecker(true, invokeFolderChooser);
        } else if (eventsFromFragments.isInvokeOverLayPermissionChecker()) {
            showOverLayPermissionDialog();
        } else if (eventsFromFragments.isHandleBackPress()) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventsPreviewStories eventsPreviewStories) {
    }
}
