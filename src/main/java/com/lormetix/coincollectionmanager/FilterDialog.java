/*
 * Edits a filter in a dialog. Each field of a FilterItem becomes a list row whose button shows its
 * current condition, and tapping the button opens a sub-dialog chosen by the field's kind.
 * Sub-dialog results are written back into the field, and the list is redrawn through
 * notifyDataSetChanged. The FilterItem comes from reloadFilter if that ran before the dialog was
 * built; otherwise it comes from the coin table registry. On OK, refreshFiltered runs and the item
 * is passed to filterChangeListener.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;
import com.lormetix.common.DateUtils;

import java.util.List;

public class FilterDialog extends BaseDialogFragment {

    public interface FilterChangeListener {
        void onFilterChanged(FilterItem filterItem);
    }

    /**
     * Receives the edited FilterItem when OK is pressed; if it is left null, OK only closes the
     * dialog.
     */
    public FilterChangeListener filterChangeListener;

    private FilterFieldAdapter fieldAdapter;

    /**
     * Shared by the adapter rows and the OK handler. onCreateDialog creates it only when it is
     * null, so an item set earlier is kept.
     */
    private FilterItem filterItem;
    /**
     * The localized word placed between the two conditions of a two-part field; it is loaded in
     * onCreateDialog before the adapter is created.
     */
    private String andLabel;

    /**
     * Binds each FilterFieldItem to a row showing its position, its field name and a condition
     * button, and reuses row views through a ViewHolder stored in the view tag.
     */
    class FilterFieldAdapter extends ArrayAdapter<FilterFieldItem> {
        final Context context;

        FilterFieldAdapter(final Context context, final int layoutRes, final List<FilterFieldItem> list) {
            super(context, layoutRes, list);

            this.context = context;
        }

        @Override
        public View getView(final int position, final View view, final ViewGroup parent) {
            ViewHolder holder;

            FilterFieldItem item = this.getItem(position);

            View rowView = view;
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                rowView = inflater.inflate(R.layout.coin_filter_row_view, parent, false);

                holder = new ViewHolder();
                holder.idView = (TextView) rowView.findViewById(R.id.filterId);
                holder.labelView = (TextView) rowView.findViewById(R.id.filterLabel);
                holder.valueButton = (Button) rowView.findViewById(R.id.filterValue);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            // The id view shows the row position, not a database id.
            holder.idView.setText(String.valueOf(position));
            holder.labelView.setText(item.fieldName);
            String value1 = item.value1;
            String value2 = item.value2;
            // Date values are kept as millisecond strings and formatted only for display; empty
            // strings are skipped so parseLong never receives them.
            if (item.getFieldType() == FieldType2.ftDate){
                if (!value1.isEmpty()) {
                    value1 = DateUtils.formatDate(DateUtils.millisToDate(Long.parseLong(value1)));
                }
                if (!value2.isEmpty()) {
                    value2 = DateUtils.formatDate(DateUtils.millisToDate(Long.parseLong(value2)));
                }
            }

            // The button text is the first condition, followed by the and-word and the second
            // condition when getType2 is positive. For example, a numeric field with both bounds
            // shows two conditions joined by the and-word.
            String text  = filterItem.buildCondition(value1, item.getDisplayType1());
            if (item.getType2() > 0) {
                text += " " + andLabel + " " + filterItem.buildCondition(value2, item.getDisplayType2());
            }
            holder.valueButton.setText(text);
            holder.valueButton.setOnClickListener(view1 -> {
                if (getActivity() == null) {
                    return;
                }

                // Fetches the field again at click time, using the position captured when the row
                // was bound.
                final FilterFieldItem sr = fieldAdapter.getItem(position);

                final Bundle bundle = new Bundle();
                // Fields flagged as other-type go to EditFilterDialog whatever their kind; all
                // remaining fields are dispatched on their FieldType2.
                if (sr.isOtherType()){
                    bundle.putParcelable("field", sr);
                    com.lormetix.coincollectionmanager.EditFilterDialog dialog = new com.lormetix.coincollectionmanager.EditFilterDialog();
                    dialog.setArguments(bundle);
                    dialog.contentListener = (dialog1, data) -> {
                        // Only the first condition type is set here; type2 keeps its earlier
                        // value.
                        sr.setType1(data.getInt("condition"));
                        sr.value1 = data.getString("value1");
                        sr.value2 = data.getString("value2");
                        fieldAdapter.notifyDataSetChanged();
                    };
                    dialog.show(getActivity().getSupportFragmentManager(), "get_filter_catalog_view");
                }else {
                    bundle.putParcelable("field", sr);
                    // String fields take a single condition and value, so value2 is left
                    // untouched.
                    if (sr.getFieldType().equals(FieldType2.ftString)){
                        com.lormetix.coincollectionmanager.EditFilterDialog2 dialog = new EditFilterDialog2();
                        dialog.setArguments(bundle);
                        dialog.contentListener = (dialog12, data) -> {
                            String value = data.getString("value");
                            sr.setType1(data.getInt("condition"));
                            sr.value1 = value;
                            fieldAdapter.notifyDataSetChanged();
                        };
                        dialog.show(getActivity().getSupportFragmentManager(), "get_filter_string_view");
                    }
                    else if (sr.getFieldType().equals(FieldType2.ftInteger) ||
                            sr.getFieldType().equals(FieldType2.ftFloat)) {
                        com.lormetix.coincollectionmanager.EditNumFilterDialog dialog = new EditNumFilterDialog();
                        dialog.setArguments(bundle);
                        dialog.contentListener = (dialog13, data) -> {
                            String value1Local = data.getString("value1");
                            String value2Local = data.getString("value2");
                            // Numeric and date results update the field through
                            // filterItem.getField(position); each sets two condition types and two
                            // values.
                            filterItem.getField(position).setType1(data.getInt("condition1"));
                            filterItem.getField(position).setType2(data.getInt("condition2"));
                            filterItem.getField(position).value1 = value1Local;
                            filterItem.getField(position).value2 = value2Local;
                            fieldAdapter.notifyDataSetChanged();
                        };
                        dialog.show(getActivity().getSupportFragmentManager(), "get_filter_num_view");
                    }
                    else if (sr.getFieldType().equals(FieldType2.ftDate)) {
                        com.lormetix.coincollectionmanager.FilterDateDialog dialog = new com.lormetix.coincollectionmanager.FilterDateDialog();
                        dialog.setArguments(bundle);
                        dialog.contentListener = (dialog14, data) -> {
                            String value1Local = data.getString("value1");
                            String value2Local = data.getString("value2");
                            filterItem.getField(position).setType1(data.getInt("condition1"));
                            filterItem.getField(position).setType2(data.getInt("condition2"));
                            filterItem.getField(position).value1 = value1Local;
                            filterItem.getField(position).value2 = value2Local;
                            fieldAdapter.notifyDataSetChanged();
                        };
                        dialog.show(getActivity().getSupportFragmentManager(), "get_filter_date_view");
                    }
                }
            });

            return rowView;
        }

        private class ViewHolder {
            TextView idView;
            TextView labelView;
            Button valueButton;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context = getActivity();
        final Bundle args = getArguments();

        View view;
        Database dbHelper;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.catalog, null);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        // When is_new is absent it defaults to true, which selects the new-filter title and a
        // freshly built filter item.
        final boolean isNew = args.getBoolean("is_new", true);
        if (isNew) {
            alertBuilder.setTitle(R.string.new_filter_title);
        } else {
            alertBuilder.setTitle(R.string.edit_filter_title);
        }

        alertBuilder.setView(view);

        alertBuilder.setNegativeButton(android.R.string.cancel, null);

        // OK closes the dialog without any validation; refreshFiltered runs before the listener
        // sees the item.
        alertBuilder.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
            filterItem.refreshFiltered();
            if (filterChangeListener != null) {
                filterChangeListener.onFilterChanged(filterItem);
            }
            dialog.dismiss();
        });

        dbHelper = Database.getInstance(context);

        BaseTable base = dbHelper.findTable("coin");
        // The coin table must be a CoinFieldRegistry; otherwise this cast throws
        // ClassCastException.
        CoinFieldRegistry catalog = (CoinFieldRegistry) base;
        andLabel = context.getResources().getString(R.string.filter_and);

        // ListView
        final ListView listView;

        // This step is skipped when reloadFilter already supplied an item or an item remains from
        // an earlier build.
        if (filterItem == null) {
            if (isNew) {
                // A new filter starts from buildSql; an edit starts from copyFilterItem applied to
                // the registry's current filter item.
                filterItem = catalog.buildSql();
            } else {
                filterItem = catalog.copyFilterItem(catalog.getFilterItem());
            }
        }

        // ArrayAdapter uses the list returned by getFields as its backing list, so changes made to
        // field objects appear after notifyDataSetChanged.
        fieldAdapter = new FilterFieldAdapter(context, R.layout.coin_filter_row_view,
                filterItem.getFields());

        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(fieldAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setTextFilterEnabled(true);

        return alertBuilder.create();
    }

    /**
     * Only takes effect if it runs before onCreateDialog, which keeps an existing item. It looks
     * up the database through getActivity(), so it relies on the fragment being attached.
     */
    public void reloadFilter(final FilterItem filterItem) {
        Context context = getActivity();
        Database dbHelper;

        dbHelper = Database.getInstance(context);
        CoinFieldRegistry table = (CoinFieldRegistry) dbHelper.findTable("coin");
        this.filterItem = table.copyFilterItem(filterItem);
    }
}
