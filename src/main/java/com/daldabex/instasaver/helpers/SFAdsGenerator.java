package com.daldabex.instasaver.helpers;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Builds the banner ads shown at the bottom of the tabs.
 */
public class SFAdsGenerator {
    static final String BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Adds a banner AdView to the layout and starts loading it. Nothing happens without an
     * activity or a layout.
     */
    public static void generateAd(Activity activity, LinearLayout linearLayout) {
        if (activity == null || linearLayout == null) {
            return;
        }
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(BANNER_AD_UNIT_ID);
        linearLayout.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
