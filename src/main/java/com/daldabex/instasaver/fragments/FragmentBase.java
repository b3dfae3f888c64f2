package com.daldabex.instasaver.fragments;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;

import com.daldabex.instasaver.database.DatabaseInstaStories;
import com.daldabex.instasaver.helpers.SFPermissionHelper;
import com.daldabex.instasaver.helpers.SFTinyDB;
import com.daldabex.instasaver.helpers.SFUtils;
import com.daldabex.instasaver.helpers.SettingsManager;
import com.daldabex.instasaver.models.ModelItems;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the app's fragments: the helpers they share, set up when attached, and the actions on
 * Instagram and on saved media. Registered with EventBus while started, so every subclass needs a
 * @Subscribe method.
 */
public class FragmentBase extends Fragment {
    Context context;
    SettingsManager settingsManager;
    SFTinyDB sfTinyDB;
    DatabaseInstaStories databaseInstaStories;
    /**
     * Display width in pixels, which the media pagers size their height from.
     */
    int screenWidth;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set here because subclasses use them from onCreateView on.
        this.context = context;
        settingsManager = new SettingsManager(context);
        sfTinyDB = new SFTinyDB(context);
        databaseInstaStories = new DatabaseInstaStories(context);
        // Read on each attach, so it is the width in the orientation current at that moment.
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws on a second registration of the same object, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // Paired with onStart, so a stopped fragment receives no events.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Opens the user's profile in the Instagram app, or on the web without it. Null or empty names
     * are ignored.
     */
    public void openUserDetails(String user) {
        if (user == null || user.isEmpty()) {
            return;
        }
        try {
            // The "_u/" path asks for the profile inside the Instagram app. With setPackage, a
            // missing app raises ActivityNotFoundException, and the catch then opens the web
            // profile.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/" + user));
            intent.setPackage("com.instagram.android");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/" + user)));
        }
    }

    public void shareMedia(ModelItems item) {
        SFUtils.shareMedia(context, item);
    }

    /**
     * Hands the downloaded file to Instagram; without Instagram, launchInstagram() opens the web
     * site.
     */
    public void rePostMedia(ModelItems item) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage("com.instagram.android");
            intent.setType(item.is_video() ? "video/*" : "image/*");
            File file = new File(item.get_local_uri());
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(context, "com.daldabex.instasaver.provider", file) : Uri.fromFile(file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            launchInstagram();
        }
    }

    /**
     * Starts the Instagram app, or opens its web site in a browser when it is not installed.
     */
    public void launchInstagram() {
        SFUtils.hideKeyboard(context);
        try {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.instagram.android");
            // getLaunchIntentForPackage gives null when the package is not installed or has no
            // launcher activity.
            if (launchIntent == null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.instagram.com")));
            } else {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
            }
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.instagram.com")));
        }
    }

    /**
     * Downloads need the storage permission and a chosen download location.
     */
    public boolean isInWritableCondition() {
        // An empty download location counts as not chosen, even when the permission is granted.
        return SFPermissionHelper.hasPermissionToAccess(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                !settingsManager.getStringField("_download_location").isEmpty();
    }

    /**
     * Hides the keyboard once the field loses focus.
     */
    public void setEditTextFocusListener(EditText editText) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only losing focus hides the keyboard; gaining focus leaves it as it is.
                if (!hasFocus) {
                    SFUtils.hideKeyboard(context);
                }
            }
        });
    }
}
