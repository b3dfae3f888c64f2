/*
 * Exercises clipboard link detection: each test copies text to the clipboard, advances the main
 * looper and looks for a banner window added to the window manager. setUp writes the download
 * folder and turns detection on before it starts ClipboardManagerService, and later tests change
 * settings after the service is running and expect the next copy to honour them. The helpers copy,
 * banner and windows share the test's context, and each banner lookup idles the main looper first
 * so that pending posted work has run.
 */
package com.daldabex.instasaver;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.daldabex.instasaver.helpers.Constants;
import com.daldabex.instasaver.helpers.SettingsManager;
import com.daldabex.instasaver.services.ClipboardManagerService;
import com.daldabex.instasaver.services.DownloadService;
import com.daldabex.instasaver.services.ResolveMediaService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinkDetectionTest {
    private Context context;
    private SettingsManager settings;

    @Before
    public void setUp() throws Exception {
        context = DeviceHost.grantedDevice();
        settings = new SettingsManager(context);
        settings.updateStringField(SettingsManager._DOWNLOAD_LOCATION, Constants.ROOT_FOLDER);
        settings.updateBooleanField(SettingsManager._COPIED_LINK_DETECTION, true);
        // Creates and starts the service directly, without an intent, with no flags and start id
        // 1.
        Robolectric.buildService(ClipboardManagerService.class).create().startCommand(0, 1);
    }

    @Test
    public void copiedPostLinkShowsTheBannerUntilCloseOrFor20Seconds() {
        View banner = copy(DeviceHost.SINGLE_PHOTO_POST);
        assertNotNull(banner);
        // Keys and focus stay with the app beneath.
        int flags = ((WindowManager.LayoutParams) banner.getLayoutParams()).flags;
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // A second copy replaces the banner.
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", DeviceHost.MULTI_ITEM_POST));
        // Idling 500 ms lets the replacement banner appear; exactly one window must be present, so
        // the first banner was removed rather than stacked.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1, windows().getViews().size());
        // The 20-second timeout counts from the replacement banner: 19 s later it is still there,
        // and after one more second it is gone.
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
        assertNotNull(banner());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(banner());

        // The close button removes a fresh banner at once, without waiting for the timeout.
        copy(DeviceHost.SINGLE_PHOTO_POST).findViewById(R.id.acd_iv_close).performClick();
        assertNull(banner());
    }

    @Test
    public void noBannerWhenDetectionIsOffWithoutOverlayPermissionOrForANonPostLink() {
        // A profile link is not a post link, so copying it shows nothing even with detection on.
        assertNull(copy("https://www.instagram.com/sample_user_one/"));
        settings.updateBooleanField(SettingsManager._COPIED_LINK_DETECTION, false);
        assertNull(copy(DeviceHost.SINGLE_PHOTO_POST));
        settings.updateBooleanField(SettingsManager._COPIED_LINK_DETECTION, true);
        // Detection is switched back on first, so only the missing overlay permission accounts for
        // the absent banner.
        ShadowSettings.setCanDrawOverlays(false);
        assertNull(copy(DeviceHost.SINGLE_PHOTO_POST));
    }

    @Test
    public void tappingTheBannerWithoutAutoDownloadOpensTheDashboard() {
        copy(DeviceHost.SINGLE_PHOTO_POST).findViewById(R.id.acd_ll_layout).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityDashboard.class.getName(), intent.getComponent().getClassName());
        // Only these three bits are compared; the intent may carry other flags as well.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(flags, intent.getFlags() & flags);
        assertNull(banner());
    }

    @Test
    public void tappingTheBannerWithAutoDownloadQueuesTheNewItemsOrReportsNothingNew() throws Exception {
        settings.updateBooleanField(SettingsManager._AUTO_DOWNLOAD_MEDIA, true);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // The host is written in mixed case, and a banner must still appear for the click to land.
        copy("https://www.Instagram.com/p/sample2/").findViewById(R.id.acd_ll_layout).performClick();
        assertNull(banner());
        // The click only queues ResolveMediaService; startNextService runs it, and the test then
        // waits until DownloadManager holds three requests.
        DeviceHost.startNextService(ResolveMediaService.class);
        DeviceHost.waitFor(() -> shadowOf(downloadManager).getRequestCount() == 3);
        assertEquals("file://" + Constants.ROOT_FOLDER + "100201.jpg",
                shadowOf(shadowOf(downloadManager).getRequest(0)).getDestination().toString());
        // peekNextStartedService leaves the intent in the queue, unlike getNextStartedService.
        Intent batch = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(DownloadService.class.getName(), batch.getComponent().getClassName());
        assertEquals(3, ((List<?>) batch.getSerializableExtra(DownloadService.CURRENT_DOWNLOAD_LIST)).size());
        DeviceHost.runDownloadBatch();

        // This copy adds no download request: the count stays at 3 and notification 10024 reports
        // the media as already downloaded.
        copy(DeviceHost.MULTI_ITEM_POST).findViewById(R.id.acd_ll_layout).performClick();
        DeviceHost.startNextService(ResolveMediaService.class);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        DeviceHost.waitFor(() -> shadowOf(notifications).getNotification(10024) != null);
        assertEquals("Media already downloaded...",
                shadowOf(notifications).getNotification(10024).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, shadowOf(downloadManager).getRequestCount());
    }

    /**
     * Sets the clip, then checks that the banner appears exactly 500 ms later: it is absent after
     * 499 ms and present after one more millisecond. Returns null when no banner shows, so callers
     * can assert that none appeared.
     */
    private View copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", text));
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertNull(banner());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        return banner();
    }

    /**
     * Returns the first added window that contains the banner's root layout, or null when there is
     * none.
     */
    private View banner() {
        ShadowLooper.idleMainLooper();
        for (View view : windows().getViews()) {
            if (view.findViewById(R.id.acd_ll_layout) != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * Robolectric's shadow of the window manager records the views added through addView, which is
     * how the banner window is found.
     */
    private ShadowWindowManagerImpl windows() {
        return Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
    }
}
