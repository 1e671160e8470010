/*
 * Offers a single-choice list of export options taken from the "string_array" argument, and
 * reports the chosen position to the content listener. If that argument is missing, the dialog has
 * no list and no OK button, only Cancel.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.AndroidUtils;
import com.lormetix.common.BaseDialogFragment;

public class ExcelExportDialog extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        // Arguments must have been set before the dialog is created. This line reads them without
        // a null check.
        String[] sourceList = getArguments().getStringArray("string_array");

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.export_to_excel);
        builder.setIcon(AndroidUtils.getThemeResourceId(context, R.attr.excel_resource_src));
        final ListView listView;
        if (sourceList != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.catalog, null);
            builder.setView(view);

            final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.checked_text, sourceList);
            listView = view.findViewById(android.R.id.list);
            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // The first option starts checked, so OK reports position 0 unless the user picks
            // another.
            listView.setItemChecked(0, true);
            listView.setDivider(null);

            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // send event to delegate
                if (contentListener != null) {
                    Bundle bundle = new Bundle();
                    // The position is the index into sourceList.
                    bundle.putInt("value", listView.getCheckedItemPosition());
                    contentListener.onPositiveClick(dialog, bundle);
                }

                dialog.dismiss();
            });
        }

        // The dialog is cancelled first, then the secondary listener gets a null bundle, then the
        // dialog is dismissed.
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            dialog.cancel();

            // second event to delegate
            if (secondaryListener != null) {
                secondaryListener.onNegativeClick(dialog, null);
            }

            dialog.dismiss();
        });

        return builder.create();
    }
}
