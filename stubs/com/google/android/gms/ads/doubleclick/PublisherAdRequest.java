// Stand-in for the Google Mobile Ads PublisherAdRequest and its Builder: an empty ad request.
// It carries nothing, because the stand-in ad view never asks an ad network for an ad.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private PublisherAdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        /**
         * Unlike the SDK's Builder, this one has no setters to call.
         */
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
