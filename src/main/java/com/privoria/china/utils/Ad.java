/*
 * Wraps an AdMob interstitial for one activity. The constructor builds the ad with the unit id
 * from string resources and registers a listener that displays it once loaded; showAd then starts
 * the load, so the ad appears asynchronously when loading finishes.
 */
package com.privoria.china.utils;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privoria.china.R;

public class Ad {

    private FirebaseAnalytics mFirebaseAnalytics;
    Activity thisObj;
    private InterstitialAd mInterstitialAd;
    public Ad(Activity activity)
    {
        thisObj = activity;
        mInterstitialAd = new InterstitialAd(activity);
        mInterstitialAd.setAdUnitId(activity.getResources().getString(R.string.admob_interstitial_id));
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            // Showing happens in this callback because loadAd is asynchronous and returns before
            // the ad is ready.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    mInterstitialAd.show();
                }
            });
        }
    }
    /**
     * Only requests the ad; display depends on the listener registered in the constructor.
     */
    public void showAd()
    {
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
