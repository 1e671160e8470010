/*
 * Lets the user tick any number of regions from the catalog database and returns them to the
 * caller. loadRegions builds the query and sets the selected flag on each region whose id is in
 * the filter. onCreateDialog shows the regions in a ListView through RegionAdapter, whose checkbox
 * listener keeps each item's selected flag in step with its box. OK passes copies of the selected
 * items and a comma-separated id string to contentListener; the optional all-rows button passes an
 * empty array to pickerListener. setAlbumId and setFilter only take effect if called before the
 * dialog is created.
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

public class RegionPickerDialog extends BaseDialogFragment {
    private List<RegionItem> regions;
    /**
     * Ids parsed by IdListParser to preselect regions; the "selected" string that OK returns uses
     * comma-separated ids such as "2,9".
     */
    private String filter = "";
    /**
     * -1 lists all regions, 0 only regions used by any coin, and a positive value only regions
     * used by coins in that album.
     */
    private long albumId = -1;

    public void setAlbumId(long id) {
        albumId = id;
    }

    public void setFilter(String catalogFilter) {
        filter = catalogFilter;
    }

    private List<RegionItem> loadRegions() {
        Database catalogDb = Database.getInstance(getActivity());
        String query = catalogDb.findTable("region").getBaseQuery();

        // Restrict list of regions to those existing in an album
        if (albumId >= 0) {
            // Example: albumId 4 appends " WHERE A1._id IN (select distinct A2.region from coin A2
            // where A2.album=4)"; albumId 0 closes the subquery with no album condition.
            query += " WHERE A1._id IN (select distinct A2.region from coin A2";
            if (albumId > 0) {
                query += " where A2.album=" + albumId + ")";
            } else {
                query += ")";
            }
        }
        query += " ORDER BY " + catalogDb.findTable("region").getOrderClause();

        List<RegionItem> regions = new ArrayList<>();
        // Parsed once before the loop; each row is then compared against every filter id, stopping
        // at the first match.
        Long[] filterIds = IdListParser.toLongArray(IdListParser.parse(filter));

        catalogDb.beginTransaction();
        try {
            Cursor items = catalogDb.rawQuery(query);

            // On an empty result moveToFirst returns false and an empty list is returned.
            if (items.moveToFirst()) {
                do {
                    RegionItem item = new RegionItem(items);
                    for (long id : filterIds) {
                        if (id == item.id) {
                            item.selected = true;
                            break;
                        }
                    }
                    regions.add(item);
                } while (items.moveToNext());
            }
            items.close();
        } finally {
            // In finally so the transaction is ended even if the query or building an item throws.
            catalogDb.endTransaction();
        }

        return regions;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.catalog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.text_coin_region);
        builder.setView(view);
        // Shown only when cancelable is set; it reports an empty RegionItem array through
        // pickerListener and ignores the ticked boxes.
        if (cancelable) {
            builder.setNeutralButton(R.string.all_rows, (dialog, which) -> {
                if (pickerListener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArray("region", new RegionItem[0]);
                    pickerListener.onPositiveClick(dialog, bundle);
                }
                dialog.dismiss();
            });
        }
        // Set on the builder, so the dialog closes after OK whether or not a contentListener
        // exists or anything is selected.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (contentListener != null) {
                StringBuilder ids = new StringBuilder();
                Bundle bundle = new Bundle();

                // The first pass only counts selected items to size the array; the second fills it
                // with new RegionItem objects populated through copyFrom.
                int nselected = 0;
                for (RegionItem item : regions) {
                    if (item.selected) {
                        nselected++;
                    }
                }
                RegionItem selected[] = new RegionItem[nselected];

                nselected = 0;
                for (int i = 0; i < regions.size(); i++){
                    RegionItem item = regions.get(i);
                    if (item.selected) {
                        selected[nselected] = new RegionItem();
                        selected[nselected].copyFrom(item);
                        ids.append(",");
                        ids.append(item.id);
                        nselected++;
                    }
                }

                // Drops the leading comma: ids 2 and 9 give ",2,9", then "2,9"; with nothing
                // selected the string stays empty.
                String filter = ids.toString();
                if (!filter.isEmpty()) {
                    filter = filter.substring(1);
                }

                bundle.putParcelableArray("region", selected);
                bundle.putString("selected", filter);
                contentListener.onPositiveClick(dialog, bundle);
            }
            dialog.dismiss();
        });

        // The OK lambda reads the regions field at click time, so loading it after the buttons are
        // set up still works.
        regions = loadRegions();

        RegionAdapter adapter = new RegionAdapter(context, regions);
        ListView list = view.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setItemsCanFocus(false);
        list.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        // A row click only flips its checkbox; the checkbox listener set in RegionAdapter then
        // updates selected.
        list.setOnItemClickListener((parent, itemView, position, id) -> {
            ItemViewHolder viewHolder = (ItemViewHolder)itemView.getTag();
            RegionItem item = (RegionItem)viewHolder.checkSelected.getTag();
            viewHolder.checkSelected.setChecked(!item.selected);
        });

        return builder.create();
    }

    /**
     * Binds each RegionItem to a layout with id, name, a country line and a checkbox, using the
     * checkbox tag to hold the item the recycled row currently shows.
     */
    private static class RegionAdapter extends ArrayAdapter<RegionItem> {
        private final Context context;

        RegionAdapter(Context context, List<RegionItem> regions) {
            super(context, 0, regions);
            this.context = context;
        }

        @NonNull
        @Override
        public View getView(int position, View row, @NonNull ViewGroup parent) {
            RegionItem region = getItem(position);

            if (row == null) {
                row = LayoutInflater.from(context).inflate(R.layout.text_checkbox_2row_view,
                        parent, false);
                ItemViewHolder viewHolder = new ItemViewHolder();
                viewHolder.textId = row.findViewById(R.id.textId);
                viewHolder.textName = row.findViewById(R.id.textName);
                viewHolder.textValue = row.findViewById(R.id.textDescription);
                viewHolder.checkSelected = row.findViewById(R.id.check);
                // Reads the item from the checkbox tag, not the captured region, because this
                // listener is attached once and the row is later rebound to other positions.
                viewHolder.checkSelected.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    RegionItem item = (RegionItem)viewHolder.checkSelected.getTag();
                    item.selected = buttonView.isChecked();
                });
                row.setTag(viewHolder);
                viewHolder.checkSelected.setTag(region);
            } else {
                ((ItemViewHolder)row.getTag()).checkSelected.setTag(region);
            }

            final ItemViewHolder holder = (ItemViewHolder) row.getTag();
            if (holder != null) {
                holder.textId.setText(String.valueOf(region.id));
                holder.textName.setText(region.name);

                // The country line is built by wrapping the region's countryId, localizedName and
                // description in a CountryItem and showing its toString.
                CountryItem country = new CountryItem(region.countryId, region.localizedName,
                        region.description);
                holder.textValue.setText(country.toString());
                // Runs after the tag update above, so any change callback it triggers writes to
                // the region now shown.
                holder.checkSelected.setChecked(region.selected);
            }
            return row;
        }
    }
}
