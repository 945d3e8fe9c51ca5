// Stand-in for Google Mobile Ads (not served by any registry reachable here): no ad is ever served.
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {
    public static class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
