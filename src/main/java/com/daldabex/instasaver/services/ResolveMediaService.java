/*
 * Resolves a post link passed in the start intent into media metadata, then queues every item not
 * yet on disk with the system DownloadManager and hands the work to DownloadService. The flow is
 * onStartCommand → startResolution → asynchronous SFUtils.resolveMediaItem → inflateData →
 * downloadMedia → downloadMediaNew, with state passed between steps through the instance fields
 * rather than through return values. inflateData must fill modelItemsArrayList before
 * downloadMedia reads it. downloadMediaNew must fill the reference id list before the
 * DownloadService intent is built. A "resolving" progress notification is shown before the network
 * call and cancelled once the callback finishes, and each handled path ends in stopSelf.
 */
package com.daldabex.instasaver.services;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.daldabex.instasaver.ActivityDashboard;
import com.daldabex.instasaver.R;
import com.daldabex.instasaver.database.DatabaseInstaStories;
import com.daldabex.instasaver.helpers.SFTinyDB;
import com.daldabex.instasaver.helpers.SFUtils;
import com.daldabex.instasaver.helpers.SettingsManager;
import com.daldabex.instasaver.models.ModelItems;
import com.daldabex.instasaver.models_gson.InstaMedia;
import com.daldabex.instasaver.models_gson.InstaNodes;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ResolveMediaService extends Service {
    /**
     * Looked up again on every start command; enqueued downloads run in the system download
     * service, so they continue after this service stops.
     */
    DownloadManager downloadManager;
    public DatabaseInstaStories databaseInstaStories;
    /**
     * Set to null before each resolution and replaced by the Gson-parsed response, so inflateData
     * never works from the previous link's metadata.
     */
    private InstaMedia instaMedia = new InstaMedia();
    /**
     * Rebuilt by inflateData on each successful resolution; holds one entry per media item of the
     * post.
     */
    ArrayList<ModelItems> modelItemsArrayList = new ArrayList<>();
    /**
     * Subset of modelItemsArrayList whose files are not on disk; cleared at the start of every
     * downloadMedia call.
     */
    ArrayList<ModelItems> currentDownloadingModelItemsArrayList = new ArrayList<>();
    /**
     * DownloadManager enqueue ids as strings, in the same order as
     * currentDownloadingModelItemsArrayList; also persisted in sfTinyDB under the key
     * "downloadingReferenceIdList".
     */
    ArrayList<String> downloadingReferenceIdList = new ArrayList<>();
    SFTinyDB sfTinyDB;
    SettingsManager settingsManager;

    public ResolveMediaService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SFUtils.log("ResolveMediaService Started");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Helpers are recreated on every start command. With START_REDELIVER_INTENT, the system
     * redelivers the same intent if the process dies before stopSelf, so resolution runs again
     * from the start. A missing "mediaURL" extra arrives as null and makes startResolution stop
     * the service at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        downloadManager = (DownloadManager) getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        databaseInstaStories = new DatabaseInstaStories(getApplicationContext());
        sfTinyDB = new SFTinyDB(getApplicationContext());
        settingsManager = new SettingsManager(getApplicationContext());
        startResolution(intent.getStringExtra("mediaURL"));
        return START_REDELIVER_INTENT;
    }

    private void startResolution(String mediaURL) {
        if (mediaURL != null) {
            // Accepts the plain post path or a post path under a user segment; both checks run on
            // the lowercased link but the original link is passed on.
            if (mediaURL.toLowerCase().contains("https://www.instagram.com/p/") || Pattern.matches("https://www.instagram.com/.*/p/.*", mediaURL.toLowerCase())) {
                instaMedia = null;
                showNotification();
                new SFUtils().resolveMediaItem(ResolveMediaService.this, mediaURL, new SFUtils.SFUtilsCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // A response that parses but carries an "error" key is handled like a
                        // network failure.
                        if (jsonObject.has("error")) {
                            SFUtils.showToast(getApplicationContext(), "Unable to download media");
                            clearNotification();
                            stopSelf();
                        } else {
                            // The whole JSON object is mapped onto InstaMedia. Items are then
                            // built and downloaded in order on the callback's thread.
                            instaMedia = new Gson().fromJson(jsonObject.toString(), InstaMedia.class);
                            inflateData();
                            downloadMedia();
                        }
                    }

                    @Override
                    public void onFailure(int responseCode, String message) {
                        SFUtils.showToast(getApplicationContext(), "Unable to download media");
                        // Like the error branch, this path removes the progress notification and
                        // stops the service.
                        clearNotification();
                        stopSelf();
                    }
                });
            } else
                stopSelf();
        } else
            stopSelf();
    }

    /**
     * Builds one ModelItems per child node of a multi-item post; a null node entry is replaced by
     * the post's own top-level fields. If the node list is null or empty, a single item is made
     * from the top-level fields. Example: 3 nodes give 3 items, while a null node list gives 1
     * item. Two null nodes would give two identical top-level items.
     */
    private void inflateData() {
        if (instaMedia != null) {
            modelItemsArrayList = new ArrayList<>();
            ArrayList<InstaNodes> instaNodes = instaMedia.getNodes();
            if (instaNodes != null) {
                for (InstaNodes node : instaNodes) {
                    if (node != null) {
                        modelItemsArrayList.add(new ModelItems(node.getId(),
                                node.getDisplay_url(),
                                node.is_video(),
                                node.getVideo_url(),
                                node.getVideo_view_count()));
                    } else {
                        modelItemsArrayList.add(new ModelItems(instaMedia.getId(),
                                instaMedia.getdisplay_url(),
                                instaMedia.isVideo(),
                                instaMedia.getVideoUrl(),
                                instaMedia.getvideo_view_count()));
                    }
                }
            }
            if (modelItemsArrayList.size() <= 0) {
                modelItemsArrayList.add(new ModelItems(instaMedia.getId(),
                        instaMedia.getdisplay_url(),
                        instaMedia.isVideo(),
                        instaMedia.getVideoUrl(),
                        instaMedia.getvideo_view_count()));
            }
        }
    }

    /**
     * Resets both lists and the persisted id list first, so ids from an earlier run are not mixed
     * with this one. An item is skipped when the local path recorded in the database already
     * exists as a file. Example: a post with 3 items, 1 already saved, enqueues 2.
     */
    private void downloadMedia() {
        if (modelItemsArrayList != null && modelItemsArrayList.size() > 0) {
            currentDownloadingModelItemsArrayList.clear();
            downloadingReferenceIdList.clear();
            sfTinyDB.putListString("downloadingReferenceIdList", new ArrayList<String>());
            //Skip items whose downloaded file already exists
            for (ModelItems modelItems : modelItemsArrayList) {
                ModelItems itemsWithLocalUri = databaseInstaStories.isMediaAlreadyDownloaded(modelItems.get_media_id());
                File downloadedFile = new File(itemsWithLocalUri.get_local_uri());
                if (!downloadedFile.exists()) {
                    currentDownloadingModelItemsArrayList.add(modelItems);
                }
            }
            // downloadMediaNew must run first so that the intent below carries the fresh reference
            // ids. A DownloadService that is already running is stopped, so it restarts with only
            // this batch's extras.
            if (!currentDownloadingModelItemsArrayList.isEmpty()) {
                downloadMediaNew();
                if (SFUtils.isMyServiceRunning(getApplicationContext(), DownloadService.class)) {
                    getApplicationContext().stopService(new Intent(getApplicationContext(), DownloadService.class));
                }
                getApplicationContext().startService(new Intent(getApplicationContext(), DownloadService.class)
                        .putExtra(DownloadService.CURRENT_DOWNLOAD_LIST, currentDownloadingModelItemsArrayList)
                        .putExtra(DownloadService.DOWNLOAD_REFERENCE_ID_LIST, downloadingReferenceIdList)
                        .putExtra(DownloadService.INSTA_MEDIA_DATA, instaMedia)
                        .putExtra(DownloadService.SHARE_MEDIA, false)
                        .putExtra(DownloadService.RE_POST_MEDIA, false)
                );
            } else {
                final String msg = "Media already downloaded...";
                SFUtils.showToast(getApplicationContext(), msg);
                showMessageNotification(msg);
            }
        } else {
            SFUtils.showToast(getApplicationContext(), "Unable to download...");
        }
        // Runs on every branch, including the "already downloaded" and "unable" cases, so the
        // resolving notification never outlives the service.
        clearNotification();
        stopSelf();
    }

    /**
     * A video item downloads its video URL to "<media id>.mp4"; any other item downloads its
     * display URL to "<media id>.jpg". Example: a video with id 123 becomes "123.mp4". Requests
     * are allowed over Wi-Fi or mobile data, but not while roaming.
     */
    private void downloadMediaNew() {
        for (ModelItems modelItems : currentDownloadingModelItemsArrayList) {
            String link = modelItems.is_video() ? modelItems.get_video_url() : modelItems.get_display_src();
            String filename = String.format(Locale.getDefault(), modelItems.is_video() ? "%s.mp4" : "%s.jpg", modelItems.get_media_id());
            // Make a new request to the download manager
            final DownloadManager.Request download_request = new DownloadManager.Request(Uri.parse(link));
            download_request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            download_request.setAllowedOverRoaming(false);
            download_request.setTitle(filename); //set the title of this request
            download_request.setDescription("Downloading Please wait"); //set the description of this request
            download_request.setVisibleInDownloadsUi(true);
            // The stored download location is absolute; stripping the primary storage prefix turns
            // it into a path under the public external directory. Example:
            // "/storage/emulated/0/Saved" becomes "/Saved".
            download_request.setDestinationInExternalPublicDir(settingsManager.getStringField("_download_location").replace("/storage/emulated/0", ""), filename);//location to save the file
            long reference = downloadManager.enqueue(download_request);
            downloadingReferenceIdList.add(String.valueOf(reference));
        }
        // Persisted once, after all requests are enqueued, so the stored list always matches the
        // ids handed to DownloadService.
        sfTinyDB.putListString("downloadingReferenceIdList", downloadingReferenceIdList);
    }

    /**
     * Tapping the notification opens ActivityDashboard with "callFromDownload" set to true.
     * SINGLE_TOP together with CLEAR_TOP reuses a running dashboard instead of stacking a new one.
     */
    private void showMessageNotification(String message) {
        final long[] pattern = {0, 100, 200, 300};
        Intent intent = new Intent(getApplicationContext(), ActivityDashboard.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("callFromDownload", true);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later, a channel is created only when the app has no channels at all;
        // the builder below must use the same channel id. Before O, the channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null && notificationManager.getNotificationChannels().size() < 1) {
                NotificationChannel notificationChannel = new NotificationChannel("com.daldabex.instasaver", "Default Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "com.daldabex.instasaver")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getApplicationContext().getString(R.string.app_name))
                .setContentText(message)
                .setVibrate(pattern)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setLights(Color.GREEN, 4000, 4000)
                .build();
        if (notificationManager != null) {
            // Uses an id different from the resolving notification's 100023, so clearNotification
            // does not remove this message.
            notificationManager.notify(10024, notification);
        }
    }

    /**
     * Shows an indeterminate progress bar (max 0, progress 0, indeterminate true) under id 100023;
     * clearNotification cancels that same id.
     */
    private void showNotification() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null && notificationManager.getNotificationChannels().size() < 1) {
                NotificationChannel notificationChannel = new NotificationChannel("com.daldabex.instasaver", "Default Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "com.daldabex.instasaver")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getApplicationContext().getString(R.string.app_name))
                .setContentText("Resolving Media Information")
                .setProgress(0, 0, true)
                .setAutoCancel(true)
                .setLights(Color.GREEN, 4000, 4000)
                .build();
        if (notificationManager != null) {
            notificationManager.notify(100023, notification);
        }
    }

    /**
     * Cancels only id 100023; the message notification 10024 stays until the user taps or
     * dismisses it.
     */
    public void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(100023);
        }
    }
}
