/*
 * Shows mints in a dialog with a checkbox each, preselects those whose ids appear in the search
 * text, and returns the checked ones. setAlbumId and setSearchText must be called before the
 * dialog is created, because onCreateDialog loads the list once from them. Checkbox state lives in
 * each MintItem's selected flag, which the row checkbox listener writes and the OK button reads.
 * OK sends new MintItems copied from the checked ones, plus a comma-separated id string, to
 * contentListener. The optional neutral button sends an empty array to pickerListener.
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

/**
 * Custom dialog for choosing any mints.
 */
public class MintPickerDialog2 extends BaseDialogFragment {
    private List<MintItem> mints;
    private String searchText = "";
    /**
     * -1 lists all mints, 0 only mints used by some coin, and a positive id only mints used by
     * coins in that album.
     */
    private long albumId = -1;

    private static class MintAdapter extends ArrayAdapter<MintItem> {
        private final Context context;
        MintAdapter(Context context, List<MintItem> p) {
            super(context, 0, p);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MintItem item = getItem(position);

            // Check if existing view is being reused, otherwise inflate the view.
            if (convertView == null) {
                // Use checkbox layout for rows.
                convertView = LayoutInflater.from(context).inflate(R.layout.text_checkbox_2row_view, parent, false);

                // A ViewHolder keeps references to children views to avoid unneccessary calls
                // to findViewById() on each row.
                final ItemViewHolder holder = new ItemViewHolder();
                holder.textId = convertView.findViewById(R.id.textId);
                holder.textName = convertView.findViewById(R.id.textName);
                holder.textValue = convertView.findViewById(R.id.textDescription);
                holder.checkSelected = convertView.findViewById(R.id.check);
                // Set once per inflated row. It reads the item from the checkbox tag, so it always
                // updates whichever item the row currently shows.
                holder.checkSelected.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    MintItem item1 = (MintItem)holder.checkSelected.getTag();
                    item1.selected = buttonView.isChecked();
                });

                // Cache the ViewHolder object inside the row layout.
                convertView.setTag(holder);

                holder.checkSelected.setTag(item);
            } else {
                // Get the ViewHolder back to get fast access to the TextView.
                ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
                // The tag must change before the setChecked call below, because setChecked fires
                // the listener, which would otherwise write into the row's previous item.
                holder.checkSelected.setTag(item);
            }

            // Update views.
            ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
            if (holder != null) {
                holder.textId.setText(String.valueOf(item.id));
                holder.textName.setText(item.name);
                // Builds a country only to format the row's second line through toString.
                CountryItem countryItem = new CountryItem(item.countryId, item.localizedName, item.description);
                holder.textValue.setText(countryItem.toString());
                holder.checkSelected.setChecked(item.selected);
            }

            // Return the completed view to render on screen.
            return convertView;
        }
    }

    private List<MintItem> loadMints() {
        Database db = Database.getInstance(getActivity());
        String sql = db.findTable("mint").getBaseQuery();
        // For albumId 5 the query gains " WHERE A1._id IN (select distinct A2.mint from coin A2
        // where A2.album=5)"; for 0 the album condition is left out.
        if (albumId >= 0) {
            sql += " WHERE A1._id IN (select distinct A2.mint from coin A2";
            if (albumId > 0) {
                sql += " where A2.album=" + albumId + ")";
            } else {
                sql += ")";
            }
        }
        sql += " ORDER BY " + db.findTable("mint").getOrderClause();
        List<MintItem> mints1 = new ArrayList<>();
        // The ids parsed from the search text are the ones to preselect; a mint is selected when
        // its id matches any of them.
        Long[] mintIds = IdListParser.toLongArray(IdListParser.parse(searchText));
        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery(sql);
            // An empty result leaves the list empty.
            if (cursor.moveToFirst()) {
                do {
                    MintItem item = new MintItem(cursor);
                    for (long mintId : mintIds) {
                        if (mintId == item.id) {
                            item.selected = true;
                            break;
                        }
                    }
                    mints1.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } finally {
            db.endTransaction();
        }
        return mints1;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        // Inflate custom view for dialog UI and configure views.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.catalog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.text_coin_mint);
        builder.setView(view);

        // cancelable comes from BaseDialogFragment; without it there is no neutral button.
        if (cancelable) {
            // Add "All mints" button.
            builder.setNeutralButton(R.string.all_rows, (dialog, which) -> {
                if (pickerListener != null) {
                    Bundle args = new Bundle();
                    // Only an empty "mint" array is put here, with no "selected" string.
                    args.putParcelableArray("mint", new MintItem[0]);
                    pickerListener.onPositiveClick(dialog, args);
                }
                dialog.dismiss();
            });
        }

        // Add "Done" button.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (contentListener != null) {
                // The first pass counts the checked items to size the array; the second fills it
                // with new MintItems copied by copyFrom.
                int count = 0;
                StringBuilder picks = new StringBuilder();
                for (MintItem item : mints) {
                    if (item.selected) {
                        count++;
                    }
                }
                MintItem [] selected = new MintItem[count];
                count = 0;
                for (int i = 0; i < mints.size(); i++) {
                    MintItem item = mints.get(i);
                    if (item.selected) {
                        selected[count] = new MintItem();
                        selected[count].copyFrom(item);
                        picks.append(",");
                        picks.append(item.id);
                        count++;
                    }
                }
                // Trim beginning comma, if any.
                String pickString = picks.toString();
                if (!pickString.isEmpty()) {
                    // For example, ids 3 and 7 build ",3,7", which becomes "3,7". With no picks
                    // the string stays "".
                    pickString = pickString.substring(1);
                }
                Bundle args = new Bundle();
                args.putParcelableArray("mint", selected);
                args.putString("selected", pickString);
                contentListener.onPositiveClick(dialog, args);
            }
            dialog.dismiss();
        });

        // Initialize list.
        mints = loadMints();
        MintAdapter adapter = new MintAdapter(context, mints);

        ListView listView = view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false); // Independent checkboxes
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setOnItemClickListener((parent, view1, position, rowid) -> {
            // Get the ViewHolder back to get fast access to the UI elements.
            ItemViewHolder holder = (ItemViewHolder) view1.getTag();
            MintItem item = (MintItem) holder.checkSelected.getTag();
            // Toggling the checkbox fires its listener, which updates item.selected.
            holder.checkSelected.setChecked(!item.selected);
        });

        return builder.create();
    }
}
