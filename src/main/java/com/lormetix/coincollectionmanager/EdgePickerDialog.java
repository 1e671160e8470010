/*
 * Shows a checkable list of coin edges and hands back the ones the user checked. The caller sets
 * the album id and the preselected ids before the dialog is created. onCreateDialog loads the
 * edges through loadEdges, which marks preselected items by setting their dirty flag, and
 * EdgeAdapter ties each row's checkbox to that flag. On OK the dirty items are copied into an
 * array under "edge" and their ids are joined under "selected" for contentListener. The neutral
 * button, added only when cancelable, sends an empty array to pickerListener instead.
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

public class EdgePickerDialog extends BaseDialogFragment {
    /**
     * Ids to pre-check, in the form IdListParser parses; the OK button writes the same
     * comma-joined form back under "selected".
     */
    private String selectedIds = "";
    /**
     * Defaults to -1, which lists every edge; loadEdges narrows the list for zero and positive
     * ids.
     */
    private long albumId = -1;
    /**
     * Shared by the adapter and the OK handler; each item's dirty flag is the selection state.
     */
    private List<EdgeItem> edges;

    // Method to load edges
    private List<EdgeItem> loadEdges() {
        CoinEdgeList edgeList = new CoinEdgeList(getActivity());
        List<EdgeItem> items;

        // A negative albumId skips the query and lists every edge; zero lists edges used by any
        // coin; a positive id lists only edges used by coins in that album.
        if (albumId >= 0) {
            Database db = Database.getInstance(getActivity());

            String queryEdges = "select distinct A2.edge from coin A2";
            if (albumId > 0) {
                // With albumId 5 the query becomes "select distinct A2.edge from coin A2 where
                // A2.album=5".
                queryEdges += " where A2.album=" + albumId;
            }

            // Open cursor to query all the edges
            List<Long> edgeIds = new ArrayList<>();
            Cursor cursor = db.rawQuery(queryEdges);
            if (cursor.moveToFirst()) {
                // Copy the id for easy lookups later
                do {
                    // Column 0 is the only selected column, the edge id of a coin.
                    edgeIds.add(Database.getLongAt(cursor, 0));
                } while (cursor.moveToNext());
            }
            cursor.close();

            // Get only the items used by coins in the albumId
            items = edgeList.filterEdges(edgeIds);
        } else {
            // Get all of the edges
            items = edgeList.getItems();
        }

        // Parsed once here rather than once per item inside the loop below.
        Long[] selectedIdArray = IdListParser.toLongArray(IdListParser.parse(selectedIds));

        // Set the selected edges
        for (EdgeItem item : items) {
            // Compares each item against every preselected id and stops at the first match.
            for (Long id : selectedIdArray) {
                if (id.longValue() == item.id) {
                    item.dirty = true;
                    break;
                }
            }
        }

        return items;
    }

    public void setAlbumId(long id) {
        albumId = id;
    }

    public void setSelectedIds(String selected) {
        selectedIds = selected;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();

        // Inflate the catalog.xml as the dialog's view
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the AlertDialog builder attaches the view itself.
        final View catalogView = inflater.inflate(R.layout.catalog, null);

        // Initialize dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.text_coin_edge);
        builder.setView(catalogView);

        // Sends an empty "edge" array and no "selected" string, which the caller receives through
        // pickerListener, not contentListener.
        if (cancelable) builder.setNeutralButton(R.string.all_rows, (dialog, which) -> {
            if (pickerListener != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelableArray("edge", new EdgeItem[]{});
                pickerListener.onPositiveClick(dialog, bundle);
            }
            dialog.dismiss();
        });
        // This handler reads the edges field at click time; the field is assigned later in this
        // method, before the dialog can be shown.
        builder.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
            if (contentListener != null) {
                // Create a string to capture edge ids
                StringBuilder sb = new StringBuilder();
                Bundle bundle = new Bundle();

                // The checked items are counted first so that the result array can be sized
                // exactly.
                int count = 0;
                for (EdgeItem edge : edges) {
                    if (edge.dirty) count++;
                }

                EdgeItem[] result = new EdgeItem[count];

                // Build arrays of the selected items
                int edgeIndex = 0;

                for (int index=0; index < edges.size(); index++) {
                    EdgeItem edge = edges.get(index);

                    if (edge.dirty) {
                        result[edgeIndex] = new EdgeItem();
                        result[edgeIndex].copyFrom(edge);

                        // Each id gets a leading comma, removed below: checked ids 2 and 5 build
                        // ",2,5", which becomes "2,5".
                        sb.append(',');
                        sb.append(edge.id);

                        edgeIndex++;
                    }
                }

                String selection = sb.toString();
                // With nothing checked the string stays empty, and the array under "edge" has
                // length zero.
                if (!selection.isEmpty()) selection = selection.substring(1);

                bundle.putParcelableArray("edge", result);
                bundle.putString("selected", selection);

                contentListener.onPositiveClick(dialog, bundle);
            }

            // The dialog is dismissed even when no contentListener is set.
            dialog.dismiss();
        });

        // Load edges
        edges = loadEdges();

        // Build the adapter
        EdgeAdapter adapter = new EdgeAdapter(context, edges);

        // Populate the list with the data from the database and mark the selected items
        ListView list = catalogView.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setItemsCanFocus(false);
        // The list's own choice tracking is turned off; selection lives only in the checkbox and
        // the item's dirty flag.
        list.setChoiceMode(ListView.CHOICE_MODE_NONE);

        // Respond to touching the list view
        list.setOnItemClickListener((parent, v, position, id) -> {
            // The holder was stored as the row view's tag in getView.
            ItemViewHolder holder = (ItemViewHolder)v.getTag();

            EdgeItem item = (EdgeItem) holder.checkSelected.getTag();
            // Flipping the checkbox fires its change listener, which writes the new state into
            // item.dirty.
            holder.checkSelected.setChecked(!item.dirty);
        });

        return builder.create();
    }

    private static class EdgeAdapter extends ArrayAdapter<EdgeItem> {
        private final Context context;

        EdgeAdapter(Context context, List<EdgeItem> edges) {
            // The layout id passed here goes unused, because getView inflates every row itself.
            super(context, R.layout.text_image_checkbox_row_view, edges);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EdgeItem item = getItem(position);

            // A new row gets a holder whose checkbox listener reads the item from the checkbox tag
            // each time it fires, so a recycled row updates whichever item it currently shows.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.text_image_checkbox_row_view, parent, false);

                // Cache the views that we want to update when the list scrolls
                ItemViewHolder holder = new ItemViewHolder();
                holder.textId = convertView.findViewById(R.id.textId);
                holder.textName = convertView.findViewById(R.id.textName);
                holder.imageFront = convertView.findViewById(R.id.image);
                holder.checkSelected = convertView.findViewById(R.id.check);
                holder.checkSelected.setOnCheckedChangeListener((compoundButton, b) -> {
                    EdgeItem item1 = (EdgeItem) holder.checkSelected.getTag();
                    item1.dirty = compoundButton.isChecked();
                });

                // Associate the view holder with the wrapper
                convertView.setTag(holder);
                // The item is tagged on the checkbox before setChecked below runs, so the listener
                // writes the flag of the item now shown and not that of the item a recycled row
                // held before.
                holder.checkSelected.setTag(item);
            } else {
                // Get the ViewHolder back to get fast access to ListView item views
                ItemViewHolder holder = (ItemViewHolder)convertView.getTag();
                // A recycled row is given its new item here, before setChecked can fire the
                // listener.
                holder.checkSelected.setTag(item);
            }

            // Bind the data efficiently with the holder
            ItemViewHolder holder = (ItemViewHolder)convertView.getTag();

            if (holder != null) {
                holder.textId.setText(String.valueOf(item.id));
                holder.textName.setText(item.name);
                // The item's position field is used as the drawable resource id for the row image.
                holder.imageFront.setImageResource(item.position);
                holder.checkSelected.setChecked(item.dirty);
            }

            return convertView;
        }
    }
}
