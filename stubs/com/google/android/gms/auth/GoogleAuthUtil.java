// Stand-in for the Play services GoogleAuthUtil: the token calls the served GoogleAccountCredential
// makes (getToken, clearToken). No network: the token is made locally from the account name and
// scope ("local-token:<account>:<scope>"), so requests carry "Authorization: Bearer <token>".
// A missing account name fails with GoogleAuthException.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        // The context is ignored, while the library uses it to reach Play services and the
        // device's accounts.
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("No account selected");
        }
        return "local-token:" + accountName + ":" + (scope == null ? "" : scope);
    }

    public static String getToken(Context context, Account account, String scope)
            throws IOException, GoogleAuthException {
        return getToken(context, account == null ? null : account.name, scope);
    }

    /** Local tokens are not cached, so there is nothing to clear. */
    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
    }
}
