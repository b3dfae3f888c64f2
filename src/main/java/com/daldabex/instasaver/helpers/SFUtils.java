package com.daldabex.instasaver.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.daldabex.instasaver.R;
import com.daldabex.instasaver.models.ModelItems;
import com.daldabex.instasaver.widgets.RobotoTypefaceManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.tooltip.Tooltip;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Small helpers used all over the app, and the media lookup through the media-resolver service.
 */
public class SFUtils {
    private static final String TAG = "InstaSaver";

    /**
     * Answer of resolveMediaItem, always delivered on the main thread.
     */
    public interface SFUtilsCallback {
        void onSuccess(JSONObject jsonObject);

        void onFailure(int statusCode, String errorMsg);
    }

    public static void log(String message) {
        // Log.d throws on a null message; String.valueOf logs it as "null" instead.
        Log.d(TAG, String.valueOf(message));
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the text beside the anchor and returns the tooltip so the caller can dismiss it.
     */
    public static Tooltip showToolTip(Context context, View anchor, int gravity, String text) {
        return new Tooltip.Builder(anchor)
                .setText(text)
                .setGravity(gravity)
                .show();
    }

    /**
     * Hides the soft keyboard of an activity's window; other contexts have none to hide. Without a
     * focused view, as right after a field lost focus, the window's decor view gives the token.
     */
    public static void hideKeyboard(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            View view = activity.getCurrentFocus();
            if (view == null && activity.getWindow() != null) {
                view = activity.getWindow().getDecorView();
            }
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (view != null && inputMethodManager != null) {
                // Flag 0 hides the keyboard however it was opened.
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Opens this app's store page, in the store app or else on the web.
     */
    public static void rateApp(Context context) {
        try {
            // Only a store app handles market: URIs; without one, ActivityNotFoundException leads
            // to the web link.
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreLink(context))));
        }
    }

    /**
     * Offers the store link of this app to any app that sends text.
     */
    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, getStoreLink(context));
        // A chooser, so the user picks an app each time instead of a remembered default.
        startActivity(context, Intent.createChooser(intent, "Invite friends"));
    }

    /**
     * Opens a mail app with the support address.
     */
    public static void contactUs(Context context) {
        // SENDTO with mailto: lets only mail apps answer. Without one, ActivityNotFoundException
        // reaches the caller.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.contact_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        startActivity(context, intent);
    }

    /**
     * Shares the item's downloaded file through the FileProvider, in a chooser.
     */
    public static void shareMedia(Context context, ModelItems item) {
        File file = new File(item.get_local_uri());
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, "com.daldabex.instasaver.provider", file) : Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(item.is_video() ? "video/*" : "image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the chosen app open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(context, Intent.createChooser(intent, "Share via"));
    }

    public static Spanned encodeToHTML(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY matches the single-argument call, which is deprecated from N
            // on.
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * Time since a Unix timestamp in seconds, in its largest whole unit, e.g. "5 minutes ago".
     */
    public static String formatTimeAgo(long unixSeconds) {
        // Example: 7200 seconds fails the year, month, week and day units, then gives 2 hours, so
        // "2 hours ago". Under 60 seconds, or a timestamp in the future, gives "just now".
        long seconds = System.currentTimeMillis() / 1000 - unixSeconds;
        String[] units = {"year", "month", "week", "day", "hour", "minute"};
        // Months count 30 days (2592000) and years 365 (31536000), so 45 days gives "1 month ago".
        // The units must stay in order from largest to smallest.
        long[] unitSeconds = {31536000, 2592000, 604800, 86400, 3600, 60};
        for (int i = 0; i < units.length; i++) {
            long count = seconds / unitSeconds[i];
            if (count > 0) {
                return count + " " + units[i] + (count > 1 ? "s" : "") + " ago";
            }
        }
        return "just now";
    }

    public static int dpToPx(int dp) {
        // Uses the system display metrics, not a context's. Example: 16 dp at density 2.0 gives 32
        // px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics()));
    }

    @SuppressWarnings("deprecation")
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // From O on this lists only the caller's own services, so serviceClass has to belong
            // to this app.
            for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                // Matched on the fully qualified class name.
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The view of an ad row in the stories list: a banner that starts loading at once.
     */
    public static View generateFeedsAds(Context context) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(SFAdsGenerator.BANNER_AD_UNIT_ID);
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    /**
     * Gives the toolbar's title the app's regular typeface; a toolbar without a title has no title
     * view yet and is left alone.
     */
    public static void setCustomFontOnToolbar(Context context, Toolbar toolbar) {
        CharSequence title = toolbar.getTitle();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The title view is the child whose text equals the current title; only the first
            // match is styled.
            if (child instanceof TextView && TextUtils.equals(((TextView) child).getText(), title)) {
                ((TextView) child).setTypeface(RobotoTypefaceManager.obtaintTypeface(context, 0));
                break;
            }
        }
    }

    /**
     * Asks the media-resolver service for the post behind postUrl, off the main thread. The answer
     * comes back on the main thread: HTTP 200 gives the body as JSON to onSuccess, another status
     * onFailure with that status, and no usable answer onFailure with -1.
     */
    public void resolveMediaItem(final Context context, final String postUrl, final SFUtilsCallback callback) {
        // Bound to the main looper whichever thread calls this, so the callback always runs on the
        // main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final String resolverUrl = context.getString(R.string.media_resolver_url);
        // Nothing stops the thread once it starts, so the callback still runs after the caller's
        // screen has gone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = -1;
                String message = "Unable to reach the media server";
                JSONObject response = null;
                HttpURLConnection connection = null;
                try {
                    // The post URL is percent-encoded so its own "?" and "&" stay inside the url
                    // parameter. For example, "a?b=1" becomes "a%3Fb%3D1".
                    connection = (HttpURLConnection) new URL(resolverUrl + "?url=" + URLEncoder.encode(postUrl, "UTF-8")).openConnection();
                    // 15 s to connect and 30 s for each read; a timeout is an IOException and ends
                    // as status -1.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    // This call connects and sends the request.
                    status = connection.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        // A body that is not a JSON object raises JSONException.
                        response = new JSONObject(readFully(connection.getInputStream()));
                    } else {
                        message = "Unable to resolve media (HTTP " + status + ")";
                    }
                } catch (IOException e) {
                    log("resolveMediaItem: " + e);
                    // Reset even when a status was already read, since reading the body may be
                    // what failed.
                    status = -1;
                } catch (JSONException e) {
                    log("resolveMediaItem: " + e);
                    status = -1;
                    message = "Unable to read the media server's answer";
                } finally {
                    if (connection != null) {
                        // Runs on every outcome, so the connection is released on success and on
                        // error.
                        connection.disconnect();
                    }
                }

                // Copied into finals so the main-thread Runnable can use them.
                final JSONObject finalResponse = response;
                final int finalStatus = status;
                final String finalMessage = message;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The response is non-null only on 200 with a parsed body, so exactly one
                        // callback runs.
                        if (finalResponse != null) {
                            callback.onSuccess(finalResponse);
                        } else {
                            callback.onFailure(finalStatus, finalMessage);
                        }
                    }
                });
            }
        }).start();
    }

    private static String readFully(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Read in 8 KB chunks; the whole body is held in memory.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return outputStream.toString("UTF-8");
        } finally {
            inputStream.close();
        }
    }

    private static String getStoreLink(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * Starts an activity from any context; outside an activity it needs a new task.
     */
    private static void startActivity(Context context, Intent intent) {
        // Starting an activity from an application or service context without NEW_TASK throws
        // AndroidRuntimeException.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
