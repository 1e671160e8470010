// Stand-in for the ad consent SDK's ConsentStatus: the user's answer to the ad consent question.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
