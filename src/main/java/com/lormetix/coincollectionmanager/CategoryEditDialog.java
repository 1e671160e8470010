/*
 * Shows an OK/Cancel dialog for naming a new category or renaming an existing one, where the
 * category item arrives through the fragment arguments. newInstance parcels the item into the
 * arguments, and onCreateDialog reads it back, fills the name field and picks a title. onStart
 * then takes over the OK button so the dialog stays open until the name passes validation. On a
 * valid name the item's name is overwritten and the item is handed to contentListener under
 * "category" before the dialog closes.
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

public class CategoryEditDialog extends BaseDialogFragment {
    private EditText nameEdit;
    private CategoryItem category;

    public static CategoryEditDialog newInstance(CategoryItem item) {
        CategoryEditDialog dialog = new CategoryEditDialog();

        // Supply arguments as an argument.
        Bundle args = new Bundle();
        // The key "category" must match the one read in onCreateDialog; keeping the item in the
        // arguments lets the framework restore it when the fragment is recreated.
        args.putParcelable("category", item);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
        if (contentListener != null) {
            final AlertDialog dialog = (AlertDialog)getDialog();
            if (dialog == null) {
                return;
            }

            // The OK button was built with a null listener, which would dismiss on any click;
            // replacing its click handler means an invalid name leaves the dialog open. Without a
            // contentListener this step is skipped and OK keeps the default dismiss.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            if (Preferences.validateName(getActivity(), nameEdit, R.string.text_name)) {
                                Bundle  bundle = new Bundle();
                                // The item from the arguments is changed in place and
                                // re-parcelled, so the listener gets the edited name together with
                                // the item's other fields, such as rowId.
                                category.name = nameEdit.getText().toString();
                                bundle.putParcelable("category", category);
                                contentListener.onPositiveClick(dialog, bundle);
                                dialog.dismiss();
                            }
                        }
                    });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();
        final Context context = getActivity();

        category = args.getParcelable("category");

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.edit_text, null, false);
        nameEdit = view.findViewById(R.id.editName);
        nameEdit.setText(category.name);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A non-empty tag takes precedence as the title; otherwise rowId 0 marks a new category
        // and gets the "new" title, and any other id gets the edit title.
        if (!tag.isEmpty()) {
            builder.setTitle(tag);
        } else {
            if (category.rowId == 0) {
                builder.setTitle(getString(R.string.title_new,
                        getString(R.string.text_coin_category)));
            } else {
                builder.setTitle(R.string.menu_edit);
            }
        }
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
