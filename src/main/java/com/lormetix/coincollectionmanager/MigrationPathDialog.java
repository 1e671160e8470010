/*
 * Asks for a folder path and a delete-after-migration choice, then hands both back in a Bundle
 * under the two static keys. The path field starts from the default photos path in Preferences.
 * The user can type a path or pick one with a FileOpenDialog, whose selection overwrites the
 * field. onStart takes over the OK button so the result goes to contentListener, when one is set,
 * before the dialog closes.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;
import com.lormetix.fileopenlib.FileOpenDialog;
import com.lormetix.fileopenlib.OpenFileConfig;

public class MigrationPathDialog extends BaseDialogFragment {

    /**
     * Bundle keys shared with the code that reads the result: the checkbox state is stored under
     * this key and the path text under migrationPathKey.
     */
    static String deleteAfterMigrationKey = "delete_after_migration";

    static String migrationPathKey = "migration_path";

    private TextView pathEdit;
    private CheckBox deleteCheckBox;

    @Override
    public void onStart() {
        super.onStart();

        final AlertDialog alert = (AlertDialog) getDialog();
        if (alert != null){
            // OK always closes the dialog, even without a listener. The path is not checked, so an
            // empty field is passed on as an empty string.
            alert.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                if (contentListener != null) {
                    Bundle data = new Bundle();
                    data.putBoolean(deleteAfterMigrationKey, deleteCheckBox.isChecked());
                    data.putString(migrationPathKey, pathEdit.getText().toString());

                    contentListener.onPositiveClick(alert, data);
                }
                alert.dismiss();
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        Preferences settings = Preferences.getInstance();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.edit_path, null);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        alertBuilder.setTitle(R.string.menu_edit_path);

        deleteCheckBox = layout.findViewById(R.id.checkDeleteFile);
        pathEdit = layout.findViewById(R.id.editPath);
        pathEdit.setText(settings.defaultPhotosPath);
        Button pathButton = layout.findViewById(R.id.btnPath);
        // The picker is configured from the field's current text, so a path typed by hand is used
        // as its starting point.
        pathButton.setOnClickListener(view -> {
            if (getActivity() == null) {
                return;
            }

            OpenFileConfig.Builder openBuilder = OpenFileConfig.newBuilder();
            openBuilder.setPathAndTitle(pathEdit.getText().toString());
            openBuilder.setShowThumbnails(true);
            openBuilder.setShowHidden(false);
            // Allows a single selection and hides hidden entries; the listener writes the chosen
            // file string back into the field.
            openBuilder.setMultiSelect(false);
            OpenFileConfig config = openBuilder.build();

            FileOpenDialog dialog = new FileOpenDialog();
            dialog.setConfig(config);
            dialog.enableDetailedView();
            dialog.setListener(file -> pathEdit.setText(file));

            // A themeMode of 1 selects the light row selector; any other value gets the dark one.
            if (settings.themeMode == 1) {
                dialog.setRowBackgroundResource(R.drawable.list_common_selector_light);
            } else {
                dialog.setRowBackgroundResource(R.drawable.list_common_selector_dark);
            }

            dialog.show(getActivity().getSupportFragmentManager(), "tag");
        });

        alertBuilder.setView(layout);

        alertBuilder.setPositiveButton(android.R.string.ok, null);
        alertBuilder.setNegativeButton(android.R.string.cancel, null);

        AlertDialog alertDialog = alertBuilder.create();
        // Resize mode lets the window shrink when the soft keyboard opens, so the path field and
        // buttons stay visible.
        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        return alertDialog;
    }
}
