/*
 * Lets the user tick any number of countries from the catalog database and returns them to the
 * caller. loadCountries builds the query and sets the dirty flag on each country whose id is in
 * the filter. onCreateDialog shows the countries in a ListView through CountryAdapter, whose
 * checkbox listener keeps each item's dirty flag in step with its box. OK passes copies of every
 * dirty item, plus their ids as a string, to contentListener; the optional all-rows button passes
 * an empty array to pickerListener. setAlbumId and setFilter only take effect if called before the
 * dialog is created, since loadCountries reads them there.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;
import com.lormetix.common.IdListParser;

import java.util.ArrayList;
import java.util.List;

public class CountryPickerDialog extends BaseDialogFragment {
    private List<CountryItem> countries;
    /**
     * Ids parsed by IdListParser to preselect countries; the "selected" string that OK returns
     * uses comma-separated ids such as "3,7".
     */
    private String filter = "";
    /**
     * -1 lists all countries, 0 only countries used by any coin, and a positive value only
     * countries used by coins in that album.
     */
    private long albumId = -1;

    public void setAlbumId(long id) {
        albumId = id;
    }

    public void setFilter(String catalogFilter) {
        filter = catalogFilter;
    }

    private List<CountryItem> loadCountries() {
        Database catalogDb = Database.getInstance(getActivity());
        String query = catalogDb.findTable("country").getBaseQuery();

        // Restrict list of countries to those existing in an album
        if (albumId >= 0) {
            // Example: albumId 5 appends " WHERE A1._id IN (select distinct A2.country from coin
            // A2 where A2.album=5)"; albumId 0 closes the subquery with no album condition.
            query += " WHERE A1._id IN (select distinct A2.country from coin A2";
            if (albumId > 0) {
                query += " where A2.album=" + albumId + ")";
            } else {
                query += ")";
            }
        }
        query += " ORDER BY " + catalogDb.findTable("country").getOrderClause();

        List<CountryItem> countries = new ArrayList<>();
        // Parsed once before the loop; each row is then compared against every filter id, stopping
        // at the first match.
        Long[] filterIds = IdListParser.toLongArray(IdListParser.parse(filter));

        catalogDb.beginTransaction();
        try {
            Cursor items = catalogDb.rawQuery(query);

            // moveToFirst returns false on an empty result, which leaves the list empty instead of
            // entering the do-while.
            if (items.moveToFirst()) {
                do {
                    CountryItem item = new CountryItem(items);
                    for (long id : filterIds) {
                        if (id == item.id) {
                            item.dirty = true;
                            break;
                        }
                    }
                    countries.add(item);
                } while (items.moveToNext());
            }
            items.close();
        } finally {
            // endTransaction sits in finally so the transaction is ended even if the query or
            // building an item throws.
            catalogDb.endTransaction();
        }

        return countries;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        final Context context = getActivity();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.catalog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.text_coin_country);
        builder.setView(view);
        // The all-rows button exists only when cancelable is set; it reports an empty CountryItem
        // array through pickerListener, not contentListener, and ignores the ticked boxes.
        if (cancelable) {
            builder.setNeutralButton(R.string.all_rows, (dialog, which) -> {
                if (pickerListener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArray("country", new CountryItem[0]);
                    pickerListener.onPositiveClick(dialog, bundle);
                }
                dialog.dismiss();
            });
        }
        // This listener is set on the builder, so OK closes the dialog on every press, even with
        // nothing selected.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (contentListener != null) {
                StringBuilder ids = new StringBuilder();
                Bundle bundle = new Bundle();

                // Two passes: the first counts dirty items to size the array exactly, and the
                // second fills it with new CountryItem objects populated through copyFrom.
                int nselected = 0;
                for (CountryItem item : countries) {
                    if (item.dirty) {
                        nselected++;
                    }
                }
                CountryItem selected[] = new CountryItem[nselected];

                nselected = 0;
                for (int i = 0; i < countries.size(); i++){
                    CountryItem item = countries.get(i);
                    if (item.dirty) {
                        selected[nselected] = new CountryItem();
                        selected[nselected].copyFrom(item);
                        ids.append(",");
                        ids.append(item.id);
                        nselected++;
                    }
                }

                // Each id was prefixed with a comma, so the first one is dropped: ids 3 and 7 give
                // ",3,7", then "3,7". With nothing selected the string stays empty.
                String filter = ids.toString();
                if (!filter.isEmpty()) {
                    filter = filter.substring(1);
                }

                bundle.putParcelableArray("country", selected);
                bundle.putString("selected", filter);
                contentListener.onPositiveClick(dialog, bundle);
            }
            dialog.dismiss();
        });

        // The OK lambda reads the countries field when clicked, so loading it here, after the
        // buttons are set up, is still in time.
        countries = loadCountries();

        CountryAdapter adapter = new CountryAdapter(context, countries);
        ListView list = view.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setItemsCanFocus(false);
        // CHOICE_MODE_NONE leaves selection to the checkboxes; a row click only flips its
        // checkbox, and the checkbox listener then updates dirty.
        list.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        list.setOnItemClickListener((parent, itemView, position, id) -> {
            ItemViewHolder viewHolder = (ItemViewHolder)itemView.getTag();
            CountryItem item = (CountryItem)viewHolder.checkSelected.getTag();
            viewHolder.checkSelected.setChecked(!item.dirty);
        });

        return builder.create();
    }

    /**
     * Binds each CountryItem to a layout with id, name, description and a checkbox, using the
     * checkbox tag to hold the item the recycled row currently shows.
     */
    private static class CountryAdapter extends ArrayAdapter<CountryItem> {
        private final Context context;

        CountryAdapter(Context context, List<CountryItem> countries) {
            super(context, 0, countries);
            this.context = context;
        }

        @NonNull
        @Override
        public View getView(int position, View row, @NonNull ViewGroup parent) {
            CountryItem country = getItem(position);

            if (row == null) {
                row = LayoutInflater.from(context).inflate(R.layout.text_checkbox_2row_view,
                        parent, false);
                ItemViewHolder viewHolder = new ItemViewHolder();
                viewHolder.textId = row.findViewById(R.id.textId);
                viewHolder.textName = row.findViewById(R.id.textName);
                viewHolder.textDetail = row.findViewById(R.id.textDescription);
                viewHolder.checkSelected = row.findViewById(R.id.check);
                // The listener is added once per inflated row and reads the item from the checkbox
                // tag instead of the captured country, because recycled rows are later bound to
                // other positions.
                viewHolder.checkSelected.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    CountryItem item = (CountryItem)viewHolder.checkSelected.getTag();
                    item.dirty = buttonView.isChecked();
                });
                row.setTag(viewHolder);
                viewHolder.checkSelected.setTag(country);
            } else {
                ((ItemViewHolder)row.getTag()).checkSelected.setTag(country);
            }

            final ItemViewHolder holder = (ItemViewHolder) row.getTag();
            if (holder != null) {
                holder.textId.setText(String.valueOf(country.id));
                holder.textName.setText(country.name);
                holder.textDetail.setText(country.description);
                // The tag was set to this row's item before setChecked, so the change listener
                // this may trigger writes to the current item, not the row's previous one.
                holder.checkSelected.setChecked(country.dirty);
            }
            return row;
        }
    }
}
