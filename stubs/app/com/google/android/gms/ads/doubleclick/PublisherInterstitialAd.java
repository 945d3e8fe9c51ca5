// Stand-in for Google Mobile Ads (not served by any registry reachable here): no ad is ever served,
// so isLoaded() stays false and the listener's onAdLoaded() never comes.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

public class PublisherInterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return false;
    }

    public void loadAd(PublisherAdRequest request) {
    }

    public void show() {
    }
}
