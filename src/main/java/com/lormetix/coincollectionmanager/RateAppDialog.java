/*
 * Builds a plain alert dialog whose two button handlers share the quit flag, which is read from
 * the arguments each time the dialog is created. OK launches a view intent for the store page and
 * then may finish the host. Cancel may only finish it. Closing the dialog any other way, such as
 * with back, runs neither handler, so nothing is finished.
 */
package com.lormetix.coincollectionmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;

/**
 * Asks the user to rate the app. OK opens the app's store page (the store app when one is
 * installed, the store's web page otherwise); Cancel only closes. With the "quit" argument set, the
 * host activity is finished once the dialog has been answered.
 */
public class RateAppDialog extends BaseDialogFragment {

    /**
     * Argument key read in onCreateDialog; missing arguments or a missing key both give false.
     */
    static final String ARG_QUIT = "quit";

    private static final String MARKET_URI = "market://details?id=";
    private static final String WEB_URI = "https://play.google.com/store/apps/details?id=";

    /**
     * Reset on every onCreateDialog, so it always matches the current arguments when a button
     * handler runs.
     */
    private boolean quit;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Captured for the OK handler; openStorePage returns early if it is null.
        final Context context = getActivity();

        Bundle args = getArguments();
        quit = args != null && args.getBoolean(ARG_QUIT, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setMessage(getString(R.string.about_rate));
        // The store page is started before the host is finished. With quit false, only the page
        // opens.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            openStorePage(context);
            finishHostIfQuit();
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> finishHostIfQuit());

        return builder.create();
    }

    /**
     * Opens the store page for this package: a market: link first, the web address when no app
     * handles market: links.
     */
    private static void openStorePage(Context context) {
        if (context == null) {
            return;
        }
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URI + packageName));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_URI + packageName));
            try {
                context.startActivity(web);
            } catch (ActivityNotFoundException ignored) {
                // Nothing can show a web page either; the dialog just closes.
            }
        }
    }

    /**
     * Reads the activity at click time rather than using the captured context, and does nothing
     * once the fragment is detached.
     */
    private void finishHostIfQuit() {
        Activity activity = getActivity();
        if (quit && activity != null) {
            activity.finish();
        }
    }
}
