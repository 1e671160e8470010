/*
 * Edits the CountryItem passed under the "country" argument. onCreateDialog fills the name and
 * description fields and picks a title. onStart then runs and, when contentListener is set,
 * replaces the OK handler: it validates the name, copies both fields into the item and hands the
 * item to the listener in a bundle under the same key. Without contentListener, OK only closes the
 * dialog.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;

/**
 * Dialog to add or edit a country.
 */
public class EditCountryDialog extends BaseDialogFragment {
    private EditText nameEdit;
    private EditText descriptionEdit;
    private CountryItem item;

    /**
     * The "country" argument is required, because onCreateDialog() dereferences item without a null check.
     */
    public static EditCountryDialog newInstance(CountryItem item) {
        EditCountryDialog newFragment = new EditCountryDialog();
        Bundle args = new Bundle();
        args.putParcelable("country", item);
        newFragment.setArguments(args);
        return newFragment;
    }

    /*
    * Override the positive button listener
    * so the dialog stays open when the name is not valid.
    */
    @Override
    public void onStart() {
        super.onStart();
        if(contentListener != null) {
            final AlertDialog dialog = (AlertDialog) getDialog();
            if(dialog == null)
                return;
            dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (! Preferences.validateName(getActivity(), nameEdit, R.string.text_name))
                        return;

                    // create intent data for listener to call back
                    Bundle bundle = new Bundle();
                    // The edited values are written into the item read in onCreateDialog, so its
                    // id and other fields carry over to the listener.
                    item.name = nameEdit.getText().toString();
                    item.description = descriptionEdit.getText().toString();
                    bundle.putParcelable("country", item);

                    contentListener.onPositiveClick(dialog, bundle);
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Bundle args = getArguments();
        final Context context = getActivity();

        item = (CountryItem) args.getParcelable("country");

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.edit_country, null, false);

        nameEdit = (EditText)view.findViewById(R.id.editName);
        nameEdit.setText(item.name);

        descriptionEdit = (EditText)view.findViewById(R.id.editDescription);
        descriptionEdit.setText(item.description);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // An explicit title takes priority. Otherwise id 0 gets the "new country" title and any
        // other id gets the edit title.
        if (! title.isEmpty())
            builder.setTitle(title);
        else if(item.id == 0)
            builder.setTitle(getString(R.string.title_new, getString(R.string.text_coin_country)));
        else
            builder.setTitle(R.string.menu_edit);

        builder.setView(view);
        // The null listener is replaced in onStart when contentListener is set; otherwise the
        // button just dismisses.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
