/*
 * Generic add/edit dialog whose content is a caller-supplied layout plus a list of DialogField
 * objects. Callers add fields and set the "is_new" and "customView" arguments, then show it.
 * onCreateDialog binds each field to the inflated view, and onStart replaces the button handlers
 * so OK runs validateInputs before calling contentListener. Entered text is read back by field
 * name with getFieldValue, usually from inside contentListener.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields must be added before the dialog is created, because onCreateDialog binds their views then. The order
 * of addField calls sets the order of validation.
 */
public class EditDialogFragment extends BaseDialogFragment {
    /**
     * Kept in the order the fields were added.
     */
    private List<DialogField> fields = new ArrayList<>();
    private String dialogTitle = "";

    // Returns true if all input fields are valid; otherwise shows the problem of the first failing field and focuses it
    private boolean validateInputs() {
        for (DialogField df : fields) {
            if (!df.isValid()) {
                // An invalid field shows its title as the message, while a field that is valid but
                // not submittable shows its tag; in either case the later fields are not checked.
                ToastUtil.showToast(getActivity(), df.getTitle(), Toast.LENGTH_SHORT);
                df.requestFocus();
                return false;
            }
            else if (!df.isSubmittable()) {
                ToastUtil.showToast(getActivity(), df.getTag(), Toast.LENGTH_SHORT);
                df.requestFocus();
                return false;
            }
        }
        return true;
    }

    // Ensure that validation fails in the event of an error by using this
    // method to set onClick listeners, so the dialog stays open on invalid input.
    @Override
    public void onStart() {
        super.onStart();
        AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null) {
            Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // This handler never dismisses, so contentListener must close the dialog itself or it
            // stays open after a valid submit.
            positiveButton.setOnClickListener(v -> {
                if (contentListener != null && validateInputs()) {
                    Bundle args = getArguments();
                    contentListener.onPositiveClick(alertDialog, args);
                }
            });
            Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            // Replacing the listener also drops the builder's automatic close, so the dialog
            // closes here only inside the secondaryListener branch.
            negativeButton.setOnClickListener(v -> {
                if (secondaryListener != null) {
                    Bundle args = getArguments();
                    secondaryListener.onNegativeClick(alertDialog, args);
                    alertDialog.dismiss();
                }
            });
        }
    }

    public void addField(DialogField field) {
        fields.add(field);
    }

    /**
     * Returns the value of the first field whose name matches, or an empty string when none does.
     */
    public String getFieldValue(String tag) {
        for (DialogField field : fields) {
            if (field.getName().equals(tag)) {
                return field.getValue();
            }
        }
        return "";
    }

    public void setDialogTitle(String title) {
        this.dialogTitle = title;
        // Before the dialog exists the title is only stored, and onCreateDialog applies it.
        if (getDialog() != null) {
            getDialog().setTitle(dialogTitle);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Bundle args = getArguments();
        Context thisContext = getActivity();
        boolean isNew = args.getBoolean("is_new");
        LayoutInflater inflater = (LayoutInflater)thisContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int id = args.getInt("customView");
        View dialogView = inflater.inflate(id, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A title set with setDialogTitle wins; otherwise "is_new" picks between the new and edit
        // titles.
        if (!dialogTitle.isEmpty()) {
            builder.setTitle(dialogTitle);
        }
        else if (isNew) {
            builder.setTitle(R.string.menu_new);
        }
        else {
            builder.setTitle(R.string.menu_edit);
        }
        builder.setView(dialogView);

        for (DialogField field : fields) {
            field.bindView(dialogView);
            // Enabled fields with a validator get its values as autocomplete suggestions; their
            // view must be an AutoCompleteTextView or the cast fails.
            if (field.isEnabled() && field.getValidator() != null) {
                ((AutoCompleteTextView)field.getView()).setAdapter(new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_dropdown_item_1line,
                    field.getValidator().getValues()));
            }
        }

        // Null listeners here only create the buttons; onStart installs the real handlers.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();

        // Resize the dialog when the soft keyboard is shown
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return dialog;
    }
}
