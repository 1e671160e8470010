// Stand-in for the Play services GoogleSignInClient: the sign-in intent, sign-out and revoke of
// the local sign-in described in GoogleSignIn. Sign-out and revoke forget the account at once.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /** An intent for the app's own package with the account the result will sign in. */
    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        if (context != null) {
            intent.setPackage(context.getPackageName());
        }
        intent.putExtra(GoogleSignIn.EXTRA_NAME, System.getProperty("signin.name", GoogleSignIn.DEFAULT_NAME));
        intent.putExtra(GoogleSignIn.EXTRA_EMAIL, System.getProperty("signin.email", GoogleSignIn.DEFAULT_EMAIL));
        return intent;
    }

    /**
     * Sign-out and revoke both return a task already complete with null, while Play services tasks
     * complete later, after its server call.
     */
    public Task<Void> signOut() {
        GoogleSignIn.remember(context);
        GoogleSignIn.forget();
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        GoogleSignIn.remember(context);
        GoogleSignIn.forget();
        return Tasks.forResult(null);
    }
}
