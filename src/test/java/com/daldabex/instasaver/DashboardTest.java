/*
 * Robolectric tests that drive ActivityDashboard through its views: loading a typed or copied post
 * link, rejecting bad links, downloading, sharing, re-posting, opening the website, clearing the
 * form and playing a video item. Before each test, setUp prepares the device through
 * DeviceHost.grantedDevice and builds a fully started dashboard. Loads finish on background
 * threads, so tests wait with DeviceHost.waitFor, which idles the main looper until a view
 * condition holds. Downloads are checked as requests queued on the shadow DownloadManager and
 * completed by DeviceHost.runDownloadBatch. Small helpers read views, their text, the newest
 * tooltip popup and the notification with id 100023.
 */
package com.daldabex.instasaver;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daldabex.instasaver.database.DatabaseInstaStories;
import com.daldabex.instasaver.helpers.SettingsManager;
import com.daldabex.instasaver.models.ModelItems;
import com.devbrackets.android.exomedia.ui.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Tooltip text expected when the load button gets an empty link or a link that is not a post.
     */
    private static final String NOT_VALID = "Not a valid Instagram media URL";
    private Application app;
    /**
     * Request ids count up from 0 in queue order across the test, so getRequest(1) is the second
     * request ever queued.
     */
    private ShadowDownloadManager downloads;
    private ActivityController<ActivityDashboard> controller;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so the dashboard starts with the media resolver
        // running, storage permission granted and an empty InstaSaver folder.
        app = DeviceHost.grantedDevice();
        downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // setup() takes the activity through create, start and resume, so its views can be found
        // at once.
        controller = Robolectric.buildActivity(ActivityDashboard.class).setup();
    }

    @Test
    public void typedPostLinkShowsUserDateCountsAndItemsWithDots() throws Exception {
        loadPost(DeviceHost.MULTI_ITEM_POST);
        assertEquals("sample_user_two", text(R.id.fadd_tv_username));
        // The date is relative to the current time, so only its shape is checked, e.g. "Posted 2
        // years ago".
        assertTrue(text(R.id.fadd_tv_date), text(R.id.fadd_tv_date).matches("Posted \\d+ \\w+ ago"));
        assertEquals("1,234 Likes", text(R.id.fadd_tv_likes_plays));
        assertEquals("56 Comments", text(R.id.fadd_tv_comments));
        // MULTI_ITEM_POST yields three pages; the indicator is visible for a pager with more than
        // one page.
        assertEquals(3, ((ViewPager) view(R.id.fadd_vp_content)).getAdapter().getCount());
        assertEquals(View.VISIBLE, view(R.id.fadd_ci_indicator).getVisibility());
    }

    @Test
    public void copiedPostLinkLoadsWhenTheDashboardResumes() throws Exception {
        ViewPager tabs = view(R.id.fadr_vp_details);
        // Starting on tab 0 lets the last assertion show that loading from the clipboard switched
        // the pager to tab 1.
        tabs.setCurrentItem(0);
        // The host is in mixed case, and the link is still taken as a post (sample1, whose user is
        // sample_user_one).
        String link = "https://www.Instagram.com/p/sample1/";
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("link", link));
        // The pause and resume make the dashboard read the clipboard; the field then holds the
        // link exactly as copied.
        controller.pause().resume();
        DeviceHost.waitFor(() -> view(R.id.fadd_ll_content).getVisibility() == View.VISIBLE);
        assertEquals(link, text(R.id.fadd_et_media_url));
        assertEquals("sample_user_one", text(R.id.fadd_tv_username));
        assertEquals(1, tabs.getCurrentItem());
    }

    @Test
    public void unknownPostEndsInTheFailureState() throws Exception {
        ((EditText) view(R.id.fadd_et_media_url)).setText(DeviceHost.UNKNOWN_POST);
        view(R.id.fadd_iv_load_media).performClick();
        // The failure state is the no-data layout shown while the content layout stays invisible.
        DeviceHost.waitFor(() -> view(R.id.fadd_ll_no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, view(R.id.fadd_ll_content).getVisibility());
    }

    @Test
    public void emptyOrNonPostLinkGetsTheTooltipAndTheSameLinkIsNotLookedUpTwice() throws Exception {
        // The field is still empty here; the next link is a profile page without a /p/ segment and
        // gets the same tooltip.
        assertEquals(NOT_VALID, tooltipAfterClick(R.id.fadd_iv_load_media));
        ((EditText) view(R.id.fadd_et_media_url)).setText("https://www.instagram.com/sample_user_one/");
        assertEquals(NOT_VALID, tooltipAfterClick(R.id.fadd_iv_load_media));

        // Loading the same link again must do nothing: the content stays shown and the progress
        // view stays invisible.
        loadPost(DeviceHost.MULTI_ITEM_POST);
        view(R.id.fadd_iv_load_media).performClick();
        // A new lookup would hide the content at once.
        assertEquals(View.VISIBLE, view(R.id.fadd_ll_content).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.fadd_pw_progress).getVisibility());
    }

    @Test
    public void downloadQueuesEachItemIntoTheFolderAndTheServiceStoresTheStory() throws Exception {
        loadPost(DeviceHost.MULTI_ITEM_POST);
        view(R.id.fadd_iv_download).performClick();
        // One request is queued for each of the three items.
        assertEquals(3, downloads.getRequestCount());
        // Each file goes to InstaSaver under the device storage, named by media id; request 1 is
        // the second item, a video, hence .mp4.
        assertEquals(Uri.parse("file:///storage/emulated/0/InstaSaver/100202.mp4"),
                shadowOf(downloads.getRequest(1)).getDestination());
        // Starts DownloadService, fetches each file from the resolver into its destination,
        // broadcasts completion and destroys the service once it stopped itself; only then are the
        // story and its items in the database.
        DeviceHost.runDownloadBatch();

        DatabaseInstaStories database = new DatabaseInstaStories(app);
        // Story 1002 belongs to MULTI_ITEM_POST; all of its items must exist on disk.
        assertEquals("1002", database.listAllStories().get(0).get_story_id());
        List<ModelItems> items = database.listAllMediaItems("1002");
        assertEquals(3, items.size());
        for (ModelItems item : items) {
            assertTrue(item.get_local_uri(), item.is_file_exist());
        }
        assertEquals("Download Completed", notificationText());
    }

    @Test
    public void downloadRefusesWhenAllItemsAreOnDiskOrARequestIsPending() throws Exception {
        // The single photo is fully downloaded here, so the next click on download is refused.
        loadPost(DeviceHost.SINGLE_PHOTO_POST);
        view(R.id.fadd_iv_download).performClick();
        DeviceHost.runDownloadBatch();
        assertEquals("Media already downloaded...", tooltipAfterClick(R.id.fadd_iv_download));

        loadPost(DeviceHost.MULTI_ITEM_POST);
        view(R.id.fadd_iv_download).performClick();
        // Ids 1 to 3 are this post's requests after the photo's id 0; marking the second one
        // running makes the next click refuse.
        shadowOf(downloads.getRequest(2)).setStatus(DownloadManager.STATUS_RUNNING);
        assertEquals("Downloading in progress...", tooltipAfterClick(R.id.fadd_iv_download));
        // One photo request plus three items; the refused click queued nothing more.
        assertEquals(4, downloads.getRequestCount());
    }

    @Test
    public void downloadWithoutStoragePermissionRequestsIt() throws Exception {
        // Overrides the grant that grantedDevice gave in setUp.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        loadPost(DeviceHost.SINGLE_PHOTO_POST);
        view(R.id.fadd_iv_download).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The click only asks for permission and queues no download.
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void shareDownloadsTheItemFirstThenOffersItAndRePostHandsItOn() throws Exception {
        loadPost(DeviceHost.MULTI_ITEM_POST);
        // Share queues only the item on the current page, the first one.
        view(R.id.fadd_iv_share).performClick();
        assertEquals(1, downloads.getRequestCount());
        DeviceHost.runDownloadBatch();

        Uri file = Uri.parse("content://com.daldabex.instasaver.provider/external_files/InstaSaver/100201.jpg");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(file, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Re-post reuses the file already downloaded: it sends the same stream to the Instagram
        // package without queuing another request.
        view(R.id.fadd_iv_re_post).performClick();
        Intent rePost = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, rePost.getAction());
        assertEquals("com.instagram.android", rePost.getPackage());
        assertEquals(file, rePost.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void launchInstagramOpensTheWebsiteAndClearLetsTheSameLinkLoadAgain() throws Exception {
        loadPost(DeviceHost.MULTI_ITEM_POST);
        view(R.id.fadd_iv_launch_insta).performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://www.instagram.com"), web.getData());

        // Clearing hides the content, empties the field and lets the same link load again, unlike
        // the repeated load in the earlier test.
        view(R.id.fadd_iv_clear).performClick();
        assertEquals(View.INVISIBLE, view(R.id.fadd_ll_content).getVisibility());
        assertEquals("", text(R.id.fadd_et_media_url));
        loadPost(DeviceHost.MULTI_ITEM_POST);
        assertEquals("sample_user_two", text(R.id.fadd_tv_username));
    }

    @Test
    public void videoItemPlaysPausesAndOnCompletionRepeatsOrStopsByTheSetting() throws Exception {
        loadPost(DeviceHost.MULTI_ITEM_POST);
        ViewPager pager = view(R.id.fadd_vp_content);
        pager.setCurrentItem(1);
        // A condition that is already true just idles the main looper once, so the page for
        // position 1 gets built.
        DeviceHost.waitFor(() -> true);
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        View preview = page.findViewById(R.id.faddi_iv_image_preview);
        VideoView video = page.findViewById(R.id.faddi_em_vv_video);

        // Tapping the preview shows the video view with the item's URL on the local resolver.
        preview.performClick();
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(Uri.parse("http://127.0.0.1:8765/media/sample2/02.mp4"), video.getVideoUri());
        // The prepared callback is invoked by hand to start playback; a second tap on the preview
        // pauses it.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        preview.performClick();
        assertFalse(video.isPlaying());

        // Before the setting is changed, completion restarts playback.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(video.isPlaying());
        // With auto-repeat off, completion stops playback, hides the video and shows the play icon
        // again.
        new SettingsManager(app).updateBooleanField(SettingsManager._VIDEO_AUTO_REPEAT, false);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertFalse(video.isPlaying());
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.faddi_iv_play).getVisibility());
    }

    /**
     * Generic so callers can assign the result to the view type they need without a cast.
     */
    private <T extends View> T view(int id) {
        return controller.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void loadPost(String url) throws InterruptedException {
        DeviceHost.loadPost(controller.get(), url);
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(100023).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * The popup is read before and after the click, so an older tooltip cannot pass the check;
     * assertNotSame fails if the click showed no new popup.
     */
    private String tooltipAfterClick(int id) {
        PopupWindow before = shadowOf(app).getLatestPopupWindow();
        view(id).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertNotSame(before, popup);
        return ((TextView) popup.getContentView()).getText().toString();
    }
}
