/*
 * Shows metals from the database as a checklist in a dialog and returns the checked ones. Call
 * setAlbumId and setSelectedIds before onCreateDialog, because loadMetals reads both while the
 * dialog is built. loadMetals pre-checks any metal whose id appears in selectedIds. The check
 * state lives in each MetalItem's selected flag, set by the checkbox listener and toggled by row
 * clicks. OK passes copies of the checked items and a comma-joined id string to contentListener;
 * the neutral "all rows" button, added only when the dialog is cancelable, passes an empty array
 * to pickerListener.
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

public class MetalChooseDialog extends BaseDialogFragment {

    /**
     * Filled in onCreateDialog; each item's selected flag is the checklist state that OK reads.
     */
    private List<MetalItem> metals;
    /**
     * Id list text handed to IdListParser.parse; items with these ids start checked.
     */
    private String selectedIds = "";
    /**
     * -1 lists every metal; 0 lists only metals used by any coin; a positive value lists only
     * metals used by coins in that album.
     */
    private long albumId = -1;

    public MetalChooseDialog() {
    } // Empty constructor required for DialogFragment

    private static class MetalAdapter extends ArrayAdapter<MetalItem> {
        private final Context context;

        MetalAdapter(Context context, List<MetalItem> modelsArrayList) {
            super(context, 0, modelsArrayList);

            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final MetalItem model = getItem(position);
            View view;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.metals_row_view, parent, false);
                ItemViewHolder holder = new ItemViewHolder();
                holder.textId = view.findViewById(R.id.metalId);
                holder.textName = view.findViewById(R.id.metalName);
                holder.textDetail = view.findViewById(R.id.metalShortName);
                holder.checkSelected = view.findViewById(R.id.check);
                // Reads the item from the checkbox tag when the event fires, so a recycled row
                // updates the item it currently shows.
                holder.checkSelected.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    MetalItem mItem = (MetalItem) holder.checkSelected.getTag();
                    mItem.selected = buttonView.isChecked();
                    });

                view.setTag(holder);
                // The tag is set before setChecked on the bind below, so the listener that call
                // triggers writes to this row's item and not the previous one.
                holder.checkSelected.setTag(model);
            } else {
                view = convertView;
                ((ItemViewHolder) view.getTag()).checkSelected.setTag(model);
            }

            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            if (holder != null) {
                holder.textId.setText(String.valueOf(model.id));
                holder.textName.setText(model.name);
                holder.textDetail.setText(model.shortName);
                holder.checkSelected.setChecked(model.selected);
            }

            return view;
        }
    }

    private List<MetalItem> loadMetals() {
        // Load list of row
        final Database database = Database.getInstance(getActivity());
        String sql = database.findTable("metal").getBaseQuery();
        if (albumId >= 0) {
            // For albumId 7 this appends " WHERE A1._id IN (select distinct A2.metal from coin A2
            // where A2.album=7)"; for 0 the inner query only gets its closing parenthesis.
            sql += " WHERE A1._id IN (select distinct A2.metal from coin A2";
            if (albumId > 0)
                sql += " where A2.album=" + albumId + ")";
            else sql +=")";
        }
        sql += " ORDER BY " + database.findTable("metal").getOrderClause();
        List<MetalItem> result = new ArrayList<>();

        // Parsed once, before the query, then scanned linearly for each metal row.
        Long[] ids = IdListParser.toLongArray(IdListParser.parse(selectedIds));

        // The read runs inside a transaction, and endTransaction in finally closes it even if the
        // query or row mapping throws.
        database.beginTransaction();

        try {
            final Cursor cursor = database.rawQuery(sql);
            if (cursor.moveToFirst()) {
                do {
                    MetalItem row = new MetalItem(cursor);
                    for (Long id: ids)
                        if (id.longValue() == row.id) {
                            row.selected = true;
                            break;
                        }
                    result.add(row);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } finally {
            database.endTransaction();
        }

        return result;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public void setSelectedIds(String ids) {
        selectedIds = ids;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();

        final LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.catalog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.text_coin_metal);
        builder.setView(view);

        // All rows button
        if (cancelable)
            builder.setNeutralButton(R.string.all_rows, (dialog, which) -> {
                // An empty array sent under "metal" is the signal for all metals; no "selected"
                // string is added.
                if (pickerListener != null) {
                    Bundle args = new Bundle();
                    MetalItem[] allItems = new MetalItem[0];
                    args.putParcelableArray("metal", allItems);
                    pickerListener.onPositiveClick(dialog, args);
                }
                dialog.dismiss();
            });

        // OK button
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (contentListener != null) {
                StringBuilder string = new StringBuilder();
                Bundle args = new Bundle();
                int selectedCount = 0;
                // Counts first so the array can be sized exactly before it is filled.
                for (MetalItem item: metals)
                    if (item.selected)
                        ++selectedCount;
                MetalItem[] mItems = new MetalItem[selectedCount];
                int index = 0;
                for (int i = 0; i < metals.size(); i++) {
                    MetalItem mItem = metals.get(i);
                    if (mItem.selected) {
                        mItems[index] = new MetalItem();
                        // Copies are passed so the receiver does not share the list's items.
                        mItems[index].copyFrom(mItem);
                        string.append(",").append(mItem.id);
                        ++index;
                    }
                }
                String result = string.toString();
                // Drops the leading comma: ids 2 and 5 build ",2,5", which becomes "2,5"; with
                // nothing checked the result stays "".
                if (!result.isEmpty())
                    result = result.substring(1);
                args.putParcelableArray("metal", mItems);
                args.putString("selected", result);
                contentListener.onPositiveClick(dialog, args);
            }
            dialog.dismiss();
        });

        // Loaded while the dialog is built; this needs albumId and selectedIds to be set already.
        metals = loadMetals();
        MetalAdapter adapter = new MetalAdapter(context, metals);
        ListView listView = view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // A click anywhere on the row flips its checkbox, and the checkbox listener then updates
        // the item's selected flag.
        listView.setOnItemClickListener((adapterView, line, i, l) -> {
            ItemViewHolder holder = (ItemViewHolder) line.getTag();
            MetalItem mItem = (MetalItem) holder.checkSelected.getTag();
            holder.checkSelected.setChecked(!mItem.selected);
        });

        return builder.create();
    }

}
