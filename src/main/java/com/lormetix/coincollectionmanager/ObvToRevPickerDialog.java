/*
 * Shows the obverse-to-reverse items from ObvToRevTable in a list and reports the choice through
 * listeners inherited from BaseDialogFragment. A tap passes the chosen ObvToRevItem under
 * "obv_to_rev" to primaryListener and dismisses the dialog. With the inherited cancelable flag
 * set, an "all rows" button sends a blank ObvToRevItem under the same key to pickerListener.
 * Otherwise a non-null dialogRef gets a "clear filter" button that calls its onComplete(). Cancel
 * closes the dialog with no callback.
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
import com.lormetix.common.BaseListRepository;

import java.util.List;

/**
 * Select obverse to reverse angle (single) dialog
 *
 */
public class ObvToRevPickerDialog extends BaseDialogFragment {

    /**
     * Array adapter for loaded obverse to reverse items.
     */
    private static class ObvToRevAdapter extends ArrayAdapter<ObvToRevItem> {

        private final Context context;

        /**
         * Standard constructor based on list of linked items
         *
         * @param context output context
         */
        ObvToRevAdapter(Context context, List<ObvToRevItem> items) {
            // With resource 0, the adapter relies on getView to inflate text_row_view for each
            // row.
            super(context, 0, items);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row stores its ItemViewHolder in the view tag, and a recycled convertView
            // reads it back, so the cast holds only for views this method created.
            ObvToRevItem item = getItem(position);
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
            viewHolder.textId.setText(String.valueOf(item.id));
            viewHolder.textName.setText(item.name);
            return convertView;
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the builder attaches it as the dialog body. The layout
        // must hold a ListView with id android.R.id.list.
        View view = li.inflate(R.layout.catalog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.text_coin_obv_to_rev);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);

        // "All rows" takes priority over "clear filter". With neither condition met, only the
        // cancel button remains.
        if (cancelable) {
            builder.setPositiveButton(R.string.all_rows, (dialog, which) -> {
                if (pickerListener != null) {
                    Bundle data = new Bundle();
                    data.putParcelable("obv_to_rev", new ObvToRevItem());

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
        BaseListRepository<ObvToRevItem> r = new ObvToRevTable(context);
        // The items come from ObvToRevTable through the BaseListRepository interface. Unlike the
        // album picker, this list has no text filtering.
        ObvToRevAdapter aa = new ObvToRevAdapter(context, r.getItems());
        ListView listView = view.findViewById(android.R.id.list);
        listView.setAdapter(aa);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // A tap is ignored once getDialog() is null. Otherwise the dialog closes even when no
            // primaryListener is set.
            Dialog d = getDialog();

            if (d == null) {
                return;
            }

            if (primaryListener  != null) {
                Bundle data = new Bundle();
                ObvToRevItem oi = (ObvToRevItem) parent.getItemAtPosition(position);
                data.putParcelable("obv_to_rev", oi);

                primaryListener.onPositiveClick(d, data);
            }

            d.dismiss();
        });

        return builder.create();
    }
}
