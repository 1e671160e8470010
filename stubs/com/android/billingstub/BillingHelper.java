// Stand-in for the in-app billing helper Main holds as billingHelper. No store is reached and it
// answers UNPAID: startPurchase reports at once that nothing was bought and isPremium() is false, so
// the app's limited (free) mode stays in force.
// Only a test's own call to setPaidForTest(true) makes it answer paid (premium bought); no code of
// the app calls that.
package com.android.billingstub;

import android.app.Activity;
import android.content.Context;

public class BillingHelper {

    /** Told when a purchase attempt ends: purchased is false unless a test set the paid state. */
    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(boolean purchased, String sku);
    }

    private static volatile boolean paidForTest;

    private boolean busy;

    public BillingHelper(Context context) {
    }

    /** TEST ONLY: makes every helper answer paid (true) or unpaid (false, the default). */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /** True while a purchase is running (never after startPurchase returns, here). */
    public boolean isBusy() {
        return busy;
    }

    public boolean isPremium() {
        return paidForTest;
    }

    /**
     * Tries to buy sku: the listener hears at once that nothing was bought (or, after
     * setPaidForTest(true), that it was).
     */
    public void startPurchase(Activity activity, String sku, int requestCode,
                              OnPurchaseFinishedListener listener, String payload) {
        if (busy) {
            return;
        }
        busy = true;
        try {
            if (listener != null) {
                listener.onPurchaseFinished(isPremium(), sku);
            }
        } finally {
            busy = false;
        }
    }

}
