/*
 * Tracks one batch of DownloadManager downloads for a single post and reports when the batch ends.
 * onStartCommand takes the batch items, their reference ids and the post data from the Intent,
 * builds the helpers and registers onComplete. For each completion broadcast, onComplete finds the
 * item by id, checks its final status, saves the story and item to the database, and removes the
 * id from the pending list stored in SFTinyDB. When that stored list is empty, it posts a
 * notification whose text reflects the collected statuses, sends events for the last successful
 * item, updates the rate frequency and stops the service.
 */
package com.daldabex.instasaver.services;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.daldabex.instasaver.ActivityDashboard;
import com.daldabex.instasaver.R;
import com.daldabex.instasaver.database.DatabaseInstaStories;
import com.daldabex.instasaver.events.EventsFromFragments;
import com.daldabex.instasaver.helpers.SFTinyDB;
import com.daldabex.instasaver.helpers.SFUtils;
import com.daldabex.instasaver.helpers.SettingsManager;
import com.daldabex.instasaver.models.ModelItems;
import com.daldabex.instasaver.models.ModelStories;
import com.daldabex.instasaver.models_gson.InstaMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class DownloadService extends Service {

    public static String SHARE_MEDIA = "isShareAsWell";
    public static String RE_POST_MEDIA = "isRePostAsWell";
    public static String IS_PREVIEW = "isPreview";
    public static String CURRENT_DOWNLOAD_LIST = "currentDownloadingModelItemsArrayList";
    public static String DOWNLOAD_REFERENCE_ID_LIST = "downloadingReferenceIdList";
    public static String INSTA_MEDIA_DATA = "instaMedia";

    DownloadManager downloadManager;
    SFTinyDB sfTinyDB;
    SettingsManager settingsManager;
    DatabaseInstaStories databaseInstaStories;

    /**
     * Filled from the Intent. Item i here must match reference id i in downloadingReferenceIdList,
     * because onReceive uses the id's index to pick the item.
     */
    ArrayList<ModelItems> currentDownloadingModelItemsArrayList = new ArrayList<>();
    ArrayList<String> downloadingReferenceIdList = new ArrayList<>();

    private InstaMedia instaMedia = new InstaMedia();
    private boolean isShareAsWell = false;
    private boolean isRePostAsWell = false;
    private boolean isPreview = false;


    /**
     * If a download has been completed extract the reference id from signal and remove
     * it from the array
     */
    ArrayList<Boolean> downloadStatusSuccessList = new ArrayList<>();
    /**
     * Runs on the main thread, as onStartCommand does, so the fields set there are in place before
     * any broadcast is handled. downloadStatusSuccessList gains one entry per matched broadcast
     * and decides the final message.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        // The last item that downloaded; it is what gets sent in events once the batch ends.
        ModelItems modelItems = new ModelItems();

        // The literal key read here equals DOWNLOAD_REFERENCE_ID_LIST, the key written back below,
        // so each broadcast sees the list left by the one before. Example: batch ids [11, 12] with
        // stored [11, 12]. A broadcast for 12 gives batchIndex 1 and pendingIndex 1 and stores
        // [11]; one for 11 then stores [], which ends the batch.
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            /**
             * Get a new copy of arraylist from TinyDb each time a broadcast is received
             */
            ArrayList<String> downloadingReferenceIdListHelper = new ArrayList<>(sfTinyDB.getListString("downloadingReferenceIdList"));

            String idForItem; // id for individual item

            //retrieve the id of item just downloaded
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // batchIndex finds the item position in the batch list from the intent; pendingIndex
            // finds the entry in the persisted list, which shrinks as downloads finish.
            int batchIndex = downloadingReferenceIdList.indexOf(String.valueOf(id));
            int pendingIndex = downloadingReferenceIdListHelper.indexOf(String.valueOf(id));

            // A broadcast for a download outside this batch skips this block but still reaches the
            // empty check below.
            if (batchIndex != -1) {
                //save download status and set the uri of downloaded file

                boolean isSuccessful = isDownloadSuccess(id);
                downloadStatusSuccessList.add(isSuccessful);
                if (isSuccessful) {
                    modelItems = currentDownloadingModelItemsArrayList.get(batchIndex);
                    // The story is built from instaMedia on each successful item, so
                    // addUpdateStory is called with the same post id once per success.
                    idForItem = modelItems.get_media_id(); // media id is used as the file name

                    /**
                     * add stories to its table in db
                     */
                    databaseInstaStories.addUpdateStory(new ModelStories(instaMedia.getId(), instaMedia.gettaken_at_timestamp(),
                            "", instaMedia.getOwner().getUsername(), instaMedia.getOwner().getProfilePicUrl(),
                            instaMedia.getOwner().getFullname(), "https://www.instagram.com/p/" + instaMedia.getShortcode(),
                            instaMedia.getDimensions().getHeight(), instaMedia.getDimensions().getWidth()));

                    /**
                     * set local uri and update it in db
                     */

                    String fileName = String.format(Locale.getDefault(), modelItems.is_video() ? "%s.mp4" : "%s.jpg", idForItem);
                    // The file name is appended directly to the stored location, so the location
                    // needs its own trailing separator; for example, "/dl/" with id 7 on a photo
                    // gives "/dl/7.jpg".
                    modelItems.set_local_uri(String.format(Locale.getDefault(), "%s%s", settingsManager.getStringField("_download_location"), fileName));
                    // Checks the disk at this moment, so a download reported successful but absent
                    // at this path is saved with file-exists false.
                    modelItems.set_file_exist(new File(modelItems.get_local_uri()).exists());

                    //Update media item in db with local url and file existence state
                    databaseInstaStories.addUpdateMediaItem(instaMedia.getId(), modelItems);

                }
                // If the id is missing from the persisted list, pendingIndex is -1 and remove throws.
                downloadingReferenceIdListHelper.remove(pendingIndex);
                // Writing the shrunken list back is what lets later broadcasts see which ids
                // remain.
                sfTinyDB.putListString(DOWNLOAD_REFERENCE_ID_LIST, downloadingReferenceIdListHelper);

            }

            /**
             * Once all items have been downloaded, notify the user and stop the service
             */

            if (downloadingReferenceIdListHelper.isEmpty()) {

                // Vibrate the device when download complete
                long[] pattern = {0, 100, 200, 300};
                String msg;

                Intent notificationIntent = new Intent(ctxt, ActivityDashboard.class);
                // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP
                // with SINGLE_TOP brings an existing dashboard forward instead of stacking
                // another. FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.putExtra("callFromDownload", true);
                PendingIntent pendingIntent = PendingIntent.getActivity(ctxt, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationManager notificationManager = (NotificationManager) ctxt.getSystemService(Context.NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creates the channel only when the app has none; from Android O on, a
                    // notification without a channel is not shown.
                    if (notificationManager != null && (notificationManager.getNotificationChannels().size() < 1))
                        notificationManager.createNotificationChannel(new NotificationChannel("com.daldabex.instasaver", "Default Notification Channel", NotificationManager.IMPORTANCE_DEFAULT));
                }

                // Uses the same channel id as the one created above. The vibrate pattern
                // alternates off and on times in ms: wait 0, vibrate 100, pause 200, vibrate 300.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctxt, "com.daldabex.instasaver")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(ctxt.getString(R.string.app_name))
                        .setVibrate(pattern)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setLights(Color.GREEN, 4000, 4000);

                // Events carry only the last downloaded item, not every item in the batch.
                if (downloadStatusSuccessList.contains(true) && downloadStatusSuccessList.contains(false)) {
                    // Statuses [true, false] give this message and [true, true] falls to
                    // Completed. [false], or an empty list when no broadcast matched, gives Failed
                    // and sends no event.
                    msg = "Download Completed Partially";
                    sendEventToUpdate(ctxt, modelItems);
                } else if (downloadStatusSuccessList.contains(true)) {
                    msg = "Download Completed";
                    sendEventToUpdate(ctxt, modelItems);

                } else
                    msg = "Download Failed";

                notificationBuilder.setContentText(msg);

                Notification notification = notificationBuilder.build();
                if (notificationManager != null) {
                    // A fixed id means a later batch's notification replaces this one instead of
                    // adding another.
                    notificationManager.notify(100023, notification);
                }

                settingsManager.updateRateFrequencyOnDownload();
                stopSelf();
            }

        }

    };

    @Override
    public void onCreate() {
        super.onCreate();
        SFUtils.log("DownloadService Started");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Broadcasts are delivered on this same main thread, so none is handled before the fields
        // below are assigned.
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // These casts are unchecked. The extras must hold the types shown, or a ClassCastException
        // follows here or at first use.
        currentDownloadingModelItemsArrayList = (ArrayList<ModelItems>) intent.getSerializableExtra(CURRENT_DOWNLOAD_LIST);
        downloadingReferenceIdList = (ArrayList<String>) intent.getSerializableExtra(DOWNLOAD_REFERENCE_ID_LIST);

        instaMedia =  (InstaMedia)intent.getSerializableExtra(INSTA_MEDIA_DATA);
        isShareAsWell =  intent.getBooleanExtra(SHARE_MEDIA, false);
        isRePostAsWell =  intent.getBooleanExtra(RE_POST_MEDIA, false);
        isPreview =  intent.getBooleanExtra(IS_PREVIEW, false);
        // The helpers are created here rather than in onCreate, so onReceive depends on
        // onStartCommand having run.
        sfTinyDB = new SFTinyDB(getApplicationContext());
        settingsManager = new SettingsManager(getApplicationContext());
        databaseInstaStories = new DatabaseInstaStories(getApplicationContext());
        downloadManager = (DownloadManager) getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);

        // START_REDELIVER_INTENT makes the system restart the service with this same Intent if it
        // is killed, so the extras are read again.
        return START_REDELIVER_INTENT;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Share takes priority over re-post, which takes priority over preview, so at most one of
     * these is posted. The refresh event is always posted after it.
     */
    private void sendEventToUpdate(Context context, ModelItems modelItems) {
        if(isShareAsWell) {
            EventBus.getDefault().post(new EventsFromFragments().setShareDownloadedMedia(true, modelItems));
        } else if(isRePostAsWell) {
            EventBus.getDefault().post(new EventsFromFragments().setRePostDownloadedMedia(true, modelItems));
        } else if(isPreview) {
            EventBus.getDefault().post(new EventsFromFragments().setPreviewDownloadedMedia(true, instaMedia.getId(), modelItems));
        }
        EventBus.getDefault().post(new EventsFromFragments().setRefreshStories(true));
    }

    private boolean isDownloadSuccess(long id) {
        // The initial value is not STATUS_SUCCESSFUL, so when the query returns no row the
        // download counts as failed.
        int state = 101;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);

        //fetch state of this download
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst())
            state = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        cursor.close();

        return state == DownloadManager.STATUS_SUCCESSFUL;
    }

    @Override
    public void onDestroy() {
        // Expects the receiver registered in onStartCommand; unregistering one that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(onComplete);
        SFUtils.log("onDestroy called");
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        SFUtils.log("onTaskRemoved called");
        super.onTaskRemoved(rootIntent);
    }
}
