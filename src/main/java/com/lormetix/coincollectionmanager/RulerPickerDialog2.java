/*
 * Shows a checkable list of rulers and hands back the ones the user checked. The caller sets the
 * album id and preselected ids first; onCreateDialog fetches the rulers through
 * RulerTable.queryRulers, and RulerAdapter ties each row's checkbox to the item's dirty flag. On
 * OK the dirty items are copied into an array under "ruler" and their row ids are joined under
 * "selected" for contentListener. The neutral button, added only when cancelable, sends an empty
 * array to pickerListener.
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

public class RulerPickerDialog2 extends BaseDialogFragment {
    /**
     * Passed unchanged to queryRulers along with the album id.
     */
    private String selectedIds = "";
    private long albumId = -1;
    /**
     * Shared by the adapter and the OK handler; each item's dirty flag is the selection state.
     */
    private List<RulerItem> rulerItems;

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
        builder.setTitle(R.string.text_coin_ruler);
        builder.setView(catalogView);

        // Sends an empty "ruler" array and no "selected" string through pickerListener.
        if (cancelable) builder.setNeutralButton(R.string.all_rows, (dialog, id) -> {
            if (pickerListener != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelableArray("ruler", new RulerItem[]{});
                pickerListener.onPositiveClick(dialog, bundle);
            }
            dialog.dismiss();
        });
        // The handler reads rulerItems at click time; the field is assigned further down in this
        // method.
        builder.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
            if (contentListener != null) {
                // Create a string to capture the selected ruler ids
                StringBuilder sb = new StringBuilder();
                Bundle bundle = new Bundle();

                // Counted first so that the result array has exactly one slot per checked ruler.
                int count = 0;
                for (RulerItem ruler : rulerItems) {
                    if (ruler.dirty) count++;
                }

                RulerItem[] rulers = new RulerItem[count];

                // Build arrays of the selected items
                int rulerIndex = 0;

                for (int index=0; index < rulerItems.size(); index++) {
                    RulerItem ruler = rulerItems.get(index);

                    if (ruler.dirty) {
                        rulers[rulerIndex] = new RulerItem();
                        rulers[rulerIndex].copyFrom(ruler);

                        // Ids get a leading comma that is stripped below: row ids 4 and 9 build
                        // ",4,9", which becomes "4,9".
                        sb.append(',');
                        sb.append(ruler.rowId);

                        rulerIndex++;
                    }
                }

                String selection = sb.toString();
                // With nothing checked the string stays empty and the array has length zero.
                if (!selection.isEmpty()) selection = selection.substring(1);

                bundle.putParcelableArray("ruler", rulers);
                bundle.putString("selected", selection);

                contentListener.onPositiveClick(dialog, bundle);
            }

            // The dialog is dismissed even when no contentListener is set.
            dialog.dismiss();
        });

        // Find all rows
        Database db = Database.getInstance(context);
        // The cast assumes the table registered as "ruler" is a RulerTable.
        RulerTable table = (RulerTable)db.findTable("ruler");
        // The returned items' dirty flags decide which rows start checked.
        rulerItems = table.queryRulers(db, selectedIds, albumId);

        // Build the adapter
        RulerAdapter adapter = new RulerAdapter(context, rulerItems);

        // Populate the list with the data from the database and mark the selected items
        ListView list = catalogView.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setItemsCanFocus(false);
        // Selection is tracked only by the checkbox and dirty flag, not by the list.
        list.setChoiceMode(ListView.CHOICE_MODE_NONE);

        // Respond to touching the list view
        list.setOnItemClickListener((parent, v, position, id) -> {
            ItemViewHolder holder = (ItemViewHolder)v.getTag();

            RulerItem item = (RulerItem) holder.checkSelected.getTag();
            // Flipping the checkbox fires its change listener, which stores the state in
            // item.dirty.
            holder.checkSelected.setChecked(!item.dirty);
        });

        return builder.create();
    }

    private static class RulerAdapter extends ArrayAdapter<RulerItem> {
        private final Context context;

        RulerAdapter(Context context, List<RulerItem> items) {
            // A resource id of 0 is passed because getView inflates every row itself.
            super(context, 0, items);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RulerItem item = getItem(position);

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.text_checkbox_2row_view, parent, false);

                // Cache the views that we want to update when the list scrolls
                ItemViewHolder holder = new ItemViewHolder();
                holder.textId = convertView.findViewById(R.id.textId);
                holder.textName = convertView.findViewById(R.id.textName);
                holder.textValue = convertView.findViewById(R.id.textDescription);
                holder.checkSelected = convertView.findViewById(R.id.check);
                // The listener reads the item from the checkbox tag when it fires, so a recycled
                // row updates the item it now shows.
                holder.checkSelected.setOnCheckedChangeListener((compoundButton, b) -> {
                    RulerItem item1 = (RulerItem) holder.checkSelected.getTag();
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
                holder.textName.setText(item.toString());

                // The second row line shows the ruler's country, built from the item's country id
                // and local names.
                CountryItem country = new CountryItem(item.countryId, item.localName, item.localDescription);
                holder.textValue.setText(country.toString());
                holder.checkSelected.setChecked(item.dirty);
            }

            return convertView;
        }
    }
}
