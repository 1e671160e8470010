/*
 * Shows a checkable list of munit rows, loaded from the munit table for the current filter text
 * and coin id, and returns the user's picks. setCoinId and setFilterText only take effect when
 * called before onCreateDialog, which reads them once for the query. Each row's checkbox writes
 * straight into its MunitItem's selected flag, so the munits list holds the only selection state.
 * OK gathers the flagged items as copies plus a comma-separated id string for the content
 * listener, while a neutral button, added only when the dialog is cancelable, sends an empty munit
 * array to the picker listener.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;

import java.util.List;

public class MunitSelectDialog extends BaseDialogFragment
{
    // filter value
    private String filterText = "";

    // filter value
    private long coinId = -1L;

    // data variables
    private List<MunitItem> munits;

    public void setCoinId(long coinId) {
        this.coinId = coinId;
    }

    public void setFilterText(String name) {
        this.filterText = name;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Context context = getActivity();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.catalog, null);

        //   Building AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle( R.string.text_coin_munit );
        builder.setView(content);

        // builds all rows picker dialog (has neutral button)
        if( cancelable )
        {
            // Sends an empty munit array and no "selected" string, whatever rows are currently
            // checked.
            builder.setNeutralButton(R.string.all_rows, (dialog, which) ->
            {
                if (pickerListener != null) {
                    Bundle values = new Bundle();
                    MunitItem[] selectedArray = new MunitItem[0];
                    values.putParcelableArray("munit", selectedArray);
                    pickerListener.onPositiveClick(dialog, values);
                }
                dialog.dismiss();
            });
        }

        builder.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
            if (contentListener != null) {
                StringBuilder selectedIdBuilder = new StringBuilder();
                Bundle values = new Bundle();

                // extract selected objects as array
                int count = 0;
                // Two passes over munits: the first counts the checked items so the array can be
                // sized exactly, and the second fills it.
                for( MunitItem item : munits ) {
                    if( item.selected ) {
                        ++count;
                    }
                }
                MunitItem[] selectedArray = new MunitItem[count];

                // transfer selected objects into the new CSV ids and array
                count = 0;
                for (int j = 0; j < munits.size(); j++) {
                    MunitItem item = munits.get(j);
                    if( item.selected ) {
                        // The listener receives new MunitItem objects filled by copyFrom rather
                        // than the list's own rows.
                        selectedArray[count] = new MunitItem();
                        selectedArray[count].copyFrom(item);
                        selectedIdBuilder.append(",");
                        selectedIdBuilder.append(item.id);
                        ++count;
                    }
                }
                // remove first comma
                String idStrg = selectedIdBuilder.toString();
                // A comma is written before every id, so dropping the first character turns ",4,9"
                // into "4,9"; with nothing checked the string stays empty and is sent as is.
                if( !(idStrg.isEmpty()) ) {
                    idStrg = idStrg.substring(1);
                }
                // values bundle for sending back
                values.putParcelableArray("munit", selectedArray);
                values.putString("selected", idStrg );
                contentListener.onPositiveClick(dialog, values);
            }
            dialog.dismiss();
        });

        // get all munit rows from database
        String querryValue = filterText;
        final Database sourceDatabase = Database.getInstance(context);
        MunitTable munitTable = (MunitTable) sourceDatabase.findTable("munit");
        // Kept in a field because the OK handler reads the selected flags from this same list
        // after the user has toggled rows.
        munits = munitTable.getMunitItems(sourceDatabase, querryValue, coinId);

        // fill the array adapter withs value object
        MunitListAdapter listAdapter = new MunitListAdapter(context, munits);

        ListView listView = content.findViewById(android.R.id.list);
        listView.setAdapter(listAdapter);
        listView.setItemsCanFocus(false);
        // Choice mode is off because selection is tracked in each MunitItem, not by the ListView.
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            MunitItem tag = (MunitItem) holder.checkSelected.getTag();
            // Tapping anywhere on a row flips its checkbox, and the checkbox's change listener
            // then updates the item's selected flag.
            holder.checkSelected.setChecked(tag.selected ? false : true);
        });

        return builder.create();
    }

    private static class MunitListAdapter extends ArrayAdapter<MunitItem> {
        private final Context context;

        MunitListAdapter(Context context, List<MunitItem> items) {
            super(context, 0, items);
            this.context = context;
        }

        @Override public View getView(int pos, View snglRow, ViewGroup prnt)
        {
            final MunitItem row = getItem(pos);

            // A new row view gets one holder and one checkbox listener. The listener reads its
            // item from the checkbox tag at event time, so it follows whichever row the view is
            // later recycled to show.
            if (snglRow == null) {
                snglRow = LayoutInflater.from(context).inflate(R.layout.text_checkbox_2row_view, prnt, false);
                ItemViewHolder holder = new ItemViewHolder();
                holder.textId = (TextView) snglRow.findViewById(R.id.textId);
                holder.textName = (TextView) snglRow.findViewById(R.id.textName);
                holder.textValue = (TextView) snglRow.findViewById(R.id.textDescription);
                holder.checkSelected = (CheckBox) snglRow.findViewById(R.id.check);
                holder.checkSelected.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    MunitItem tag = (MunitItem) holder.checkSelected.getTag();
                    tag.selected = buttonView.isChecked();
                });
                snglRow.setTag(holder);
                holder.checkSelected.setTag(row);
            } else {
                // fixes ListView recycling issue
                ItemViewHolder holder = (ItemViewHolder) snglRow.getTag();
                // The tag must be re-pointed before setChecked below: setChecked fires the change
                // listener, which has to update the row now shown, not the one this view displayed
                // before.
                holder.checkSelected.setTag(row);
            }

            // fill holder data to the views
            ItemViewHolder holder = (ItemViewHolder) snglRow.getTag();
            if (holder != null) {
                holder.textId.setText( String.valueOf(row.id) );
                holder.textName.setText( row.toString() );

                // The second text line shows a CountryItem built from the row's country id and
                // localized name and description, formatted by its toString.
                CountryItem ct = new CountryItem(row.countryId, row.localizedName, row.localizedDescription);
                holder.textValue.setText( ct.toString() );
                holder.checkSelected.setChecked(row.selected);
            }
            return snglRow;
        }
    }
}
