/*
 * Shows a downloaded story video full-screen in a dialog, with the poster's photo, name and
 * posting time, and buttons to share or re-post the file. onCreateDialog reads the ModelStories
 * and ModelItems arguments, builds the views and wires up the VideoView, which starts once
 * prepared and, when it ends, either restarts or closes the dialog depending on a setting. A
 * preview counter stored in SFTinyDB goes up each time the dialog is created and decides when an
 * interstitial ad is shown, either from the ad's load callback or from the share button; showing
 * the ad resets the counter to zero. onResume and onPause resume or pause playback, and the dialog
 * closes if the file has gone.
 */
package com.daldabex.instasaver.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.daldabex.instasaver.R;
import com.daldabex.instasaver.adapters.AdapterStories;
import com.daldabex.instasaver.helpers.SFTinyDB;
import com.daldabex.instasaver.helpers.SFUtils;
import com.daldabex.instasaver.helpers.SettingsManager;
import com.daldabex.instasaver.models.ModelItems;
import com.daldabex.instasaver.models.ModelStories;
import com.tooltip.Tooltip;

import java.io.File;
import java.util.Locale;

public class DialogFragmentMedialPlay extends DialogFragment {
    /**
     * Replaced by the "modelStories" argument in onCreateDialog, so this initial instance is only
     * what the field holds before that runs.
     */
    ModelStories modelStories = new ModelStories();

    /**
     * Set to the host activity in onCreateDialog, and every helper below uses it, so none of them
     * may run before onCreateDialog.
     */
    Context context;
    SettingsManager settingsManager;
    ModelItems modelItems;
    SFTinyDB tinyDB;

    /**
     * Null until onCreateDialog finds it in the layout, which is why onResume and onPause check it
     * first.
     */
    VideoView fadmp_vv_video;
    InterstitialAd interstitialAd;

    @Override
    public void onResume() {
        super.onResume();
        // A file deleted while the app was in the background closes the dialog instead of trying
        // to play a missing path; otherwise playback resumes from where onPause stopped it.
        if (modelItems != null && !modelItems.is_file_exist()) {
            dismiss();
        } else {
            if (fadmp_vv_video != null)
                fadmp_vv_video.start();
        }
    }

    @Override
    public void onPause() {
        // A tooltip opened by a long press is closed here so it is not left attached while the
        // fragment is paused.
        if (tooltip != null) {
            if (tooltip.isShowing()) {
                tooltip.dismiss();
            }
        }
        if (fadmp_vv_video != null) {
            fadmp_vv_video.pause();
        }
        super.onPause();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_ad_media_play, null);
        context = getActivity();

        settingsManager = new SettingsManager(context);
        tinyDB = new SFTinyDB(context);

        // Both arguments are required: the fields are dereferenced further down without a null
        // check, so the bundle must hold these keys.
        modelStories = (ModelStories) getArguments().getSerializable("modelStories");
        modelItems = (ModelItems) getArguments().getSerializable("modelItems");

        // Ad loading is asynchronous, so by the time onAdLoaded reads the counter it already holds
        // the increment made just below.
        loadInterstitialAd();

        // Counts one preview per dialog creation; for example, a stored 5 becomes 6, which passes
        // the check for more than 5 in onAdLoaded.
        tinyDB.putInt("INTERSTITIAL_AD_COUNT_PREVIEW", (tinyDB.getInt("INTERSTITIAL_AD_COUNT_PREVIEW") + 1));

        dialogView.findViewById(R.id.fadmp_iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                fadmp_vv_video.stopPlayback();
            }
        });
        dialogView.findViewById(R.id.fadmp_iv_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share button uses a higher threshold than onAdLoaded (above 6 rather than
                // above 5), and sharing goes ahead whether or not an ad is shown.
                if (tinyDB.getInt("INTERSTITIAL_AD_COUNT_PREVIEW") > 6) {
                    showInterstitialAd();
                }
                resolveMedia(AdapterStories.USER_SELECTION.US_SHARE);
            }
        });

        dialogView.findViewById(R.id.fadmp_iv_re_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resolveMedia(AdapterStories.USER_SELECTION.US_RE_POST);
            }
        });

        dialogView.findViewById(R.id.fadmp_iv_share).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Kept in the field so onPause can dismiss it; each long press on either button
                // replaces the reference.
                tooltip = SFUtils.showToolTip(context, v, Gravity.BOTTOM, "Share");
                return true;
            }
        });

        dialogView.findViewById(R.id.fadmp_iv_re_post).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                tooltip = SFUtils.showToolTip(context, v, Gravity.BOTTOM, "Re-post");
                return true;
            }
        });

        ImageView profilePhoto = dialogView.findViewById(R.id.fadmp_iv_profile_photo);
        Glide.with(context).load(modelStories.get_user_p_pic()).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(profilePhoto);

        TextView usernameView = dialogView.findViewById(R.id.fadmp_tv_username);
        usernameView.setText(SFUtils.encodeToHTML(String.format(Locale.getDefault(), "<b>%s</b>", modelStories.get_username())));

        TextView dateView = dialogView.findViewById(R.id.fadmp_tv_date);
        dateView.setText(String.format(Locale.ENGLISH, "Posted %s", SFUtils.formatTimeAgo(modelStories.get_date())));

        fadmp_vv_video = dialogView.findViewById(R.id.fadmp_vv_video);
        fadmp_vv_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fadmp_vv_video.isPlaying()) {
                    fadmp_vv_video.pause();
                } else {
                    fadmp_vv_video.start();
                }
            }
        });
        // The source is the local file path from ModelItems; playback itself starts in the
        // prepared listener, not here.
        fadmp_vv_video.setVideoPath(modelItems.get_local_uri());
        fadmp_vv_video.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                fadmp_vv_video.start();
            }
        });
        fadmp_vv_video.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion() {
                // With the "_video_auto_repeat" setting on, the clip loops from the start;
                // otherwise the dialog closes as soon as playback ends.
                if (settingsManager.getBooleanField("_video_auto_repeat")) {
                    fadmp_vv_video.restart();
                } else {
                    fadmp_vv_video.stopPlayback();
                    dismiss();
                }
            }
        });

        // The username and the profile photo both open the same profile through openUserDetails.
        usernameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserDetails(modelStories.get_username());
            }
        });
        profilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserDetails(modelStories.get_username());
            }
        });

        // A plain Dialog with the player theme and no title bar, whose window is stretched to full
        // screen over an opaque app_black background.
        Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_Player);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.app_black)));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    /**
     * A new InterstitialAd is created each time the dialog is built; after an ad is closed,
     * onAdClosed requests another so one is ready for the next showInterstitialAd call.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The ad is shown as soon as it loads once the counter exceeds 5, that is, from
                // the sixth dialog opened since the last ad was shown.
                if (tinyDB.getInt("INTERSTITIAL_AD_COUNT_PREVIEW") > 5) {
                    showInterstitialAd();
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    private void showInterstitialAd() {
        // When no ad is ready this only logs, so the counter keeps growing; it is reset to 0 only
        // after an ad is actually shown.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            tinyDB.putInt("INTERSTITIAL_AD_COUNT_PREVIEW", 0);
        } else {
            SFUtils.log("The interstitial wasn't loaded yet.");
        }
    }

    /**
     * Checks again that the file exists before acting and closes the dialog if it has been
     * removed; a selection other than share or re-post does nothing.
     */
    void resolveMedia(AdapterStories.USER_SELECTION userSelection) {
        if (modelItems.is_file_exist()) {
            if (userSelection == AdapterStories.USER_SELECTION.US_SHARE) {
                SFUtils.shareMedia(context, modelItems);
            } else if (userSelection == AdapterStories.USER_SELECTION.US_RE_POST) {
                rePostMedia(modelItems);
            }
        } else {
            dismiss();
        }
    }

    Tooltip tooltip;

    public void rePostMedia(ModelItems modelItems) {
        String mimeType;
        String mediaPath;

        if (modelItems.is_video()) {
            mimeType = "video/*";
            mediaPath = modelItems.get_local_uri();
        } else {
            mimeType = "image/*";
            mediaPath = modelItems.get_local_uri();
        }
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setPackage("com.instagram.android");
            shareIntent.setType(mimeType);

            File file = new File(mediaPath);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, "com.daldabex.instasaver.provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(shareIntent);

        } catch (ActivityNotFoundException e) {
            // If the app is not installed the send throws ActivityNotFoundException, and
            // launchInstagram then tries to open the app or its store page instead.
            e.printStackTrace();
            launchInstagram();
        }
    }

    /**
     * Opens the app's launcher activity, or its store listing when the app has no launch intent or
     * launching it fails.
     */
    public void launchInstagram() {
        SFUtils.hideKeyboard(context);
        try {
            // getLaunchIntentForPackage returns null when the package is not installed, and that
            // case sends the user to the store link.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.instagram.android");
            if (intent == null)
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.instagram.android")));
            else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.instagram.android")));
        }
    }

    /**
     * Opens the profile first in the app through its _u link and, if no activity handles that, in
     * a browser at the web profile URL; a null or empty username does nothing.
     */
    public void openUserDetails(String username) {
        if (username != null && !username.isEmpty()) {
            try {
                final Uri uri = Uri.parse("http://instagram.com/_u/" + username);
                final Intent profileIntent = new Intent(Intent.ACTION_VIEW, uri);
                profileIntent.setPackage("com.instagram.android");
                profileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(profileIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.instagram.com/" + username)));
            }
        }
    }
}
