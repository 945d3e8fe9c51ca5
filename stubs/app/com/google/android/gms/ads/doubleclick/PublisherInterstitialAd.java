// Stand-in for Google Mobile Ads (not served by any registry reachable here): no ad is ever served,
// so isLoaded() stays false and the listener's onAdLoaded() never comes.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.InterstitialAd;

public class PublisherInterstitialAd extends InterstitialAd {
    public PublisherInterstitialAd(Context context) {
        super(context);
    }

    public void loadAd(PublisherAdRequest request) {
    }
}
