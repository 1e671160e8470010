/*
 * Shows coin albums as a checkbox list in a dialog and reports the user's choice to listeners.
 * onCreateDialog loads the albums and pre-marks those whose ids are in the string given to
 * setSelectedIds, so that setter must be called before the dialog is created. Ticking a row writes
 * straight into the row's AlbumItem.selected flag through the adapter's checkbox listener. The OK
 * button later reads those flags, copies the selected items and sends them along with a
 * comma-joined id string.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;

import java.util.List;

public class AlbumSelectionDialog extends BaseDialogFragment {

    /**
     * Set in onCreateDialog after the buttons are built. The button lambdas read this field only
     * when clicked, so they see the loaded list.
     */
    private List<AlbumItem> albums;
    /**
     * Id list passed to listAlbums to pre-mark rows. The empty default means nothing starts
     * marked.
     */
    private String selectedIds = "";

    public void setSelectedIds(String ids) {
        selectedIds = ids;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.catalog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.text_coin_album);
        builder.setView(view);

        // all records
        if (cancelable) {
            // Added only for a cancelable dialog. It sends an empty album array under the same
            // "album" key that the OK button uses.
            builder.setPositiveButton(R.string.all_rows, (dialog, which) -> {
                // send event to delegate
                if (pickerListener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArray("album", new AlbumItem[0]);
                    pickerListener.onPositiveClick(dialog, bundle);
                }

                dialog.dismiss();
            });
        }

        // set option positive button
        builder.setNeutralButton(android.R.string.ok, (dialog, which) -> {
            if (contentListener != null) {
                StringBuilder storedIds = new StringBuilder();
                Bundle bundle = new Bundle();

                // The first pass counts the selected rows so the result array can be sized
                // exactly. The second pass fills it with copies, so later changes to the list rows
                // do not reach the listener.
                int cnt = 0;
                for (AlbumItem album : albums) {
                    if (album.selected) {
                        ++cnt;
                    }
                }

                AlbumItem[] items = new AlbumItem[cnt];
                int pos = 0;
                for (int i = 0; i < albums.size(); ++i) {
                    AlbumItem item = albums.get(i);
                    if (item.selected) {
                        items[pos] = new AlbumItem();
                        items[pos].copyFrom(item);
                        storedIds.append(",").append(item.rowId);
                        ++pos;
                    }
                }

                // Each id was appended with a leading comma, so the first character is dropped.
                // For example, selecting rowIds 3 and 7 builds ",3,7", which becomes "3,7". With
                // nothing selected the string stays empty and the array has length 0.
                String tempIds = storedIds.toString();
                if (!tempIds.isEmpty()) {
                    tempIds = tempIds.substring(1);
                }

                bundle.putParcelableArray("album", items);
                bundle.putString("selected", tempIds);

                // send event to delegate
                contentListener.onPositiveClick(dialog, bundle);
            }

            dialog.dismiss();
        });

        // ---------------------------------------------------------
        Database db = Database.getInstance(context);
        // The table registered as "album" must be an AlbumTable, or this cast throws.
        AlbumTable albumTable = ((AlbumTable) db.findTable("album"));

        // get coin album's
        albums = albumTable.listAlbums(db, selectedIds);

        // show dialog with options
        AlbumAdapter adapter = new AlbumAdapter(context, albums);
        ListView listView = view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // Only the checkbox is flipped here. Its change listener, set in the adapter, stores the
        // new state in the item, so the item and the box stay in step.
        listView.setOnItemClickListener((adapterView, view1, position, l) -> {
            // get the selected checkbox
            ItemViewHolder viewHolder = (ItemViewHolder) view1.getTag();
            AlbumItem item = (AlbumItem) viewHolder.checkSelected.getTag();

            // invert selection
            viewHolder.checkSelected.setChecked(!item.selected);
        });
        return builder.create();
    }

    /**
     * Класс адаптера для отображения списка
     */
    private static class AlbumAdapter extends ArrayAdapter<AlbumItem> {
        private final Context context;

        AlbumAdapter(Context context, List<AlbumItem> values) {
            super(context, 0, values);
            this.context = context;
        }

        /**
         * The checkbox tag is pointed at the current item before setChecked runs. The change
         * listener writes into whatever item the tag holds, so a recycled row would otherwise copy
         * this row's state into the item it showed before.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final AlbumItem item = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            ItemViewHolder viewHolder; // view lookup cache stored in tag
            if (convertView == null) {
                // If there's no view to re-use, inflate a brand new view for row
                convertView = LayoutInflater.from(context).inflate(R.layout.text_checkbox_row_view, parent, false);
                // ... cache views for speed
                final ItemViewHolder newHolder = new ItemViewHolder();
                newHolder.textId = convertView.findViewById(R.id.textId);
                newHolder.textName = convertView.findViewById(R.id.textName);
                newHolder.checkSelected = convertView.findViewById(R.id.check);

                // subscribe on event
                newHolder.checkSelected.setOnCheckedChangeListener((buttonView, isChecked)
                        -> ((AlbumItem) newHolder.checkSelected.getTag()).selected = buttonView.isChecked());

                // ... view cached into the view as a tag
                convertView.setTag(newHolder);
                newHolder.checkSelected.setTag(item);
            } else {
                // View is being recycled, retrieve the viewHolder object from tag
                viewHolder = (ItemViewHolder) convertView.getTag();
                viewHolder.checkSelected.setTag(item);
            }

            // Populate the data into the template view using the data object
            viewHolder = (ItemViewHolder) convertView.getTag();
            if (viewHolder != null) {
                viewHolder.textId.setText(String.valueOf(item.rowId));
                viewHolder.textName.setText(item.name);
                viewHolder.checkSelected.setChecked(item.selected);
            }

            // Return the completed view to render on screen
            return convertView;
        }
    }
}
