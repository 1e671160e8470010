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
 * Dialog for adding or renaming a storage place. The edited item goes back to contentListener in a
 * Bundle under the "place" key.
 */
public class EditPlaceDialog extends BaseDialogFragment {
    private EditText nameEdit;
    private PlaceItem place;

    public static EditPlaceDialog newInstance(PlaceItem item) {
        EditPlaceDialog dialog = new EditPlaceDialog();
        Bundle args = new Bundle();
        args.putParcelable("place", item);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // OK gets its own listener after show, so an invalid name leaves the dialog open.
        if (contentListener != null) {
            final AlertDialog dialog = (AlertDialog) getDialog();
            if (dialog == null) {
                return;
            }

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                if (Preferences.validateName(getActivity(), nameEdit, R.string.text_name)) {
                    Bundle bundle = new Bundle();
                    place.name = nameEdit.getText().toString();
                    bundle.putParcelable("place", place);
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

        place = args.getParcelable("place");

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.edit_text, null, false);
        nameEdit = view.findViewById(R.id.editName);
        nameEdit.setText(place.name);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A non-empty tag is used as the title. Otherwise id 0 marks a new place.
        if (!tag.isEmpty()) {
            builder.setTitle(tag);
        } else if (place.id == 0) {
            builder.setTitle(getString(R.string.title_new, getString(R.string.text_coin_place)));
        } else {
            builder.setTitle(R.string.menu_edit);
        }
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
