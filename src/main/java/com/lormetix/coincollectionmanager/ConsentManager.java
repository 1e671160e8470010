/*
 * Asks the ads consent SDK for the current consent status and, when the answer is UNKNOWN, shows
 * ConsentDialog on the hosting activity. resetConsent clears the consent information the SDK
 * holds.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class ConsentManager {

    private final android.content.Context context;

    ConsentManager(final android.content.Context context) {
        this.context = context;
    }

    private void showConsentDialog() {
        try {
            ConsentDialog userDialog = new ConsentDialog();
            // The cast requires the constructor's context to be the Main activity; any exception
            // here, including a failed cast, is caught and no dialog appears.
            userDialog.show(((Main) context).getSupportFragmentManager(), "consent_query_view");
        } catch (Exception e) {
        }
    }

    void resetConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        consentInformation.reset();
    }

    public void updateConsentStatus() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        String[] publisherIds = {"pub-XXXXXXXXXXXXXXXX"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // Only an unknown status prompts the user; any other status leaves things as they
                // are.
                if (consentStatus == ConsentStatus.UNKNOWN) {
                    showConsentDialog();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
            }
        });
    }
}
