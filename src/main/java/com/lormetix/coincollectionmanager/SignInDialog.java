/*
 * Shows the Google account sign-in state and lets the user sign in, sign out or revoke access.
 * onCreateDialog binds the views and builds a GoogleSignInClient that requests email and two Drive
 * scopes, and onStart shows the last signed-in account. Sign-in launches the client's intent, and
 * the result comes back in onActivityResult. Sign-out and revoke complete asynchronously and then
 * read the last signed-in account again. Every path ends in updateUi, which switches between the
 * profile with logout and revoke buttons and the sign-in button alone.
 */
package com.lormetix.coincollectionmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;
import com.lormetix.common.CircleTransformation;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class SignInDialog extends BaseDialogFragment {

    /**
     * Request code for the sign-in activity; results with any other code are ignored in onActivityResult(...).
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * These views are bound in onCreateDialog and read by updateUi. onStart runs after
     * onCreateDialog, so they are set before the first update.
     */
    private LinearLayout userProfileView;
    private TextView userNameView;
    private TextView userEmailView;
    private ImageView userPhotoView;

    private SignInButton signInButton;
    private Button logoutButton;
    private Button revokeButton;
    /**
     * Built once in onCreateDialog and shared by signIn, signOut and revokeAccess.
     */
    private GoogleSignInClient signInClient;

    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            // get signed in account
            final GoogleSignInAccount account = task.getResult(ApiException.class);
            updateUi(account);
        } catch (ApiException e) {
            updateUi(null);
        }
    }

    private void revokeAccess() {
        if (getActivity() == null) return;

        // An activity-scoped listener is removed when the activity stops, so no UI update runs
        // against a stopped screen.
        signInClient.revokeAccess().addOnCompleteListener(getActivity(),
                (OnCompleteListener<Void>) task -> onTaskComplete(task));
    }

    private void signIn() {
        // Started from the fragment, so the result comes back to this fragment's onActivityResult
        // with RC_SIGN_IN.
        startActivityForResult(signInClient.getSignInIntent(), RC_SIGN_IN);
    }

    private void signOut() {
        if (getActivity() == null) return;

        signInClient.signOut().addOnCompleteListener(getActivity(),
                (OnCompleteListener<Void>) task -> onTaskComplete(task));
    }

    @Override
    public void onStart() {
        super.onStart();

        final Context activity = getActivity();
        if (activity == null) return;

        // getLastSignedInAccount returns null when no one is signed in, and updateUi then shows
        // only the sign-in button.
        updateUi(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context activity = getActivity();

        // inflate layout
        final LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.auth_view, null);

        // setup dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.menu_auth);
        builder.setView(layout);
        // The null listener means OK simply closes the dialog.
        builder.setPositiveButton(android.R.string.ok, null);

        userProfileView = layout.findViewById(R.id.userProfile);
        userNameView = layout.findViewById(R.id.userName);
        userEmailView = layout.findViewById(R.id.userEmail);
        userPhotoView = layout.findViewById(R.id.userPhoto);

        logoutButton = layout.findViewById(R.id.btnLogout);
        logoutButton.setOnClickListener(v -> signOut());

        signInButton = layout.findViewById(R.id.btnLogin);
        signInButton.setOnClickListener(v -> signIn());

        revokeButton = layout.findViewById(R.id.btnRevokeAccess);
        revokeButton.setOnClickListener(v -> revokeAccess());

        // configure sign-in with the Drive app data and file scopes
        GoogleSignInOptions.Builder builderOptions = new GoogleSignInOptions.Builder
                (GoogleSignInOptions.DEFAULT_SIGN_IN);
        // Requesting email is what lets updateUi show account.getEmail().
        builderOptions.requestEmail();
        builderOptions.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"),
                new Scope("https://www.googleapis.com/auth/drive.file"));
        final GoogleSignInOptions signInOptions = builderOptions.build();

        signInClient = GoogleSignIn.getClient(activity, signInOptions);

        return builder.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed sign-in activity, or a null intent, leaves the current UI as it
        // is.
        if (requestCode == RC_SIGN_IN && resultCode == Activity.RESULT_OK && data != null) {
            // handle the account returned by the sign-in activity
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        }
    }

    /**
     * The task result is not inspected: on success or failure, the UI is rebuilt from whatever
     * account is now cached.
     */
    private void onTaskComplete(Task<Void> task) {
        final Context activity = getActivity();
        if (activity == null) return;

        updateUi(GoogleSignIn.getLastSignedInAccount(activity));
    }

    private void updateUi(GoogleSignInAccount account) {
        if (account != null) {
            userNameView.setText(account.getDisplayName());
            userEmailView.setText(account.getEmail());
            final Uri uri = account.getPhotoUrl();
            // Without a photo URL, the image view is left untouched.
            if (uri != null) {
                final RequestCreator builder = Picasso.get().load(uri.toString());
                // Picasso applies CircleTransformation to the loaded bitmap before placing it into
                // userPhotoView.
                builder.transform(new CircleTransformation());
                builder.into(userPhotoView);
            }
            userProfileView.setVisibility(View.VISIBLE);

            logoutButton.setVisibility(View.VISIBLE);
            revokeButton.setVisibility(View.VISIBLE);
            signInButton.setVisibility(View.GONE);
        } else {
            // The signed-out state hides the profile and the two account buttons, leaving only
            // sign-in.
            userProfileView.setVisibility(View.GONE);

            logoutButton.setVisibility(View.GONE);
            revokeButton.setVisibility(View.GONE);
            signInButton.setVisibility(View.VISIBLE);
        }
    }
}
