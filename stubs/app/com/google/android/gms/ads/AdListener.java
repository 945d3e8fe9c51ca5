// Stand-in for Google Mobile Ads (not served by any registry reachable here): no ad is ever served.
package com.google.android.gms.ads;

/**
 * Only onAdLoaded is here. The SDK's AdListener also has onAdClosed and onAdFailedToLoad.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
