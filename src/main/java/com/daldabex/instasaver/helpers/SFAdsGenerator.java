package com.daldabex.instasaver.helpers;

import android.app.Activity;
import android.widget.LinearLayout;


/**
 * Builds the banner ads shown at the bottom of the tabs.
 */
public class SFAdsGenerator {
    static final String BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Adds a banner AdView to the layout; it starts loading at once.
     */
    public static void generateAd(Activity activity, LinearLayout linearLayout) {
        // Appended after the layout's existing children; each call adds one more banner.
        linearLayout.addView(SFUtils.generateFeedsAds(activity));
    }
}
