// Stand-in for the Play services GoogleSignIn: a local sign-in without network.
// The signed-in account (a name and an e-mail) is kept in the app's SharedPreferences
// ("google_signin_stub") of the last Context passed to getLastSignedInAccount/getClient.
// getClient(..).getSignInIntent() makes an intent the app starts for result; nothing answers it
// here, so the run or the test delivers the result (RESULT_OK, with that intent, or any intent, as
// data). getSignedInAccountFromIntent accepts any intent (even null) and signs in the account:
// name and e-mail from the intent extras EXTRA_NAME / EXTRA_EMAIL if present, else the system
// properties "signin.name" / "signin.email", else "Local User" / "user@localhost".
// Signing out or revoking forgets it.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_NAME = "signin.name";
    public static final String EXTRA_EMAIL = "signin.email";

    static final String DEFAULT_NAME = "Local User";
    static final String DEFAULT_EMAIL = "user@localhost";

    private static final String PREFS_NAME = "google_signin_stub";
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";

    private static Context appContext;

    private GoogleSignIn() {
    }

    static synchronized void remember(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    private static synchronized SharedPreferences prefs() {
        return appContext == null ? null : appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The signed-in account, or null when nobody is signed in. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        remember(context);
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return null;
        }
        String email = prefs.getString(KEY_EMAIL, null);
        if (email == null) {
            return null;
        }
        return new GoogleSignInAccount(prefs.getString(KEY_NAME, DEFAULT_NAME), email);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        remember(context);
        return new GoogleSignInClient(context, options);
    }

    /** Signs in the local account (see the file comment) and returns it as a completed task. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // This never fails, while the SDK's call gives a failed task when the intent holds no
        // sign-in result, as after a cancelled sign-in; here any intent signs someone in.
        String name = data == null ? null : data.getStringExtra(EXTRA_NAME);
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (name == null || name.isEmpty()) {
            name = System.getProperty("signin.name", DEFAULT_NAME);
        }
        if (email == null || email.isEmpty()) {
            email = System.getProperty("signin.email", DEFAULT_EMAIL);
        }
        // If getClient or getLastSignedInAccount has not yet remembered a Context, the account is
        // returned but not stored, so getLastSignedInAccount still answers null.
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString(KEY_NAME, name).putString(KEY_EMAIL, email).commit();
        }
        return Tasks.forResult(new GoogleSignInAccount(name, email));
    }

    static void forget() {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().clear().commit();
        }
    }
}
