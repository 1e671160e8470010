/*
 * Shows a checkable list of coin safeties and hands back the ones the user checked. loadSafeties
 * builds a query from the safety table's base query and order clause, optionally limited to
 * safeties used by coins, and marks preselected rows by setting their dirty flag. SafetyAdapter
 * ties each row's checkbox to that flag. On OK the dirty items are copied into an array under
 * "safety" and their row ids are joined under "selected" for contentListener; the neutral button,
 * added only when cancelable, sends an empty array to pickerListener.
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

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;
import com.lormetix.common.IdListParser;

import java.util.ArrayList;
import java.util.List;

public class SafetyPickerDialog extends BaseDialogFragment {
    /**
     * Ids to pre-check, in the form IdListParser parses; OK writes the chosen ids back in
     * comma-joined form.
     */
    private String selectedIds = "";
    /**
     * Negative lists every safety, zero lists those used by any coin, positive lists those used by
     * coins in that album.
     */
    private long albumId = -1;
    /**
     * Shared by the adapter and the OK handler; each item's dirty flag holds the selection.
     */
    private List<SafetyItem> safeties;

    private List<SafetyItem> loadSafeties() {
        Database db = Database.getInstance(getActivity());
        // The WHERE and ORDER BY parts below are appended to this base query, so the base query
        // itself must not already end with either.
        String query = db.findTable("safety").getBaseQuery();

        // Only include safeties used by coins (of the given album when the id is positive)
        if (albumId >= 0) {
            query += " WHERE A1._id IN (select distinct A2.safety from coin A2";

            if (albumId > 0) {
                // With albumId 3 the filter reads "WHERE A1._id IN (select distinct A2.safety from
                // coin A2 where A2.album=3)".
                query += " where A2.album=" + albumId + ")";
            } else {
                // For album 0 only the subquery's parenthesis is closed, so every safety used by
                // any coin qualifies.
                query += ")";
            }
        }
        // The ordering is appended last, after any WHERE filter.
        query += " ORDER BY " + db.findTable("safety").getOrderClause();

        List<SafetyItem> items = new ArrayList<>();
        // Parsed once, outside the row loop.
        Long[] selectedIdArray = IdListParser.toLongArray(IdListParser.parse(selectedIds));

        // The transaction is ended in the finally block even if the query or a row read throws.
        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery(query);
            if (cursor.moveToFirst()) {
                do {
                    // Each item is built from the cursor's current row.
                    SafetyItem item = new SafetyItem(cursor);

                    // Mark this item as selected?
                    for (Long id : selectedIdArray) {
                        // Stops at the first matching preselected id.
                        if (id.longValue() == item.rowId) {
                            item.dirty = true;
                            break;
                        }
                    }

                    items.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } finally {
            db.endTransaction();
        }

        return items;
    }

    public void setAlbumId(long id) { albumId = id; }
    public void setSelectedIds(String selected) { selectedIds = selected; }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();

        // Inflate the catalog.xml as the dialog's view
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View catalogView = inflater.inflate(R.layout.catalog, null);

        // Initialize dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.text_coin_safety);
        builder.setView(catalogView);

        // Sends an empty "safety" array and no "selected" string through pickerListener.
        if (cancelable) builder.setNeutralButton(R.string.all_rows, (dialog, which) -> {
            if (pickerListener != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelableArray("safety", new SafetyItem[]{});
                pickerListener.onPositiveClick(dialog, bundle);
            }
            dialog.dismiss();
        });
        // The handler reads the safeties field at click time; the field is assigned later in this
        // method.
        builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
            if (contentListener != null) {
                // Create a string to capture safety ids
                StringBuilder sb = new StringBuilder();
                Bundle bundle = new Bundle();

                int count = 0;
                // Counted first so that the result array fits the checked items exactly.
                for (SafetyItem safety : safeties) if (safety.dirty) count++;

                SafetyItem[] safetyArray = new SafetyItem[count];

                // Build arrays of the selected items
                int safetyIndex = 0;

                for (int index=0; index < safeties.size(); index++) {
                    SafetyItem safety = safeties.get(index);

                    if (safety.dirty) {
                        safetyArray[safetyIndex] = new SafetyItem();
                        safetyArray[safetyIndex].copyFrom(safety);

                        // Ids get a leading comma that is stripped below: row ids 1 and 6 build
                        // ",1,6", which becomes "1,6".
                        sb.append(',');
                        sb.append(safety.rowId);

                        safetyIndex++;
                    }
                }

                String selection = sb.toString();
                // With nothing checked the string stays empty and the array has length zero.
                if (!selection.isEmpty()) selection = selection.substring(1);

                bundle.putParcelableArray("safety", safetyArray);
                bundle.putString("selected", selection);

                contentListener.onPositiveClick(dialog, bundle);
            }

            // The dialog is dismissed even when no contentListener is set.
            dialog.dismiss();
        });

        // Load safeties
        safeties = loadSafeties();

        // Build the adapter
        SafetyAdapter adapter = new SafetyAdapter(context, safeties);

        // Populate the list with the data from the database and mark the selected items
        ListView list = catalogView.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setItemsCanFocus(false);
        // Selection lives only in the checkbox and the dirty flag, not in the list's own choice
        // tracking.
        list.setChoiceMode(ListView.CHOICE_MODE_NONE);

        // Respond to touching the list view
        list.setOnItemClickListener((parent, v, position, id) -> {
            ItemViewHolder holder = (ItemViewHolder)v.getTag();

            SafetyItem item = (SafetyItem) holder.checkSelected.getTag();
            // Flipping the checkbox fires its change listener, which writes item.dirty.
            holder.checkSelected.setChecked(!item.dirty);
        });

        return builder.create();
    }

    private static class SafetyAdapter extends ArrayAdapter<SafetyItem> {
        private final Context context;

        SafetyAdapter(Context context, List<SafetyItem> items) {
            // A resource id of 0 is passed because getView inflates each row itself.
            super(context, 0, items);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SafetyItem item = getItem(position);

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.safeties_row_view, parent, false);

                // Cache the views that we want to update when the list scrolls
                ItemViewHolder holder = new ItemViewHolder();
                holder.textId = convertView.findViewById(R.id.safetyId);
                holder.textName = convertView.findViewById(R.id.safetyName);
                holder.textDetail = convertView.findViewById(R.id.safetyNameLong);
                holder.checkSelected = convertView.findViewById(R.id.check);
                // The listener reads the item from the checkbox tag when it fires, so a recycled
                // row updates the item it now shows.
                holder.checkSelected.setOnCheckedChangeListener((compoundButton, b) -> {
                    SafetyItem item1 = (SafetyItem) holder.checkSelected.getTag();
                    item1.dirty = compoundButton.isChecked();
                });

                // Associate the view holder with the wrapper
                convertView.setTag(holder);
                // Tagging before setChecked below makes the listener write to this item and not to
                // a previous one.
                holder.checkSelected.setTag(item);
            } else {
                // Get the ViewHolder back to get fast access to ListView item views
                ItemViewHolder holder = (ItemViewHolder)convertView.getTag();
                // A recycled row is given its new item before setChecked can fire the listener.
                holder.checkSelected.setTag(item);
            }

            // Bind the data efficiently with the holder
            ItemViewHolder holder = (ItemViewHolder)convertView.getTag();

            if (holder != null) {
                holder.textId.setText(String.valueOf(item.rowId));
                holder.textName.setText(item.name);
                // The second text line shows the item's long name beneath its short name.
                holder.textDetail.setText(item.longName);
                holder.checkSelected.setChecked(item.dirty);
            }

            return convertView;
        }
    }
}
