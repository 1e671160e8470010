/*
 * Shows series as a checklist and returns the ticked ones. The rows come from the series table's
 * base query, optionally limited to series used by coins, and ids from setSelectedIds are
 * pre-ticked through each item's dirty flag, which the checkboxes then keep in sync. OK sends
 * copies of the ticked items plus their ids joined by commas to contentListener, and the neutral
 * button, shown only for a cancelable dialog, sends an empty array to pickerListener. setAlbumId
 * and setSelectedIds take effect only if called before onCreateDialog, where the rows are loaded.
 */
package com.lormetix.coincollectionmanager;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;
import com.lormetix.common.IdListParser;

import java.util.ArrayList;
import java.util.List;

public class SeriesPickerDialog extends BaseDialogFragment {
    private List<SeriesItem> seriesItems;
    private String selectedIds = "";
    /**
     * -1 lists every series, 0 only series used by any coin, and a positive value only series used
     * by coins in that album.
     */
    private long albumId = -1;

    private List<SeriesItem> loadSeries() {
        final Database db = Database.getInstance(getActivity());

        String sql = db.findTable("series").getBaseQuery();
        // For albumId 5 the query gains " WHERE A1._id IN (select distinct A2.series from coin A2
        // where A2.album=5)" before the ORDER BY.
        if (this.albumId >= 0) {
            sql += " WHERE A1._id IN (select distinct A2.series from coin A2";
            if (this.albumId > 0) {
                sql += " where A2.album=" + this.albumId+")";
            }  else {
                sql += ")";
            }
        }
        sql += " ORDER BY " + db.findTable("series").getOrderClause();
        List<SeriesItem> rows = new ArrayList<>();

        Long[] ids =IdListParser.toLongArray(IdListParser.parse(this.selectedIds));

        // endTransaction in finally closes the transaction even when the query throws.
        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery(sql);

            if (cursor.moveToFirst()) {
                do {
                    SeriesItem item = new SeriesItem(cursor);

                    for (Long id : ids) {
                        // The boxed id is unboxed for this comparison, so equal values match.
                        if (id == item.rowId) {
                            item.dirty = true;
                            break;
                        }
                    }
                    rows.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } finally {
            db.endTransaction();
        }
        return rows;
    }

    public void setAlbumId(long value) {
        this.albumId = value;
    }

    public void setSelectedIds(String value) {
        this.selectedIds = value;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams") View viewMain = inflater.inflate(R.layout.catalog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.text_coin_series);
        builder.setView(viewMain);

        if (cancelable) {
            builder.setNeutralButton(R.string.all_rows, (dialog, which) -> {
                if (pickerListener != null) {
                    Bundle args = new Bundle();
                    args.putParcelableArray("series", new SeriesItem[0]);
                    pickerListener.onPositiveClick(dialog, args);
                }
                dialog.dismiss();
            });
        }
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (contentListener != null) {
                StringBuilder sb = new StringBuilder();
                Bundle args = new Bundle();

                // Counts the ticked items first so the array has the exact size, then copies each
                // one; the id list is built with a leading comma that is stripped, so rows 3 and 7
                // give "3,7" and no ticks give an empty string.
                int count = 0;
                for (SeriesItem item : seriesItems) {
                    if (item.dirty) {
                        count++;
                    }
                }

                SeriesItem[] selectedItems = new SeriesItem[count];
                count = 0;

                for (int i = 0; i < seriesItems.size(); i++) {
                    SeriesItem item = seriesItems.get(i);
                    if (item.dirty) {
                        selectedItems[count] = new SeriesItem();
                        selectedItems[count].copyFrom(item);
                        sb.append(",").append(item.rowId);
                        count++;
                    }
                }
                String list = sb.toString();
                if (!list.isEmpty()) {
                    list = list.substring(1);
                }
                args.putParcelableArray("series", selectedItems);
                args.putString("selected", list);

                contentListener.onPositiveClick(dialog, args);
            }
            // The dialog closes on OK whether or not a listener is set.
            dialog.dismiss();
        });

        // Rows are reloaded each time the dialog is created, with pre-ticks taken from
        // selectedIds.
        seriesItems = loadSeries();

        SeriesAdapter adapter = new SeriesAdapter(context, seriesItems);

        ListView listView = viewMain.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // A row click flips the checkbox, and the checkbox's change listener updates the item's
        // dirty flag.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            ItemViewHolder viewHolder = (ItemViewHolder) view.getTag();
            SeriesItem item = (SeriesItem) viewHolder.checkSelected.getTag();
            viewHolder.checkSelected.setChecked(!item.dirty);
        });
        return builder.create();
    }

    private static class SeriesAdapter extends ArrayAdapter<SeriesItem> {
        private final Context context;

        SeriesAdapter(Context context, List<SeriesItem> items) {
            super(context, 0, items);
            this.context = context;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Get the data item for this position
            SeriesItem item = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                final ItemViewHolder newHolder = new ItemViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.text_checkbox_2row_view, parent, false);
                newHolder.textId = convertView.findViewById(R.id.textId);
                newHolder.textName = convertView.findViewById(R.id.textName);
                newHolder.textValue = convertView.findViewById(R.id.textDescription);
                newHolder.checkSelected = convertView.findViewById(R.id.check);
                // The listener reads the checkbox tag when it fires, so a recycled row updates
                // whichever item it currently shows.
                newHolder.checkSelected.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    SeriesItem item1 = (SeriesItem) newHolder.checkSelected.getTag();
                    item1.dirty = buttonView.isChecked();
                });
                convertView.setTag(newHolder);
                // Both branches tag the checkbox with the current item before setChecked below, so
                // any change that setChecked triggers writes to the right item.
                newHolder.checkSelected.setTag(item);
            } else {
                ((ItemViewHolder) convertView.getTag()).checkSelected.setTag(item);
            }

            ItemViewHolder viewHolder = (ItemViewHolder) convertView.getTag(); // view lookup cache stored in tag
            if (viewHolder != null) {
                viewHolder.textId.setText(String.valueOf(item.rowId));
                viewHolder.textName.setText(item.name);
                CountryItem country = new CountryItem(item.countryId, item.localName, item.localDescription);
                viewHolder.textValue.setText(country.toString());
                // Reflects the item's own dirty flag; the change listener then writes the same
                // value back.
                viewHolder.checkSelected.setChecked(item.dirty);
            }

            // Return the completed view to render on screen
            return convertView;
        }

    }

}
