/*
 * Checks the two preview dialogs opened from a saved post on the dashboard: the image preview with
 * share, re-post, wallpaper and back, and the video player with share, re-post, pause on tap and
 * its completion behaviour. setUp loads and downloads the multi-item post through the dashboard,
 * so the saved list's first row holds a pager with an image page and a video page; open picks one
 * of these and clicks its preview to get the dialog. Started intents are read back from the
 * application's shadow in start order, so each call to assertShared or assertRePosted consumes one
 * of them. DeviceWallpaper replaces WallpaperManager.setBitmap so the test can capture the bitmap
 * or make the call fail.
 */
package com.daldabex.instasaver;

import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daldabex.instasaver.helpers.Constants;
import com.daldabex.instasaver.helpers.SFUtils;
import com.daldabex.instasaver.helpers.SettingsManager;
import com.devbrackets.android.exomedia.ui.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * h2000dp gives a screen 2000 dp tall, and DeviceWallpaper is installed as a shadow for every test
 * here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp", shadows = MediaDialogsTest.DeviceWallpaper.class)
public class MediaDialogsTest {
    private static final String FOLDER = Constants.ROOT_FOLDER;
    /**
     * Content URI prefix under which shared files are expected; each test appends the item's file
     * name.
     */
    private static final String PROVIDER = "content://com.daldabex.instasaver.provider/external_files/InstaSaver/";
    private Application application;
    private ActivityController<ActivityDashboard> controller;
    private ActivityDashboard activity;
    private ViewPager items;

    @Before
    public void setUp() throws Exception {
        application = DeviceHost.grantedDevice();
        // The shadow's fields are static, so they are reset before each test to drop a bitmap or
        // refusal left by an earlier test.
        DeviceWallpaper.bitmap = null;
        DeviceWallpaper.refuses = false;
        // setup() runs create, start, postCreate, resume and visible, so the views are laid out
        // and can take clicks.
        controller = Robolectric.buildActivity(ActivityDashboard.class).setup();
        activity = controller.get();
        saveMultiItemPost();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void imagePreviewShowsTheSavedImageSharesRePostsSetsTheWallpaperAndGoesBack() throws Exception {
        Dialog dialog = open(false);
        assertEquals("sample_user_two", text(dialog, R.id.fadip_tv_username));
        assertEquals("Posted " + SFUtils.formatTimeAgo(1700086400), text(dialog, R.id.fadip_tv_date));
        ImageView image = dialog.findViewById(R.id.fadip_iv_image);
        // The image loads asynchronously, so the test waits until the view has a drawable before
        // acting on it.
        DeviceHost.waitFor(() -> image.getDrawable() != null);

        dialog.findViewById(R.id.fadip_iv_share).performClick();
        assertShared("image/*", PROVIDER + "100201.jpg");
        dialog.findViewById(R.id.fadip_iv_re_post).performClick();
        assertRePosted("image/*", PROVIDER + "100201.jpg");

        dialog.findViewById(R.id.fadip_tv_wallpaper).performClick();
        // Both success and failure are reported through a popup, read back by tooltip().
        DeviceHost.waitFor(() -> "Wallpaper Changed".equals(tooltip()));
        assertEquals(160, DeviceWallpaper.bitmap.getWidth());
        assertEquals(200, DeviceWallpaper.bitmap.getHeight());
        // With refuses set, the shadow throws IOException on the next call, and the dialog must
        // report that as a failure.
        DeviceWallpaper.refuses = true;
        dialog.findViewById(R.id.fadip_tv_wallpaper).performClick();
        DeviceHost.waitFor(() -> "Unable to set wallpaper".equals(tooltip()));

        dialog.findViewById(R.id.fadip_iv_back).performClick();
        // Idles the main looper so that any posted dismissal has run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void videoPlayerPlaysTheSavedVideoSharesRePostsAndRepeatsOrClosesOnCompletion() throws Exception {
        Dialog dialog = open(true);
        VideoView video = dialog.findViewById(R.id.fadmp_vv_video);
        ShadowVideoView player = shadowOf((android.widget.VideoView) video);
        // The player is given the file path in the download folder, whereas share and re-post use
        // the provider's content URI.
        assertEquals(FOLDER + "100202.mp4", video.getVideoUri().toString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        dialog.findViewById(R.id.fadmp_iv_share).performClick();
        assertShared("video/*", PROVIDER + "100202.mp4");
        dialog.findViewById(R.id.fadmp_iv_re_post).performClick();
        assertRePosted("video/*", PROVIDER + "100202.mp4");

        // A tap on the playing video pauses it.
        video.performClick();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        // With auto repeat still on, completion restarts playback and the dialog stays open.
        player.getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertTrue(dialog.isShowing());

        // The setting is changed while the dialog is open, and the next completion closes it, so
        // the value is read at completion time.
        new SettingsManager(activity).updateBooleanField(SettingsManager._VIDEO_AUTO_REPEAT, false);
        player.getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private Dialog open(boolean video) {
        // Item 0 is the image and item 1 the video. Switching items only makes that page current;
        // the loop below still picks the page by its play icon, because the pager also keeps other
        // pages as children.
        items.setCurrentItem(video ? 1 : 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < items.getChildCount(); i++) {
            View page = items.getChildAt(i);
            // Of the pages the pager holds, only the saved video's shows the play icon.
            if ((page.findViewById(R.id.faddi_iv_play).getVisibility() == View.VISIBLE) == video) {
                page.findViewById(R.id.faddi_iv_image_preview).performClick();
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void assertShared(String type, String uri) {
        // Sharing goes through a chooser that wraps the ACTION_SEND intent.
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(type, share.getType());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    private void assertRePosted(String type, String uri) {
        Intent rePost = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, rePost.getAction());
        // Re-posting sends directly to the Instagram app's package, with no chooser in between.
        assertEquals("com.instagram.android", rePost.getPackage());
        assertEquals(type, rePost.getType());
        assertEquals(uri, rePost.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    private void saveMultiItemPost() throws Exception {
        // Loads the post in the dashboard, taps download and runs the queued batch, then waits
        // until the saved list has laid out row 0.
        DeviceHost.loadPost(activity, DeviceHost.MULTI_ITEM_POST);
        activity.findViewById(R.id.fadd_iv_download).performClick();
        DeviceHost.runDownloadBatch();
        RecyclerView list = activity.findViewById(R.id.fads_rv_saved_photos);
        DeviceHost.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        // items holds that row's pager, which open() uses.
        items = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rs_vp_content);
    }

    private String tooltip() {
        PopupWindow popup = shadowOf(application).getLatestPopupWindow();
        // Returns null until a popup has been shown.
        return popup == null ? null : ((TextView) popup.getContentView()).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    // The device's wallpaper service: Robolectric's own shadow needs a class SDK 35 lacks.
    @Implements(WallpaperManager.class)
    public static class DeviceWallpaper {
        /**
         * Last bitmap passed to setBitmap; it stays null when refuses is set.
         */
        static Bitmap bitmap;
        static boolean refuses;

        @Implementation
        protected void setBitmap(Bitmap bitmap) throws IOException {
            if (refuses) {
                throw new IOException("Wallpaper not allowed");
            }
            DeviceWallpaper.bitmap = bitmap;
        }
    }
}
