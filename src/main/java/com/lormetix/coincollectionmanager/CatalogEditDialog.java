/*
 * Shows an edit box for a catalog item's name inside an alert dialog and hands the renamed item
 * back through contentListener. newInstance stores the item in the arguments, onCreateDialog reads
 * it back and fills the field, and onStart takes over the OK button so the dialog stays open until
 * the name passes validation. The title is the tag when that is not empty, otherwise it depends on
 * whether the item is new.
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

public class CatalogEditDialog extends BaseDialogFragment {

    private EditText nameEdit;
    private CatalogItem catalogItem;

    /**
     * The item travels as a Parcelable argument under the "catalog" key, the same key
     * onCreateDialog reads it from.
     */
    public static com.lormetix.coincollectionmanager.CatalogEditDialog newInstance(final CatalogItem item) {
        final com.lormetix.coincollectionmanager.CatalogEditDialog dialog = new com.lormetix.coincollectionmanager.CatalogEditDialog();
        final Bundle args = new Bundle();
        args.putParcelable("catalog", item);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a listener the OK button keeps the null handler set in onCreateDialog, which
        // just closes the dialog and reports nothing.
        if (contentListener != null) {
            final AlertDialog dialog = (AlertDialog) getDialog();
            if (dialog == null) {
                return;
            }

            // Set on the button here because a builder handler always closes the dialog; this one
            // closes it only after validateName accepts the text, and it writes the new name into
            // the same catalogItem instance before passing it on.
            dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                if (Preferences.validateName(getActivity(), nameEdit, R.string.text_name)) {
                    final Bundle data = new Bundle();
                    catalogItem.name = nameEdit.getText().toString();
                    data.putParcelable("catalog", catalogItem);
                    contentListener.onPositiveClick(dialog, data);
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        final Bundle args = getArguments();
        final Context context = getActivity();

        catalogItem = args.getParcelable("catalog");
        View view;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.edit_text, null, false);

        nameEdit = (EditText) view.findViewById(R.id.editName);
        nameEdit.setText(catalogItem.name);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        if (!tag.isEmpty()) {
            alertBuilder.setTitle(tag);
        } else {
            // A row id of 0 is treated as a new item and gets the "new" title; any other id gets
            // the edit title.
            if (catalogItem.rowId == 0) {
                alertBuilder.setTitle(getString(R.string.title_new, getString(R.string.text_coin_catalog)));
            } else {
                alertBuilder.setTitle(R.string.menu_edit);
            }
        }

        alertBuilder.setView(view);

        alertBuilder.setPositiveButton(android.R.string.ok, null);
        alertBuilder.setNegativeButton(android.R.string.cancel, null);

        return alertBuilder.create();
    }
}
