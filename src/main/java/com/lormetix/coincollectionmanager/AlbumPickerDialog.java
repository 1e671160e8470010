/*
 * Shows every album returned by the album table in a list and reports the user's choice through
 * listeners inherited from BaseDialogFragment. Tapping a row passes that AlbumItem under the key
 * "album" to primaryListener and closes the dialog. The positive button depends on the inherited
 * cancelable flag. When it is set, an "all rows" button sends a blank AlbumItem under the same key
 * to pickerListener; otherwise, if dialogRef is set, a "clear filter" button calls
 * dialogRef.onComplete(). The cancel button closes the dialog without any callback.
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

/**
 * Select album (single) dialog
 *
 */
public class AlbumPickerDialog extends BaseDialogFragment {

    /**
     * Array adapter for loaded album items.
     */
    private static class AlbumAdapter extends ArrayAdapter<AlbumItem> {

        /**
         * Keep reference of context object
         */
        final Context context;

        /**
         * Standard constructor based on list of AlbumItem items
         *
         * @param context output context
         * @param items list of items to use for display
         */
        AlbumAdapter(Context context, List<AlbumItem> items) {
            // Resource id 0 is passed because getView inflates text_row_view itself, so the
            // adapter never builds rows from its own resource.
            super(context, 0, items);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. A new row is inflated once and its two text views are kept in an
            // ItemViewHolder tag, and a reused convertView gets its holder back from that tag, so
            // every recycled view must have passed through the first branch.
            AlbumItem item = getItem(position);
            ItemViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ItemViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.text_row_view, parent, false);
                viewHolder.textId = convertView.findViewById(R.id.textId);
                viewHolder.textName = convertView.findViewById(R.id.textName);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }
            // Populate the data from the data object via the viewHolder object
            // into the template view.
            viewHolder.textId.setText(String.valueOf(item.rowId));
            viewHolder.textName.setText(item.name);
            return convertView;
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The catalog layout is inflated with no parent because the builder attaches it as the
        // dialog body. It must contain a ListView with id android.R.id.list, which is looked up
        // below.
        View view = li.inflate(R.layout.catalog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.text_coin_album);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);

        // At most one positive button is added, and "all rows" takes priority; with cancelable
        // false and no dialogRef the dialog has only the cancel button.
        if (cancelable) {
            builder.setPositiveButton(R.string.all_rows, (dialog, which) -> {
                if (pickerListener != null) {
                    Bundle data = new Bundle();
                    data.putParcelable("album", new AlbumItem());

                    pickerListener.onPositiveClick(dialog, data);
                }

                dialog.dismiss();
            });
        } else if (dialogRef != null) {
            // Add clear filter button
            builder.setPositiveButton(R.string.clear_filter, (dialog, which) -> {
                dialogRef.onComplete();

                dialog.dismiss();
            });
        }

        // Prepare data
        Database db = Database.getInstance(context);
        // The cast relies on findTable("album") returning an AlbumTable. The returned list backs
        // the adapter directly.
        List<AlbumItem> list = ((AlbumTable) db.findTable("album")).listAlbums(db, "");

        AlbumAdapter aa = new AlbumAdapter(context, list);
        ListView listView = view.findViewById(android.R.id.list);
        listView.setAdapter(aa);
        // A tap closes the dialog at once, so no checked state is kept.
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setTextFilterEnabled(true);

        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // getDialog() returns null once the dialog is gone, and the tap is then ignored. The
            // item is read from the parent at the tapped position, and the dialog closes even when
            // primaryListener is unset.
            Dialog d = getDialog();

            if (d == null) {
                return;
            }

            if (primaryListener  != null) {
                Bundle data = new Bundle();
                AlbumItem ai = (AlbumItem) parent.getItemAtPosition(position);
                data.putParcelable("album", ai);

                primaryListener.onPositiveClick(d, data);
            }

            d.dismiss();
        });

        return builder.create();
    }
}
