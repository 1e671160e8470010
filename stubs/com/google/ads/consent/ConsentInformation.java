// Stand-in for the ad consent SDK's ConsentInformation: no network, the answer is what was stored.
// The status is kept in the app's SharedPreferences ("ads_consent_stub"); it is UNKNOWN until the
// app sets one, so the app's own consent dialog shows on first start, and reset() forgets it.
// requestConsentInfoUpdate answers at once with the stored status. The user is taken to be in the
// EEA (consent is asked). getAdProviders returns a small fixed list (one provider) because the
// app's "learn more" dialog lists the providers with their privacy links.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class ConsentInformation {

    private static final String PREFS_NAME = "ads_consent_stub";
    private static final String KEY_STATUS = "consent_status";

    private static ConsentInformation instance;

    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new ConsentInformation(appContext);
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Answers at once with the stored status (UNKNOWN when none was stored). */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // Here publisherIds is ignored and no request is sent, and the listener hears the answer
        // on the calling thread before this returns, while the SDK answers later, after its
        // network request.
        if (listener != null) {
            listener.onConsentInfoUpdated(getConsentStatus());
        }
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs().edit().putString(KEY_STATUS, (status == null ? ConsentStatus.UNKNOWN : status).name()).apply();
    }

    public ConsentStatus getConsentStatus() {
        String stored = prefs().getString(KEY_STATUS, null);
        if (stored == null) {
            return ConsentStatus.UNKNOWN;
        }
        try {
            return ConsentStatus.valueOf(stored);
        } catch (IllegalArgumentException e) {
            return ConsentStatus.UNKNOWN;
        }
    }

    public List<AdProvider> getAdProviders() {
        List<AdProvider> providers = new ArrayList<>();
        providers.add(new AdProvider("1", "Google", "https://policies.google.com/privacy"));
        return providers;
    }

    /** Forgets the stored status, so the next update answers UNKNOWN again. */
    public void reset() {
        prefs().edit().remove(KEY_STATUS).apply();
    }
}
