/*
 * Shows a full-screen preview of one saved story image, with its poster's photo, name and age,
 * plus buttons to share it, re-post it to another app, set it as wallpaper, or open the poster's
 * profile. onCreateDialog reads the two models from the fragment arguments, builds the views and
 * wires every click handler. A counter kept in SFTinyDB goes up on each preview and decides when
 * an interstitial ad is shown. Setting the wallpaper runs the ChangeWallpaper task, which decodes
 * a downsampled bitmap off the UI thread and reports the outcome in a tooltip.
 */
package com.daldabex.instasaver.dialogs;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.daldabex.instasaver.R;
import com.daldabex.instasaver.adapters.AdapterStories;
import com.daldabex.instasaver.helpers.SFTinyDB;
import com.daldabex.instasaver.helpers.SFUtils;
import com.daldabex.instasaver.models.ModelItems;
import com.daldabex.instasaver.models.ModelStories;
import com.daldabex.instasaver.widgets.ProgressDialogAsync;
import com.tooltip.Tooltip;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class DialogFragmentImagePreview extends DialogFragment {

    Context context;
    ImageView fadip_iv_image;

    /**
     * Filled from the "modelItems" argument; the share, re-post and wallpaper paths all read its
     * local path.
     */
    ModelItems modelItems;
    /**
     * The value set here is always replaced by the "modelStories" argument in onCreateDialog.
     */
    ModelStories  modelStories = new ModelStories();
    InterstitialAd interstitialAd;
    SFTinyDB tinyDB;
    /**
     * Decides whether onResume closes the dialog. Each resume while it is false sets it to true,
     * and the next resume while it is true dismisses.
     */
    boolean dismissDialog = false;
    /**
     * Holds the last tooltip shown so that onPause can close it.
     */
    Tooltip tooltip;
    TextView fadip_tv_wallpaper;
    ProgressDialogAsync progressDialogAsync;


    // Closes the dialog if the file was deleted in the background,
    // or when coming back after sharing or re-posting.
    @Override
    public void onResume() {
        super.onResume();
        // The first resume only arms the flag. After that, coming back from the profile page or an
        // ad closes the preview. Share and re-post reset the flag first, so coming back from them
        // leaves the preview open once.
        if ((modelItems != null && !modelItems.is_file_exist()) || dismissDialog) {
            dismiss();
        } else {
            dismissDialog = true;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_ad_image_preview, null);
        context = getActivity();
        tinyDB = new SFTinyDB(context);
        progressDialogAsync = new ProgressDialogAsync(context);

        // Both arguments must be present: a missing "modelItems" fails later at the first call on
        // it, such as the image load.
        modelStories = (ModelStories) getArguments().getSerializable("modelStories");
        modelItems = (ModelItems) getArguments().getSerializable("modelItems");

        //load the interstitial ad.
        loadInterstitialAd();

        // Counts previews across launches. It is reset to 0 only when an ad is actually shown.
        tinyDB.putInt("INTERSTITIAL_AD_COUNT_PREVIEW", tinyDB.getInt("INTERSTITIAL_AD_COUNT_PREVIEW") + 1);

        View fadip_iv_back = view.findViewById(R.id.fadip_iv_back);
        View fadip_iv_share = view.findViewById(R.id.fadip_iv_share);
        View fadip_iv_re_post = view.findViewById(R.id.fadip_iv_re_post);

        fadip_iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        fadip_iv_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resolveMedia(AdapterStories.USER_SELECTION.US_SHARE);
            }
        });

        fadip_iv_re_post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resolveMedia(AdapterStories.USER_SELECTION.US_RE_POST);
            }
        });

        fadip_iv_share.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                tooltip = SFUtils.showToolTip(context, v, Gravity.BOTTOM, "Share");
                return true;
            }
        });

        fadip_iv_re_post.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                tooltip = SFUtils.showToolTip(context, v, Gravity.BOTTOM, "Re-post");
                return true;
            }
        });

        fadip_tv_wallpaper = view.findViewById(R.id.fadip_tv_wallpaper);
        fadip_tv_wallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With the counter above 6, the tap shows the ad instead of setting the wallpaper.
                // If the ad has not loaded, showInterstitialAd only logs and the counter stays, so
                // the same thing happens on the next tap.
                if (tinyDB.getInt("INTERSTITIAL_AD_COUNT_PREVIEW") > 6) {
                    // lets show the interstitial ad.
                    showInterstitialAd();
                } else {
                    File file = new File(modelItems.get_local_uri());
                    if (file.exists()) {

                        // Prefers the screen size as the decode target. If the dialog window is
                        // not available, the preview image view's measured size is used instead.
                        if (getDialog() != null && getDialog().getWindow() != null) {
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            getDialog().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            int height = displayMetrics.heightPixels;
                            int width = displayMetrics.widthPixels;
                            new ChangeWallpaper(height, width).execute();

                        } else {
                            new ChangeWallpaper(fadip_iv_image.getHeight(), fadip_iv_image.getWidth()).execute();
                        }

                    } else {
                        // The file has been removed since the list was built. The preview closes,
                        // and the progress dialog, which was never shown here, is cancelled.
                        dismiss();
                        SFUtils.showToast(context, "Image doesn't exist on your device");
                        progressDialogAsync.cancel();
                    }
                }
            }
        });

        ImageView fadip_iv_profile_photo = view.findViewById(R.id.fadip_iv_profile_photo);
        fadip_iv_image = view.findViewById(R.id.fadip_iv_image);
        TextView fadip_tv_username = view.findViewById(R.id.fadip_tv_username);
        TextView fadip_tv_date = view.findViewById(R.id.fadip_tv_date);

        Glide.with(context)
                .load(modelStories.get_user_p_pic())
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .into(fadip_iv_profile_photo);
        // The username is wrapped in bold tags and then converted to styled text by encodeToHTML.
        fadip_tv_username.setText(SFUtils.encodeToHTML(String.format(Locale.getDefault(), "<b>%s</b>", modelStories.get_username())));
        fadip_tv_date.setText(String.format(Locale.ENGLISH, "Posted %s", SFUtils.formatTimeAgo(modelStories.get_date())));

        Glide.with(context)
                .load(modelItems.get_local_uri())
                .thumbnail(0.1f)
                .into(fadip_iv_image);


        fadip_iv_profile_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUserDetails(modelStories.get_username());
            }
        });
        fadip_tv_username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUserDetails(modelStories.get_username());
            }
        });

        // Full-screen, title-less dialog with a black background; the layout is set after
        // setContentView so it applies to the created window.
        Dialog dialog = new Dialog(context, R.style.AppTheme_Player);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.app_black)));
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }


    /**
     * Creates the interstitial and starts loading it on every dialog creation.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                //show once the preview count exceeds 5
                if ((tinyDB.getInt("INTERSTITIAL_AD_COUNT_PREVIEW") > 5)) {
                    showInterstitialAd();
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Preloads the next ad as soon as one closes, so a later showInterstitialAd can
                // find it ready.
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
        });


    }

    /**
     * Shows the ad only if one has loaded; only then is the counter reset, so the count keeps
     * growing until an ad can really be shown.
     */
    private void showInterstitialAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            tinyDB.putInt("INTERSTITIAL_AD_COUNT_PREVIEW", 0);
        } else {
            SFUtils.log("The interstitial wasn't loaded yet.");
        }
    }


    /**
     * Closes any open tooltip before the fragment pauses.
     */
    @Override
    public void onPause() {
        if (tooltip != null && tooltip.isShowing()) {
            tooltip.dismiss();
        }
        super.onPause();
    }

    void resolveMedia(AdapterStories.USER_SELECTION userSelection) {
        // Checks again whether the file exists, because it may have been deleted while the dialog
        // was open. If it is gone, the dialog closes without acting.
        if (modelItems.is_file_exist()) {
            // Cleared so that returning from the share or re-post activity does not close the
            // preview; see onResume.
            dismissDialog = false;
            if (userSelection == AdapterStories.USER_SELECTION.US_SHARE) {
                SFUtils.shareMedia(context, modelItems);
            } else if (userSelection == AdapterStories.USER_SELECTION.US_RE_POST) {
                rePostMedia(modelItems);
            }
        } else {
            dismiss();
        }
    }

    /**
     * Sends the media to one fixed package with ACTION_SEND, using a MIME type that follows
     * is_video.
     */
    public void rePostMedia(ModelItems modelItems) {
        String mimeType = "image/*";
        String mediaPath = modelItems.get_local_uri();
        if (modelItems.is_video()) {
            mimeType = "video/*";
            mediaPath = modelItems.get_local_uri();
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        try {
            share.setPackage("com.instagram.android");
            share.setType(mimeType);
            File file = new File(mediaPath);
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(
                    context, "com.daldabex.instasaver.provider", file) : Uri.fromFile(file);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(share);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // The target app is not installed or has no matching activity, so launchInstagram
            // opens it directly or falls back to its store page.
            launchInstagram();
        }
    }

    public void launchInstagram() {
        SFUtils.hideKeyboard(context);

        try {
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage("com.instagram.android");
            // A null launch intent means the package is not installed, so the store page opens
            // instead.
            if (intent == null) {
                intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.instagram.android"));
                startActivity(intent);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.instagram.android"));
            startActivity(intent);
        }

    }


    /**
     * The UI work (progress dialog, tooltip) runs in the pre and post steps on the main thread,
     * and the decode and wallpaper set run in doInBackground. h and w are the target size in
     * pixels, passed as height first.
     */
    private class ChangeWallpaper extends AsyncTask<Void, Void, String> {

        int h;
        int w;

        ChangeWallpaper(int h, int w) {
            this.h = h;
            this.w = w;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialogAsync.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The returned string is shown as the tooltip text above the wallpaper button.
            tooltip = SFUtils.showToolTip(context, fadip_tv_wallpaper, Gravity.TOP, s);
            progressDialogAsync.cancel();
        }

        @Override
        protected String doInBackground(Void... params) {
            return changeWallPaper(h, w);
        }
    }

    /**
     * Turns the file into a bitmap close to the target size and installs it with WallpaperManager.
     * Any failure becomes a message string rather than an exception. Note the argument order: w is
     * passed as the required width and h as the required height.
     */
    private String changeWallPaper(int h, int w) {

        String srcPath = modelItems.get_local_uri();
        Bitmap bitmap = decodeSampledBitmapFromFile(srcPath, w, h);
        if (bitmap != null) {
            try {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                SFUtils.log("Setting wallpaper to " + srcPath);
                wallpaperManager.setBitmap(bitmap);
                return "Wallpaper Changed";
            } catch (IOException e) {
                SFUtils.log("Cannot set image as wallpaper");
                return "Unable to set wallpaper";
            }
        } else {
            // A null bitmap means the file could not be decoded.
            return "Unable to set wallpaper";
        }
    }


    /**
     * Decodes twice. The first pass only reads the image dimensions into options without
     * allocating pixels. The second pass decodes with the power-of-scale factor from
     * calculateInSampleSize, which keeps memory down for large photos.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path,
                                                     int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Chooses a whole-number shrink factor from the raw size stored in options and the target
     * size. Example: a 3000x4000 image with a 1080x2000 target gives heightRatio round(2.0)=2 and
     * widthRatio round(2.78)=3, so 2 is returned. The image decodes at 1500x2000, and neither side
     * falls below the target.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize;

        // An image no larger than the target on both sides decodes at full size (factor 1). This
        // also happens when the bounds pass could not read the file and left negative sizes.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smaller ratio as inSampleSize value.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        } else {
            inSampleSize = 1;
        }

        SFUtils.log(" in sample Size: " + inSampleSize);
        return inSampleSize;
    }

    /**
     * An empty or null name does nothing. Otherwise it tries the profile link inside the fixed app
     * package. If no activity handles that, it opens the web profile page instead.
     */
    public void openUserDetails(String user) {
        if (user == null || user.isEmpty()) {
            return;
        }

        try {
            String userPage = "http://instagram.com/_u/" + user;
            Uri uri = Uri.parse(userPage);
            Intent profileIntent = new Intent(Intent.ACTION_VIEW, uri);
            profileIntent.setPackage("com.instagram.android");
            profileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(profileIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            String userPage = "https://www.instagram.com/" + user;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(userPage)));
        }
    }

}
