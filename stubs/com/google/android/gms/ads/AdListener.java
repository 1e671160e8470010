// Stand-in for the Google Mobile Ads AdListener: the callbacks a PublisherAdView reports to.
// No ad network is reached here; the stand-in ad view only ever reports onAdFailedToLoad.
package com.google.android.gms.ads;

/**
 * Only two of the SDK's callbacks exist here; onAdOpened and onAdClosed are absent.
 */
public abstract class AdListener {

    /** Called when a request produced no ad; errorCode is one of PublisherAdRequest.ERROR_CODE_*. */
    public void onAdFailedToLoad(int errorCode) {
    }

    /** Called when an ad was received (never, with the stand-in ad view). */
    public void onAdLoaded() {
    }
}
