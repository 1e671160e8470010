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
 * Edits a photo link path. OK returns the text under "link_path", and the neutral button empties
 * the field.
 */
public class PhotoLinkDialog extends BaseDialogFragment {
    static String dialogTag = "photo_link_dialog";
    private EditText linkEdit;

    @Override
    public void onStart()
    {
        super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
        if (contentListener != null) {
            final AlertDialog dialog = (AlertDialog)getDialog();
            if (dialog == null) {
                return;
            }

            // The listeners are replaced after show so that clearing does not close the dialog.
            // Without a contentListener all buttons keep their default and just close.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            Bundle  bundle = new Bundle();
                            bundle.putString("link_path", linkEdit.getText().toString());
                            contentListener.onPositiveClick(dialog, bundle);
                            dialog.dismiss();
                        }
                    });
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            // Only empties the field. Nothing is sent until OK, which would then
                            // return "".
                            linkEdit.setText("");
                        }
                    });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();
        final Context context = getActivity();

        // Expects a "link_path" argument.
        String linkPath = args.getString("link_path");

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.edit_link, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.menu_edit);

        linkEdit = view.findViewById(R.id.editName);
        linkEdit.setText(linkPath);

        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        // A null listener here is replaced in onStart.
        builder.setNeutralButton(R.string.clear_filter, null);

        return builder.create();
    }
}
