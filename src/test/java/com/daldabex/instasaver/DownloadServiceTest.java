/*
 * Robolectric tests for DownloadService completing the three-item batch of MULTI_ITEM_POST. setUp
 * loads the post on a real dashboard, clicks download and starts the service from the intent that
 * click sent. Each test then finishes the shadow DownloadManager's requests through
 * DeviceHost.finishDownloads, which broadcasts one completion per request, and checks the
 * notification text, the stored story and items, and the rate counter. How many requests succeed
 * decides which of the three outcomes is reported.
 */
package com.daldabex.instasaver;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.daldabex.instasaver.database.DatabaseInstaStories;
import com.daldabex.instasaver.helpers.SettingsManager;
import com.daldabex.instasaver.models.ModelItems;
import com.daldabex.instasaver.services.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A batch of the three items of DeviceHost.MULTI_ITEM_POST, queued from the Dashboard. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private Application app;
    private DownloadManager downloadManager;
    private DatabaseInstaStories database;
    private SettingsManager settings;
    private DownloadService service;

    @Before
    public void setUp() throws Exception {
        app = DeviceHost.grantedDevice();
        downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        database = new DatabaseInstaStories(app);
        settings = new SettingsManager(app);

        // The activity is used only to queue the batch, as a person would with the download
        // button.
        ActivityDashboard activity = Robolectric.buildActivity(ActivityDashboard.class).setup().get();
        DeviceHost.loadPost(activity, DeviceHost.MULTI_ITEM_POST);
        activity.findViewById(R.id.fadd_iv_download).performClick();
        // The service is built from the click's intent, so request ids 0 to 2 belong to this
        // batch.
        service = DeviceHost.startNextService(DownloadService.class);
    }

    @Test
    public void allSuccessfulNotifiesCompletedStoresTheStoryAndCountsTheBatch() throws Exception {
        DeviceHost.finishDownloads(true);

        assertEquals("Download Completed", notificationText());
        assertEquals("https://www.instagram.com/p/sample2", database.listAllStories().get(0).get_server_url());
        // The items are stored in queue order, and the batch raises the rate counter to 1.
        assertEquals(List.of("100201", "100202", "100203"), storedMediaIds());
        assertEquals(1, settings.getIntField(SettingsManager._RATE_DIALOG));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void oneFailedNotifiesPartiallyAndStoresOnlyTheSuccessfulItems() throws Exception {
        // Request 1 fails and its completion is broadcast first; finishDownloads then skips it
        // because its status is set, and completes requests 0 and 2.
        shadowOf(shadowOf(downloadManager).getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        shadowOf(Looper.getMainLooper()).idle();
        DeviceHost.finishDownloads(true);

        assertEquals("Download Completed Partially", notificationText());
        assertEquals(List.of("100201", "100203"), storedMediaIds());
    }

    @Test
    public void allFailedNotifiesFailedStoresNothingAndLeavesAStoppedRateCounter() throws Exception {
        // A counter of -1 must stay -1 after a batch where every download failed.
        settings.updateIntField(SettingsManager._RATE_DIALOG, -1);
        DeviceHost.finishDownloads(false);

        assertEquals("Download Failed", notificationText());
        assertTrue(database.listAllStories().isEmpty());
        assertEquals(-1, settings.getIntField(SettingsManager._RATE_DIALOG));
    }

    private List<String> storedMediaIds() {
        List<String> ids = new ArrayList<>();
        // 1002 is the story id of MULTI_ITEM_POST.
        for (ModelItems item : database.listAllMediaItems("1002")) {
            ids.add(item.get_media_id());
        }
        return ids;
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(100023).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
