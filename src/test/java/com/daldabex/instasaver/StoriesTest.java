package com.daldabex.instasaver;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.daldabex.instasaver.database.DatabaseInstaStories;
import com.daldabex.instasaver.helpers.Constants;
import com.daldabex.instasaver.models.ModelStories;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class StoriesTest {
    private static final String FOLDER = Constants.ROOT_FOLDER;
    private Application application;
    private ActivityController<ActivityDashboard> controller;
    private ActivityDashboard activity;
    private DatabaseInstaStories database;

    @Before
    public void setUp() throws Exception {
        application = DeviceHost.grantedDevice();
        database = new DatabaseInstaStories(application);
        controller = Robolectric.buildActivity(ActivityDashboard.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void savedStoriesAreListedNewestFirstWithCounterAndDotsAndPullToRefreshReloads() throws Exception {
        download(DeviceHost.SINGLE_PHOTO_POST);
        Thread.sleep(1100); // KEY_CREATED, which orders the list, counts whole seconds
        download(DeviceHost.MULTI_ITEM_POST);

        View newest = rowAt(0);
        assertEquals("sample_user_two", text(newest, R.id.rs_tv_username));
        assertEquals("1/3", text(newest, R.id.rs_tv_pager_count));
        assertEquals(3, ((ViewGroup) newest.findViewById(R.id.rs_ci_indicator)).getChildCount());
        assertEquals(3, ((ViewPager) newest.findViewById(R.id.rs_vp_content)).getAdapter().getCount());
        View older = rowAt(1);
        assertEquals("sample_user_one", text(older, R.id.rs_tv_username));
        assertEquals(View.GONE, older.findViewById(R.id.rs_tv_pager_count).getVisibility());

        database.addUpdateStory(new ModelStories("2001", 1700000000, "", "new_user", "", "", "", 100, 100));
        pullToRefresh();
        DeviceHost.waitFor(() -> row("new_user") != null);
    }

    @Test
    public void rowOpensTheProfileSharesAndRePostsTheSavedFile() throws Exception {
        download(DeviceHost.SINGLE_PHOTO_POST);
        View row = row("sample_user_one");

        row.findViewById(R.id.rs_tv_username).performClick();
        Intent profile = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, profile.getAction());
        assertEquals(Uri.parse("http://instagram.com/_u/sample_user_one"), profile.getData());

        row.findViewById(R.id.rs_iv_share).performClick();
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content://com.daldabex.instasaver.provider/external_files/InstaSaver/1001.jpg",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        row.findViewById(R.id.rs_iv_re_post).performClick();
        Intent rePost = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, rePost.getAction());
        assertEquals("com.instagram.android", rePost.getPackage());
        assertEquals(share.getParcelableExtra(Intent.EXTRA_STREAM), rePost.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void missingFileOffersReDownloadWhichResolvesThePostAgainAndSharesItWhenDone() throws Exception {
        download(DeviceHost.SINGLE_PHOTO_POST);
        File photo = new File(FOLDER + "1001.jpg");
        assertTrue(photo.delete());
        controller.pause().resume();

        row("sample_user_one").findViewById(R.id.rs_iv_share).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        DeviceHost.waitFor(() -> downloads().getRequestCount() == 2);
        assertEquals("http://127.0.0.1:8765/media/sample1/photo.jpg", shadowOf(downloads().getRequest(1)).getUri().toString());
        DeviceHost.runDownloadBatch();

        assertTrue(photo.exists());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(application).getNextStartedActivity().getAction());
    }

    @Test
    public void deletingAStoryDropsItsRowAndRecordsAndItsFilesOnlyWhenTicked() throws Exception {
        download(DeviceHost.SINGLE_PHOTO_POST);
        download(DeviceHost.MULTI_ITEM_POST);
        assertTrue(new File(FOLDER + "100201.jpg").delete());
        controller.pause().resume();

        row("sample_user_two").findViewById(R.id.rs_iv_share).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        confirmDelete(true);
        assertFalse(new File(FOLDER + "100202.mp4").exists());
        assertFalse(new File(FOLDER + "100203.png").exists());
        assertEquals(1, list().getAdapter().getItemCount());
        assertNull(row("sample_user_two"));
        assertEquals("", database.getStoryFromId("1002").get_story_id());
        assertTrue(database.listAllMediaItems("1002").isEmpty());

        row("sample_user_one").findViewById(R.id.rs_iv_delete).performClick();
        confirmDelete(false);
        assertTrue(new File(FOLDER + "1001.jpg").exists());
        assertEquals(0, list().getAdapter().getItemCount());
        assertTrue(database.listAllStories().isEmpty());
    }

    @Test
    public void deleteConfirmedAfterAReloadDeletesTheStoryItWasAskedFor() throws Exception {
        download(DeviceHost.SINGLE_PHOTO_POST);
        row("sample_user_one").findViewById(R.id.rs_iv_delete).performClick();
        Thread.sleep(1100);
        database.addUpdateStory(new ModelStories("2001", 1700000000, "", "new_user", "", "", "", 100, 100));
        pullToRefresh();
        DeviceHost.waitFor(() -> row("new_user") != null);

        confirmDelete(true);
        DeviceHost.waitFor(() -> row("sample_user_one") == null);
        assertEquals("", database.getStoryFromId("1001").get_story_id());
        assertFalse(new File(FOLDER + "1001.jpg").exists());
        assertEquals("2001", database.getStoryFromId("2001").get_story_id());
        assertNotNull(row("new_user"));
    }

    @Test
    public void downloadNotificationTapOpensTheStoriesTabAndReloadsIt() throws Exception {
        download(DeviceHost.SINGLE_PHOTO_POST);
        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(100023);
        assertEquals("Download Completed", notification.extras.getString(Notification.EXTRA_TEXT));
        // Recreated, as on rotation, the pager gets its pages back without creating them.
        activity = controller.recreate().get();
        DeviceHost.waitFor(() -> list().getAdapter().getItemCount() == 1);
        database.addUpdateStory(new ModelStories("2001", 1700000000, "", "new_user", "", "", "", 100, 100));

        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());

        assertEquals(0, ((ViewPager) activity.findViewById(R.id.fadr_vp_details)).getCurrentItem());
        DeviceHost.waitFor(() -> list().getAdapter().getItemCount() == 2);
    }

    private void download(String post) throws Exception {
        DeviceHost.loadPost(activity, post);
        activity.findViewById(R.id.fadd_iv_download).performClick();
        DeviceHost.runDownloadBatch();
        DeviceHost.waitFor(() -> row(post.equals(DeviceHost.SINGLE_PHOTO_POST) ? "sample_user_one" : "sample_user_two") != null);
    }

    private static void confirmDelete(boolean withFiles) {
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.dcb_cb_delete_files)).setChecked(withFiles);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pullToRefresh() throws Exception {
        // The support SwipeRefreshLayout offers no public way to fire its listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.fads_srl_refresh))).onRefresh();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.fads_rv_saved_photos);
    }

    private View rowAt(int position) {
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private View row(String user) {
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            View row = rowAt(i);
            if (row != null && user.equals(text(row, R.id.rs_tv_username))) {
                return row;
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE));
    }
}
