/*
 * Asks which of up to three share parts to include. The "share1" and "share2" arguments (default
 * true) set the first two checkboxes and hide their rows when false; the third is always shown and
 * checked. onStart gives the OK and Cancel buttons their own click listeners, which replace
 * AlertDialog's dismiss-on-click behaviour. As a result, OK with nothing checked keeps the dialog
 * open.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;

/**
 * Dialog used to set the parts of share dialog
 */
public class ShareDialogFragment extends BaseDialogFragment {
    private CheckBox shareCheck1, shareCheck2, shareCheck3;

    @Override
    public void onStart() {
        super.onStart();

        // The buttons exist only once the dialog is shown, so they are fetched here rather than in
        // onCreateDialog.
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(view -> {
                boolean check1 = shareCheck1.isChecked();
                boolean check2 = shareCheck2.isChecked();
                boolean check3 = shareCheck3.isChecked();
                // OK never dismisses the dialog itself. The three flags go to contentListener
                // under the same keys as the arguments, and with no contentListener nothing
                // happens.
                if (contentListener != null) {
                    // Check if there's anything to share.
                    if (!check1 && !check2 && !check3) {
                        // Do nothing but make sure the dialog stays visible.
                        return;
                    }

                    // Handle positive response.
                    Bundle args = new Bundle();
                    args.putBoolean("share1", check1);
                    args.putBoolean("share2", check2);
                    args.putBoolean("share3", check3);

                    contentListener.onPositiveClick(dialog, args);
                }
            });

            final Button secondaryButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            secondaryButton.setOnClickListener(view -> {
                // Cancel dismisses only when secondaryListener is set, and passes the original
                // arguments along.
                if (secondaryListener != null) {
                    Bundle args = getArguments();
                    secondaryListener.onNegativeClick(dialog, args);
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        Bundle args = getArguments();

        // Inflate custom view for dialog UI.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.share_view, null);

        View share1View = view.findViewById(R.id.share1);
        View share2View = view.findViewById(R.id.share2);
        // Both default to true when absent; args itself must not be null.
        boolean check1 = args.getBoolean("share1", true);
        boolean check2 = args.getBoolean("share2", true);

        shareCheck1 = view.findViewById(R.id.check1);
        shareCheck2 = view.findViewById(R.id.check2);
        shareCheck3 = view.findViewById(R.id.check3);

        shareCheck1.setChecked(check1);
        shareCheck2.setChecked(check2);
        // The third option is always offered and starts checked.
        shareCheck3.setChecked(true);

        if (!check1) {
            share1View.setVisibility(View.GONE);
        }
        if (!check2) {
            share2View.setVisibility(View.GONE);
        }

        // Set up UI and show as dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.menu_share);
        builder.setView(view);
        // Null listeners here; the real handlers are attached in onStart.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }
}
