/*
 * Shows every safety row in a list inside the catalog layout. loadSafeties queries the database on
 * the calling thread during onCreateDialog. Which positive button appears depends on cancelable
 * and dialogRef, both set by the caller before show. Tapping a row reports it through
 * primaryListener and closes the dialog; the positive buttons report through pickerListener or
 * dialogRef.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-select picker of safeties, the one-choice twin of SafetyPickerDialog. A tapped row goes
 * to primaryListener as a SafetyItem under "safety". When cancelable, "All rows" sends an empty
 * SafetyItem to pickerListener; otherwise "Clear filter" calls dialogRef when it is set.
 */
public class SafetyPicker extends BaseDialogFragment {

    /**
     * Combines the table's base query with its order clause and turns each cursor row into a
     * SafetyItem, keeping the database order. An empty table gives an empty list because
     * moveToFirst returns false.
     */
    private static List<SafetyItem> loadSafeties(Database db) {
        String query = db.findTable("safety").getBaseQuery()
                + " ORDER BY " + db.findTable("safety").getOrderClause();
        List<SafetyItem> items = new ArrayList<>();
        // The finally block ends the transaction even when the query or a SafetyItem constructor
        // throws.
        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery(query);
            if (cursor.moveToFirst()) {
                do {
                    items.add(new SafetyItem(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } finally {
            db.endTransaction();
        }
        return items;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        View layout = LayoutInflater.from(context).inflate(R.layout.catalog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.text_coin_safety);
        builder.setView(layout);
        builder.setNegativeButton(android.R.string.cancel, null);

        // cancelable is true unless setCancelable(false) was called. Callers that turned it off
        // get "Clear filter" when dialogRef is set, and only Cancel otherwise.
        if (cancelable) {
            builder.setPositiveButton(R.string.all_rows, (dialog, id) -> {
                if (pickerListener != null) {
                    Bundle args = new Bundle();
                    // A SafetyItem from the no-argument constructor stands for "all rows".
                    args.putParcelable("safety", new SafetyItem());
                    pickerListener.onPositiveClick(dialog, args);
                }
                dialog.dismiss();
            });
        } else if (dialogRef != null) {
            builder.setPositiveButton(R.string.clear_filter, (dialog, id) -> {
                dialogRef.onComplete();
                dialog.dismiss();
            });
        }

        // The list is loaded once, when the dialog is created.
        SafetyAdapter adapter = new SafetyAdapter(context, loadSafeties(Database.getInstance(context)));
        ListView listView = layout.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        // No checked state is kept; a tap reports at once.
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // If the fragment has no dialog, the tap is ignored and nothing is reported.
            Dialog dialog = getDialog();
            if (dialog == null) return;
            if (primaryListener != null) {
                Bundle args = new Bundle();
                args.putParcelable("safety", (SafetyItem) parent.getItemAtPosition(position));
                primaryListener.onPositiveClick(dialog, args);
            }
            dialog.dismiss();
        });

        return builder.create();
    }

    /** Rows show the id, the short name and the long name (text_2row_view). */
    private static class SafetyAdapter extends ArrayAdapter<SafetyItem> {
        SafetyAdapter(Context context, List<SafetyItem> items) {
            // Resource 0 is passed because getView below inflates text_2row_view itself.
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; only a fresh row is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.text_2row_view, parent, false);
            }
            // The id is turned into text first, since TextView.setText(int) would treat a number
            // as a string resource id.
            SafetyItem item = getItem(position);
            ((TextView) convertView.findViewById(R.id.textId)).setText(String.valueOf(item.rowId));
            ((TextView) convertView.findViewById(R.id.textName)).setText(item.name);
            ((TextView) convertView.findViewById(R.id.textDescription)).setText(item.longName);
            return convertView;
        }
    }
}
