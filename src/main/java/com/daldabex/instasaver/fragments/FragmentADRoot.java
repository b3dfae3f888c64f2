/*
 * Hosts a three-page ViewPager linked to tabs: stories at index 0, dashboard at 1 and settings at
 * 2. The openStoriesPage argument chooses the first page shown; otherwise the dashboard is shown.
 * The adapter keeps a reference to the stories fragment whether it is created fresh or restored.
 * setCurrentPage uses that reference to switch to the stories page and ask it to reload. An event
 * reporting a valid post link switches to the dashboard.
 */
package com.daldabex.instasaver.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daldabex.instasaver.R;
import com.daldabex.instasaver.events.EventsFromFragments;
import com.daldabex.instasaver.helpers.SFUtils;

import org.greenrobot.eventbus.Subscribe;

public class FragmentADRoot extends FragmentBase {

    TabLayout fadr_tl_tabs;
    ViewPager fadr_vp_details;

    /**
     * Set from both getItem and instantiateItem so it points at the current stories page; it is
     * null until that page exists.
     */
    FragmentADStories fragmentADStories;

    /**
     * The flag goes into the arguments bundle, which onViewCreated reads to choose the starting
     * page.
     */
    public static FragmentADRoot newInstance(boolean openStoriesPage) {

        Bundle b = new Bundle();
        b.putBoolean("openStoriesPage", openStoriesPage);

        FragmentADRoot myFragment = new FragmentADRoot();
        myFragment.setArguments(b);

        return myFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_ad_root, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fadr_vp_details = view.findViewById(R.id.fadr_vp_details);
        fadr_tl_tabs = view.findViewById(R.id.fadr_tl_tabs);

        // Called before setupWithViewPager, which rebuilds the tabs, so the custom views are
        // applied again below after the tabs exist.
        setupTabIcons();

        fadr_vp_details.setAdapter(new AppSectionsPagerAdapter(getChildFragmentManager()));
        fadr_tl_tabs.setupWithViewPager(fadr_vp_details);

        // With a limit of 2 on each side of the current page, all three pages stay loaded at once;
        // from page 0, pages 1 and 2 are both kept.
        fadr_vp_details.setOffscreenPageLimit(2);

        // getArguments can be null, and the dashboard is then the fallback page.
        if (getArguments() != null && getArguments().getBoolean("openStoriesPage", false)) {

            fadr_vp_details.setCurrentItem(0);
        } else
            fadr_vp_details.setCurrentItem(1);

        setupTabIcons();
        fadr_vp_details.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Hides the soft keyboard on every page switch, so a keyboard opened on one page
                // doesn't stay over the next.
                SFUtils.hideKeyboard(context);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void setCurrentPage() {

        fadr_vp_details.setCurrentItem(0);

        // isAdded skips the reload while the stories fragment isn't attached to an activity.
        if (fragmentADStories != null && fragmentADStories.isAdded()) {

            fragmentADStories.reloadPage();
        }
    }

    /**
     * Applies the custom layout to each tab.
     */
    private void setupTabIcons() {

        TabLayout.Tab tabStories = fadr_tl_tabs.getTabAt(0);
        TabLayout.Tab tabMain = fadr_tl_tabs.getTabAt(1);
        TabLayout.Tab tabSettings = fadr_tl_tabs.getTabAt(2);

        // getTabAt returns null for an index with no tab, so each custom view is set only on a tab
        // that exists.
        if (tabStories != null) {

            tabStories.setCustomView(R.layout.tab_0_stories);
        }
        if (tabMain != null) {

            tabMain.setCustomView(R.layout.tab_1_main);
        }
        if (tabSettings != null) {

            tabSettings.setCustomView(R.layout.tab_2_settings);
        }
    }

    @Subscribe
    public void onEventMainThread(EventsFromFragments eventsFromFragments) {

        // A post link picked up from the clipboard is loaded on the dashboard, so it is shown.
        if (eventsFromFragments.isFoundValidInstaURL())
            fadr_vp_details.setCurrentItem(1);
    }

    private class AppSectionsPagerAdapter extends FragmentPagerAdapter {

        AppSectionsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int index) {

            // getCount returns 3, so paging asks only for indexes 0 to 2.
            switch (index) {

                case 0:
                    // FragmentPagerAdapter calls getItem only when the page has no existing
                    // fragment; pages the system recreates are taken up in instantiateItem.
                    fragmentADStories = FragmentADStories.newInstance();
                    return fragmentADStories;

                case 1:
                    return FragmentADDashboard.newInstance();

                case 2:
                    return FragmentADSettings.newInstance();

                default:
                    return FragmentDummy.newInstance();
            }
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The superclass returns the fragment already attached for this position when there is
            // one, so the stories reference is taken from its result here.
            Object fragment = super.instantiateItem(container, position);
            if (position == 0)
                fragmentADStories = (FragmentADStories) fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
