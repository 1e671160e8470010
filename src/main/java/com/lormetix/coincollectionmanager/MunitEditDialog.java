/*
 * Edits a unit item's name, description and country in a dialog and returns the edited item to
 * contentListener under "munit". newInstance stores the item in the fragment arguments,
 * onCreateDialog reads it back and fills the fields, and onStart swaps in an OK handler that
 * validates before closing. The country button opens CountryDialog, whose result sets the item's
 * country id and the button label directly.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;

public class MunitEditDialog extends BaseDialogFragment {
    /**
     * The argument item is edited in place and is the same object placed in the result bundle.
     */
    private MunitItem munitItem;
    private EditText nameEdit;
    private EditText descriptionEdit;
    private Button countryButton;

    public static MunitEditDialog newInstance(MunitItem munit) {
        MunitEditDialog dialog = new MunitEditDialog();

        Bundle args = new Bundle();
        // Stored in the arguments so that onCreateDialog can read it back under the same "munit"
        // key.
        args.putParcelable("munit", munit);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * AlertDialog creates its buttons only once it is shown, so the OK button can be fetched here
     * but not in onCreateDialog.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Without a contentListener the default OK handling stays, and OK simply closes the
        // dialog.
        if (contentListener != null) {
            AlertDialog dlg = (AlertDialog) getDialog();

            if (dlg == null) return;

            // Override the OK button handling to prevent the view from being dismissed on invalid inputs
            dlg.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // Validate inputs
                if (!Preferences.validateName(getActivity(), nameEdit, R.string.text_name)
                    || !Preferences.validateName(getActivity(), countryButton, R.string.text_coin_country)) {
                    // Returning without dismissing keeps the dialog open so the user can correct
                    // the input.
                    return;
                }

                Bundle bundle = new Bundle();

                // Only the name and description are read from the fields; the country id has
                // already been written by the country picker callback.
                munitItem.name = nameEdit.getText().toString();
                munitItem.description = descriptionEdit.getText().toString();

                bundle.putParcelable("munit", munitItem);

                contentListener.onPositiveClick(dlg, bundle);
                // Dismissed only after the listener has received the bundle.
                dlg.dismiss();
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // getArguments is expected to hold the "munit" entry set by newInstance; the item read
        // from it is used without a null check.
        Bundle args = getArguments();
        Context context = getActivity();

        // Get argument
        munitItem = args.getParcelable("munit");

        // Inflate the edit_munit.xml as the dialog's view
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View editView = inflater.inflate(R.layout.edit_munit, null, false);

        nameEdit = editView.findViewById(R.id.editName);
        nameEdit.setText(munitItem.name);

        descriptionEdit = editView.findViewById(R.id.editDescription);
        descriptionEdit.setText(munitItem.description);

        countryButton = editView.findViewById(R.id.btnCountry);
        // The CountryItem is built only to produce the button's label text.
        CountryItem item = new CountryItem(munitItem.countryId, munitItem.localizedName, munitItem.localizedDescription);
        countryButton.setText(item.toString());

        // Attach a listener to the country button
        View.OnClickListener clickListener = v -> {
            // Guards against a click arriving after the fragment has left its activity.
            if (getActivity() == null) return;

            // Launch the CountryDialog view
            CountryDialog dialog = new CountryDialog();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(true);
            // Writes the chosen country id into the item and relabels the clicked button; a bundle
            // without a "country" entry changes nothing.
            dialog.primaryListener = (d, bundle) -> {
                CountryItem item1 = bundle.getParcelable("country");
                if (item1 != null) {
                    munitItem.countryId = item1.id;
                    ((Button) v).setText(item1.toString());
                }
            };

            dialog.show(getActivity().getSupportFragmentManager(), "get_country_view");
        };

        countryButton.setOnClickListener(clickListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // A non-empty tag takes precedence as the title; otherwise an id of 0 is treated as a new
        // entry.
        if (!tag.isEmpty()) {
            builder.setTitle(tag);
        } else {
            // Set the dialog's title based upon whether it's a new entry or editing an existing one
            if (munitItem.id == 0) {
                builder.setTitle(getString(R.string.title_new, getString(R.string.text_coin_munit)));
            } else {
                builder.setTitle(R.string.menu_edit);
            }
        }

        // Add the custom view to the dialog
        builder.setView(editView);

        // Make the OK, Cancel buttons active
        builder.setPositiveButton(android.R.string.ok, null);
        // OK also gets a null listener here; its real handler is installed in onStart.
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
