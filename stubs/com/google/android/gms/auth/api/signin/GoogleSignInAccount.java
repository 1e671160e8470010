// Stand-in for the Play services GoogleSignInAccount: the local account the stand-in sign-in
// gives (a name and an e-mail; no photo). Its android Account has the e-mail as name and the
// type "com.google".
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;

public class GoogleSignInAccount {

    private final String displayName;
    private final String email;

    GoogleSignInAccount(String displayName, String email) {
        this.displayName = displayName;
        this.email = email;
    }

    public String getId() {
        // The e-mail serves as id here, while Play services gives the account's own Google id.
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    /** No photo for a local account. */
    public Uri getPhotoUrl() {
        return null;
    }

    public Account getAccount() {
        return email == null ? null : new Account(email, "com.google");
    }
}
