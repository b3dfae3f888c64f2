/*
 * Settings screen that shows three switches and several clickable rows, stores the switch states
 * through the inherited settingsManager, and keeps the switches consistent with one another. Link
 * detection needs the overlay permission. Auto download needs the overlay permission, storage
 * write permission and link detection. Permission requests are not made here: the fragment posts
 * EventsFromFragments on the default EventBus, and the results come back through
 * onEventMainThread. inflateData matches the stored flags against the current permissions, then
 * pushes them into the views, and it runs again after every switch change. Clearing stories loads
 * each story's media items from databaseInstaStories, deletes their files and drops the records.
 */
package com.daldabex.instasaver.fragments;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.daldabex.instasaver.ActivityPrivacyPolicy;
import com.daldabex.instasaver.R;
import com.daldabex.instasaver.events.EventsFromFragments;
import com.daldabex.instasaver.helpers.SFDialogsHelper;
import com.daldabex.instasaver.helpers.SFPermissionHelper;
import com.daldabex.instasaver.helpers.SFUtils;
import com.daldabex.instasaver.models.ModelItems;
import com.daldabex.instasaver.models.ModelStories;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * <h1>FragmentADSettings</h1>
 * <p>
 * Fragment for inflating and presenting settings
 */
public class FragmentADSettings extends FragmentBase implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Views are kept as fields so that onResume, inflateData and onCheckedChanged can read and
     * update them; they stay null until onViewCreated assigns them.
     */
    TextView fads_tv_download_location;
    SwitchCompat fads_sc_copied_link_detection, fads_sc_auto_download, fads_sc_video_auto_repeat;


    public FragmentADSettings() {
    }

    /**
     * A method that creates FragmentADSettings new instance
     *
     * @return instance of FragmentADSettings
     */
    public static FragmentADSettings newInstance() {
        // The Bundle is empty; no arguments are read back anywhere in this class.
        Bundle args = new Bundle();
        FragmentADSettings fragment = new FragmentADSettings();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ad_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every lookup must come before inflateData at the end of this method, which dereferences
        // these fields.
        fads_tv_download_location = view.findViewById(R.id.fads_tv_download_location);
        fads_tv_download_location.setOnClickListener(this);

        fads_sc_copied_link_detection = view.findViewById(R.id.fads_sc_copied_link_detection);
        fads_sc_copied_link_detection.setOnCheckedChangeListener(this);

        fads_sc_auto_download = view.findViewById(R.id.fads_sc_auto_download);
        fads_sc_auto_download.setOnCheckedChangeListener(this);

        fads_sc_video_auto_repeat = view.findViewById(R.id.fads_sc_video_auto_repeat);
        fads_sc_video_auto_repeat.setOnCheckedChangeListener(this);

        view.findViewById(R.id.fads_tv_clear_stories).setOnClickListener(this);
        view.findViewById(R.id.fads_tv_contact_support).setOnClickListener(this);
        view.findViewById(R.id.fads_tv_invite_friends).setOnClickListener(this);
        view.findViewById(R.id.fads_tv_rate_app).setOnClickListener(this);
        view.findViewById(R.id.fads_tv_privacy_policy).setOnClickListener(this);

        // The listeners are already attached, so any setChecked in inflateData that changes a
        // switch re-enters onCheckedChanged, which writes that same state back and calls
        // inflateData again; this stops once the switches match the stored flags.
        inflateData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Permissions can change while the fragment is not resumed, so the stored flags are
        // checked again here; this path only ever turns flags off, never on.
        if (!SFPermissionHelper.isOverLayPermissionGranted(context)) {
            if (settingsManager.getBooleanField("_copied_link_detection")) {
                settingsManager.updateBooleanField("_copied_link_detection", false);
                fads_sc_copied_link_detection.setChecked(settingsManager.getBooleanField("_copied_link_detection"));
            }
            if (settingsManager.getBooleanField("_auto_download_media")) {
                settingsManager.updateBooleanField("_auto_download_media", false);
                fads_sc_auto_download.setChecked(settingsManager.getBooleanField("_auto_download_media"));
            }
        } else {
            // With the overlay permission granted but storage write denied, auto download is
            // turned off and link detection is left as it is. Example: overlay granted, storage
            // denied, both flags true, gives auto download false and link detection true.
            if (!SFPermissionHelper.hasPermissionToAccess(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (settingsManager.getBooleanField("_auto_download_media")) {
                    settingsManager.updateBooleanField("_auto_download_media", false);
                    fads_sc_auto_download.setChecked(settingsManager.getBooleanField("_auto_download_media"));
                }
            }
        }
        // Auto download is never kept on while link detection is off, whatever the permission
        // state.
        if (!settingsManager.getBooleanField("_copied_link_detection")) {
            settingsManager.updateBooleanField("_auto_download_media", false);
            fads_sc_auto_download.setChecked(settingsManager.getBooleanField("_auto_download_media"));
        }
    }

    /**
     * A method to set data to views
     */
    private void inflateData() {
        // Builds a two-line label, the folder title and then the stored path in small grey text,
        // and passes it through SFUtils.encodeToHTML before setting it.
        fads_tv_download_location.setText(SFUtils.encodeToHTML(String.format(Locale.getDefault(),
                "%s<br/><small><font color=\"#B2B2B2\">%s</font></small>",
                getString(R.string.download_folder),
                settingsManager.getStringField("_download_location"))));

        // Applies the same downgrade rules as onResume, but only to the stored values; the
        // switches are set once, at the end.
        if (!SFPermissionHelper.isOverLayPermissionGranted(context)) {
            if (settingsManager.getBooleanField("_copied_link_detection")) {
                settingsManager.updateBooleanField("_copied_link_detection", false);
            }
            if (settingsManager.getBooleanField("_auto_download_media")) {
                settingsManager.updateBooleanField("_auto_download_media", false);
            }
        } else {
            if (!SFPermissionHelper.hasPermissionToAccess(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (settingsManager.getBooleanField("_auto_download_media")) {
                    settingsManager.updateBooleanField("_auto_download_media", false);
                }
            }
        }

        if (!settingsManager.getBooleanField("_copied_link_detection")) {
            settingsManager.updateBooleanField("_auto_download_media", false);
        }

        fads_sc_copied_link_detection.setChecked(settingsManager.getBooleanField("_copied_link_detection"));
        fads_sc_auto_download.setChecked(settingsManager.getBooleanField("_auto_download_media"));
        fads_sc_video_auto_repeat.setChecked(settingsManager.getBooleanField("_video_auto_repeat"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fads_tv_clear_stories: {
                // clearStories runs only on the positive button; cancelling does nothing.
                SFDialogsHelper.showCallbackDialog(
                        context,
                        "Clear Stories",
                        "This will delete all saved stories from your device. Are you sure you want to clear all?",
                        "Yes",
                        "Cancel", new SFDialogsHelper.SFSimpleCallbackIFace() {
                            @Override
                            public void onPositiveButtonClicked() {
                                clearStories();
                            }

                            @Override
                            public void onNegativeButtonClicked() {

                            }
                        });
            }
            break;

            case R.id.fads_tv_contact_support: {
                SFUtils.contactUs(context);
            }
            break;

            case R.id.fads_tv_download_location: {
                // The location is not changed here. A storage-permission check is requested with
                // both flags true, and when EventsFromFragments reports a new location,
                // onEventMainThread refreshes this label.
                EventBus.getDefault().post(new EventsFromFragments().setInvokeStoragePermissionChecker(true, true));
            }
            break;

            case R.id.fads_tv_invite_friends: {
                SFUtils.shareApp(context);
            }
            break;

            case R.id.fads_tv_privacy_policy: {
                startActivity(new Intent(context, ActivityPrivacyPolicy.class));
            }
            break;

            case R.id.fads_tv_rate_app: {
                SFUtils.rateApp(context);
            }
            break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.fads_sc_auto_download: {
                // Turning auto download on without the overlay permission asks for that permission
                // and turns both switches off. Each setChecked(false) re-enters this method with
                // isChecked false: link detection then stores false through its own case, and auto
                // download stores false through the final else.
                if (!SFPermissionHelper.isOverLayPermissionGranted(context) && isChecked) {
                    EventBus.getDefault().post(new EventsFromFragments().setInvokeOverLayPermissionChecker(true));
                    fads_sc_copied_link_detection.setChecked(false);
                    fads_sc_auto_download.setChecked(false);
                } else if (!SFPermissionHelper.hasPermissionToAccess(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && isChecked) {
                    // Unlike the download-location row, the second flag here is false; only this
                    // switch is reverted, because link detection can stay on without storage
                    // access.
                    EventBus.getDefault().post(new EventsFromFragments().setInvokeStoragePermissionChecker(true, false));
                    fads_sc_auto_download.setChecked(false);
                } else {
                    // Turning auto download on also turns link detection on, because inflateData
                    // and onResume would otherwise reset auto download. That setChecked(true)
                    // re-enters this method, and link detection stores true since the overlay
                    // permission is granted.
                    if (isChecked) {
                        settingsManager.updateBooleanField("_auto_download_media", true);
                        fads_sc_copied_link_detection.setChecked(true);
                    } else {
                        settingsManager.updateBooleanField("_auto_download_media", false);
                    }
                }
            }
            break;

            case R.id.fads_sc_copied_link_detection: {
                // Only turning the switch on is blocked by a missing overlay permission; turning
                // it off is always stored.
                if (!SFPermissionHelper.isOverLayPermissionGranted(context) && isChecked) {
                    EventBus.getDefault().post(new EventsFromFragments().setInvokeOverLayPermissionChecker(true));
                    fads_sc_copied_link_detection.setChecked(false);
                } else
                    settingsManager.updateBooleanField("_copied_link_detection", isChecked);
            }
            break;

            case R.id.fads_sc_video_auto_repeat: {
                settingsManager.updateBooleanField("_video_auto_repeat", isChecked);
            }
            break;
        }
        // Runs after every switch event, including the nested ones, so the switches and the label
        // always end up matching the stored flags.
        inflateData();
    }


    /**
     * An event listener method
     */
    @Subscribe
    public void onEventMainThread(EventsFromFragments event) {
        // A new download location only refreshes the label. A link-detection request is applied
        // only if the overlay permission is now granted; otherwise it is ignored.
        if (event.isOnNewDownloadLocationSet())
            inflateData();
        else if (event.isUpdateLinkDetection() && SFPermissionHelper.isOverLayPermissionGranted(context)) {
            settingsManager.updateBooleanField("_copied_link_detection", true);
            fads_sc_copied_link_detection.setChecked(true);
        }
    }


    /**
     * A method that clear all saved stories
     */
    void clearStories() {
        // Media items must be loaded before any record is dropped, because their local paths are
        // needed to find the files to delete.
        ArrayList<ModelStories> stories = databaseInstaStories.listAllStories();
        updateMediaItemsOfStories(stories);
        for (int i = 0; i < stories.size(); i++) {
            ModelStories story = stories.get(i);
            // The story record is dropped first, then each of its media files is deleted, and only
            // if it exists on disk.
            databaseInstaStories.dropParticularStory(story.get_story_id());
            for (ModelItems item : story.getModelItemsArrayList()) {
                if (new File(item.get_local_uri()).exists())
                    new File(item.get_local_uri()).delete();
            }
        }
        // After the per-story drops, all stories are dropped in one call, and a refresh event is
        // posted so that screens listing stories reload.
        databaseInstaStories.dropAllStories();
        EventBus.getDefault().post(new EventsFromFragments().setRefreshStories(true));
        SFUtils.showToast(context, "All Stories cleared successfully.");
    }

    /**
     * A method to update media items of stories
     *
     * @param modelStories instance of ArrayList
     */
    private void updateMediaItemsOfStories(ArrayList<ModelStories> modelStories) {
        // Changes the given list in place, replacing each story's item list with the media items
        // queried from the database by story id.
        for (int i = 0; i < modelStories.size(); i++) {
            ModelStories story = modelStories.get(i);
            story.setModelItemsArrayList(databaseInstaStories.listAllMediaItems(story.get_story_id()));
        }
    }


}
