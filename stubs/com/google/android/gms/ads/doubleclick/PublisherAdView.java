// Stand-in for the Google Mobile Ads PublisherAdView (banner view): it shows no ad.
// It takes no room (measures 0 x 0), loadAd() hides it (GONE) and reports onAdFailedToLoad(NO_FILL)
// to the listener at once; pause/resume/destroy do nothing.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.ads.AdListener;

/**
 * This is a plain View, while the SDK's PublisherAdView is a ViewGroup that holds the ad.
 */
public class PublisherAdView extends View {

    private AdListener adListener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public PublisherAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PublisherAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /** No ad is ever available: the view goes GONE and the listener hears "no fill". */
    public void loadAd(PublisherAdRequest request) {
        setVisibility(View.GONE);
        if (adListener != null) {
            adListener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
