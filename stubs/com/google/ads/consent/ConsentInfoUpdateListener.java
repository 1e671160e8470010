// Stand-in for the ad consent SDK's ConsentInfoUpdateListener: the answer to
// ConsentInformation.requestConsentInfoUpdate (the stand-in never fails).
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
