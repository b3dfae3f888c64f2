/*
 * Launches the dashboard activity once under Robolectric and checks what a first start leaves
 * behind: the default settings written during create(), the dialog shown at once, the tab layout
 * and selected page once the activity is visible, and the service started on the application. The
 * controller steps through create, then start, postCreate, resume and visible, then pause, stop
 * and destroy, in the order a real lifecycle runs.
 */
package com.daldabex.instasaver;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.daldabex.instasaver.helpers.Constants;
import com.daldabex.instasaver.helpers.SettingsManager;
import com.daldabex.instasaver.services.ClipboardManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchShowsTheDashboardTabWritesDefaultsAndStartsTheClipboardService() {
        // Only create() runs here, so the settings and dialog checks below see the state right
        // after onCreate, before start or resume.
        ActivityController<ActivityDashboard> controller = Robolectric.buildActivity(ActivityDashboard.class).create();
        ActivityDashboard activity = controller.get();

        SettingsManager settings = new SettingsManager(activity);
        assertEquals(Constants.ROOT_FOLDER, settings.getStringField(SettingsManager._DOWNLOAD_LOCATION));
        assertTrue(settings.getBooleanField(SettingsManager._COPIED_LINK_DETECTION));
        assertTrue(settings.getBooleanField(SettingsManager._VIDEO_AUTO_REPEAT));
        assertEquals(0, settings.getIntField(SettingsManager._RATE_DIALOG));

        // The overlay permission is offered on the first launch.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        controller.start().postCreate(null).resume().visible();
        TabLayout tabs = activity.findViewById(R.id.fadr_tl_tabs);
        ViewPager pager = activity.findViewById(R.id.fadr_vp_details);
        assertEquals(3, tabs.getTabCount());
        // Of the three tabs, page index 1 (the middle one) is selected, not the first.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(ClipboardManagerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // EventBus outlives the test: an activity left started would receive later tests' events.
        controller.pause().stop().destroy();
    }
}
