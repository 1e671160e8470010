/*
 * Shows a dialog with five spinner-and-icon pairs that let the user choose up to five sort columns
 * for the coin table, each ascending or descending. onCreateDialog copies the registry's current
 * sort order, preselects each spinner from that copy and sets each icon through setSortOrder.
 * Tapping an icon flips it via toggleSortOrder. Each level's direction lives only in its icon's
 * tag, "0" for ascending and "1" for descending, which isAscending reads back. On OK the chosen
 * levels are rebuilt into the copied order, saved to the registry only when the order changed, and
 * reported to the content listener with a "refresh" flag.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;
import com.lormetix.common.AndroidUtils;

import java.util.List;

public class CoinSortDialog extends BaseDialogFragment
{
    // adapter with the sortable columns
    private SortSpinnerAdapter sortAdapter = null;

    // sort spinners
    private Spinner  sortSpinner1 = null;
    /**
     * The spinner and icon with the same number form one sort level; the icon's tag is the only
     * place that level's direction is kept while the dialog is open.
     */
    private ImageView sortIcon1 = null;
    private Spinner  sortSpinner2 = null;
    private ImageView sortIcon2 = null;
    private Spinner  sortSpinner3 = null;
    private ImageView sortIcon3 = null;
    private Spinner  sortSpinner4 = null;
    private ImageView sortIcon4 = null;
    private Spinner  sortSpinner5 = null;
    private ImageView sortIcon5 = null;

    @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Context context = getActivity();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View  content = inflater.inflate(R.layout.edit_sort, null);

        // building dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle( R.string.menu_sort );
        builder.setView(content);

        // current sort order
        final CoinFieldRegistry registry = (CoinFieldRegistry) Database.getInstance(context).findTable("coin");
        // Works on a copy so the registry's order stays untouched until OK, and the CSV snapshot
        // taken here is what OK compares against to decide whether anything changed.
        final SortList order = new SortList( );
        order.copyFrom(registry.getSortOrder());
        final String orderStrg = order.toCsv();

        // listener
        final View.OnClickListener onClickSortOrder = v -> {
            ImageView view = (ImageView)v;
            toggleSortOrder(view);
        };

        // build sort list content
        final SortList sortList =  registry.buildSortList();
        // All five spinners share this one adapter, so every level offers the same columns at the
        // same positions; position 0 is never saved as a level, because the OK handler keeps only
        // selections above 0.
        sortAdapter = new SortSpinnerAdapter(context, sortList.getItems());

        // sort1
        sortSpinner1 = content.findViewById(R.id.spinnerSort1);
        sortIcon1 = content.findViewById(R.id.imageSort1);
        sortIcon1.setOnClickListener(onClickSortOrder);
        sortSpinner1.setAdapter(sortAdapter);
        int pos1 = 0;
        // When the saved order has no first level, pos1 stays 0; a negative index from indexOfKey
        // also falls back to selection 0 on the next line.
        if (order.getItems().size() >= 1) pos1 = sortList.indexOfKey( order.get(0).getColumn() );
        sortSpinner1.setSelection( pos1 > -1 ? pos1 : 0 );
        // Only a real column position restores the saved direction, and position 0, including the
        // fallback, resets the icon to ascending. Example: saved first level "year, descending"
        // with year at index 3 gives selection 3 and a descending icon.
        if( pos1 > 0 ) {
            setSortOrder(sortIcon1, order.get(0).isAscending());
        }
        else {
            setSortOrder(sortIcon1, true);
        }

        // sort2
        sortSpinner2 = content.findViewById(R.id.spinnerSort2);
        sortIcon2 = content.findViewById(R.id.imageSort2);
        sortIcon2.setOnClickListener(onClickSortOrder);
        sortSpinner2.setAdapter(sortAdapter);
        int pos2 = 0;
        // Same pattern as level one, reading saved item 1 only when the order has at least two
        // levels; levels three to five repeat it with items 2, 3 and 4.
        if (order.getItems().size() >= 2) pos2 = sortList.indexOfKey( order.get(1).getColumn() );
        sortSpinner2.setSelection( pos2 > -1 ? pos2 : 0 );
        if( pos2 > 0 ) {
            setSortOrder(sortIcon2, order.get(1).isAscending());
        }
        else {
            setSortOrder(sortIcon2, true);
        }

        // sort3
        sortSpinner3 = content.findViewById(R.id.spinnerSort3);
        sortIcon3 = content.findViewById(R.id.imageSort3);
        sortIcon3.setOnClickListener(onClickSortOrder);
        sortSpinner3.setAdapter(sortAdapter);
        int pos3 = 0;
        if (order.getItems().size() >= 3) pos3 = sortList.indexOfKey( order.get(2).getColumn() );
        sortSpinner3.setSelection( pos3 > -1 ? pos3 : 0 );
        if( pos3 > 0 ) {
            setSortOrder(sortIcon3, order.get(2).isAscending());
        }
        else {
            setSortOrder(sortIcon3, true);
        }

        // sort4
        sortSpinner4 = content.findViewById(R.id.spinnerSort4);
        sortIcon4 = content.findViewById(R.id.imageSort4);
        sortIcon4.setOnClickListener(onClickSortOrder);
        sortSpinner4.setAdapter(sortAdapter);
        int pos4 = 0;
        if (order.getItems().size() >= 4) pos4 = sortList.indexOfKey( order.get(3).getColumn() );
        sortSpinner4.setSelection( pos4 > -1 ? pos4 : 0 );
        if( pos4 > 0 ) {
            setSortOrder(sortIcon4, order.get(3).isAscending());
        }
        else {
            setSortOrder(sortIcon4, true);
        }

        // sort5
        sortSpinner5 = content.findViewById(R.id.spinnerSort5);
        sortIcon5 = content.findViewById(R.id.imageSort5);
        sortIcon5.setOnClickListener(onClickSortOrder);
        sortSpinner5.setAdapter(sortAdapter);
        int pos5 = 0;
        if (order.getItems().size() >= 5) pos5 = sortList.indexOfKey( order.get(4).getColumn() );
        sortSpinner5.setSelection( pos5 > -1 ? pos5 : 0 );
        if( pos5 > 0 ) {
            setSortOrder(sortIcon5, order.get(4).isAscending());
        }
        else {
            setSortOrder(sortIcon5, true);
        }

        // buttons (android.R.string.cancel) (android.R.string.ok)
        builder.setNegativeButton( android.R.string.cancel, null );
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // Refills the copied SortList in spinner order 1 to 5, skipping spinners left at
            // position 0, so gaps collapse: with only levels 1 and 3 set, the result is a two-item
            // order.
            order.clear();
            if (sortSpinner1.getSelectedItemPosition() > 0) {
                SortItem item = sortAdapter.getItem(sortSpinner1.getSelectedItemPosition());
                // A new SortItem carries the label and column from the adapter entry plus the
                // direction read from the icon tag, so the adapter's entry itself is not modified.
                order.add(new SortItem(item.getLabel(), item.getColumn(), isAscending(sortIcon1)));
            }
            if (sortSpinner2.getSelectedItemPosition() > 0) {
                SortItem item = sortAdapter.getItem(sortSpinner2.getSelectedItemPosition());
                order.add(new SortItem(item.getLabel(), item.getColumn(), isAscending(sortIcon2)));
            }
            if (sortSpinner3.getSelectedItemPosition() > 0) {
                SortItem item = sortAdapter.getItem(sortSpinner3.getSelectedItemPosition());
                order.add(new SortItem(item.getLabel(), item.getColumn(), isAscending(sortIcon3)));
            }
            if (sortSpinner4.getSelectedItemPosition() > 0) {
                SortItem item = sortAdapter.getItem(sortSpinner4.getSelectedItemPosition());
                order.add(new SortItem(item.getLabel(), item.getColumn(), isAscending(sortIcon4)));
            }
            if (sortSpinner5.getSelectedItemPosition() > 0) {
                SortItem item = sortAdapter.getItem(sortSpinner5.getSelectedItemPosition());
                order.add(new SortItem(item.getLabel(), item.getColumn(), isAscending(sortIcon5)));
            }
            // The CSV comparison ignores case. Only a real change is stored and persisted, and the
            // listener learns through "refresh" whether it has to reload.
            boolean needRefresh = !(order.toCsv().equalsIgnoreCase(orderStrg));
            if (needRefresh) {
                registry.setSortOrder(order);
                registry.saveSortOrder();
            }
            if (contentListener != null) {
                Bundle args = new Bundle();
                args.putBoolean("refresh", needRefresh);
                contentListener.onPositiveClick(dialog, args);
            }
            dialog.dismiss();
        });

        return builder.create();
    }

    /**
     * Renders SortItem labels both in the closed spinner and in its dropdown. It passes 0 as the
     * resource id because createItemView inflates its own layout.
     */
    private static class SortSpinnerAdapter extends ArrayAdapter<SortItem>
    {
        final Context context;

        SortSpinnerAdapter(Context context, List<SortItem> items) {
            super(context, 0, items);
            this.context = context;
        }

        /**
         * Inflates the given layout only when no recycled view is offered and caches its text1
         * view in an ItemViewHolder tag. Both layouts used below must therefore contain
         * android.R.id.text1.
         */
        private View createItemView(int position, View convertView, ViewGroup parent, int layout_id)
        {
            SortItem item = getItem(position);

            ItemViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(layout_id, parent, false);
                viewHolder = new ItemViewHolder();
                viewHolder.textName = convertView.findViewById(android.R.id.text1);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }
            viewHolder.textName.setText( item.getLabel() );
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createItemView(position, convertView, parent, R.layout.simple_spinner_dropdown_item );
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            return createItemView(position, convertView, parent, R.layout.simple_spinner_item );
        }
        }


    /**
     * Flips the direction stored in the icon's tag and swaps in the matching themed image. The tag
     * must already be set, which setSortOrder does for every icon during dialog creation.
     */
    private void toggleSortOrder(ImageView icon)
    {
        Object tag = icon.getTag();
        if( tag.equals("1" ) ) {
            icon.setTag("0");
            icon.setImageResource( AndroidUtils.getThemeResourceId((Context) getActivity(), R.attr.sort_asc_resource_src) );
        }
        else {
            icon.setTag("1");
            icon.setImageResource( AndroidUtils.getThemeResourceId((Context) getActivity(), R.attr.sort_desc_resource_src) );
        }
    }

    /**
     * Writes the tag and the themed image for a known direction, using the same "0" and "1" codes
     * that toggleSortOrder and isAscending rely on.
     */
    private void setSortOrder(ImageView imageSort, boolean ascending)
    {
        if( ascending ) {
            imageSort.setTag("0");
            imageSort.setImageResource( AndroidUtils.getThemeResourceId((Context) getActivity(), R.attr.sort_asc_resource_src) );
        }
        else {
            imageSort.setTag("1");
            imageSort.setImageResource( AndroidUtils.getThemeResourceId((Context) getActivity(), R.attr.sort_desc_resource_src) );
        }
    }

    private boolean isAscending(ImageView icon)
    {
       // Any tag other than "0" reads as descending.
       return icon.getTag().equals("0");
    }
}
