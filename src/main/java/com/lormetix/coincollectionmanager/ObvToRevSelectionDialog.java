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

/**
 * Диалог выбора положения аверса относительно реверса
 */
public class ObvToRevSelectionDialog extends BaseDialogFragment {
    private String selectedIds = "";
    private List<ObvToRevItem> items;
    /**
     * -1 means every value from the repository. 0 means only values used by some coin. A positive
     * id means only values used by coins of that album.
     */
    private long albumId = -1;

    /**
     * Загрузка списка значений
     */
    private List<ObvToRevItem> loadItems() {
        ObvToRevTable obvToRevRepository = new ObvToRevTable(getActivity());

        List<ObvToRevItem> items;
        if (albumId >= 0) {
            Database db = Database.getInstance(getActivity());

            // Only the first column of each row is read, so the query must return just obv_to_rev.
            String sql = "select distinct A2.obv_to_rev from coin A2";
            if (albumId > 0) {
                sql += " where A2.album=" + albumId;
            }

            List<Long> idList = new ArrayList<>();
            Cursor cursor = db.rawQuery(sql);
            if (cursor.moveToFirst()) {
                do {
                    long id = Database.getLongAt(cursor, 0);
                    idList.add(id);
                } while (cursor.moveToNext());
            }

            cursor.close();

            // only values used in coin records
            items = obvToRevRepository.filterByIds(idList);
        } else {
            items = obvToRevRepository.getItems();
        }

        // get selected ids
        Long[] selItems = IdListParser.toLongArray(IdListParser.parse(selectedIds));

        // set checked item
        for (ObvToRevItem item : items) {
            for (Long sel : selItems) {
                if (sel == item.id) {
                    item.selected = true;
                    break;
                }
            }
        }

        return items;
    }

    /**
     * Задание идентификатора альбома
     *
     * @param id идентификатор альбома
     */
    public void setAlbumId(long id) {
        albumId = id;
    }

    /**
     * Задание списка выбранных значений
     *
     * @param ids список выбранных значений
     */
    public void setSelectedIds(String ids) {
        selectedIds = ids;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.catalog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.text_coin_obv_to_rev);
        builder.setView(view);

        // all records
        if (cancelable) {
            // "All rows" goes to pickerListener with an empty array under "obv_to_rev" and no
            // "selected" key.
            builder.setNeutralButton(R.string.all_rows, (dialog, which) -> {
                // send event to delegate
                if (pickerListener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArray("obv_to_rev", new ObvToRevItem[]{});
                    pickerListener.onPositiveClick(dialog, bundle);
                }
                dialog.dismiss();
            });
        }

        // set option positive button
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (contentListener != null) {
                StringBuilder storedIds = new StringBuilder();
                Bundle bundle = new Bundle();

                // Counts the selected items first so the result array can be sized exactly.
                int cnt = 0;
                for (ObvToRevItem item : items) {
                    if (item.selected) {
                        ++cnt;
                    }
                }

                ObvToRevItem[] tmpItems = new ObvToRevItem[cnt];
                int pos = 0;
                for (int i = 0; i < items.size(); ++i) {
                    ObvToRevItem item = items.get(i);
                    if (item.selected) {
                        // Copies are sent out, so the receiver doesn't share objects the adapter
                        // keeps changing.
                        tmpItems[pos] = new ObvToRevItem();
                        tmpItems[pos].copyFrom(item);
                        storedIds.append(",").append(item.id);
                        ++pos;
                    }
                }

                // The leading comma is removed. For ids 1 and 3, ",1,3" becomes "1,3". With no
                // selection the result is "".
                String tempIds = storedIds.toString();
                if (!tempIds.isEmpty()) {
                    tempIds = tempIds.substring(1);
                }

                bundle.putParcelableArray("obv_to_rev", tmpItems);
                bundle.putString("selected", tempIds);

                // send event to delegate
                contentListener.onPositiveClick(dialog, bundle);
            }

            dialog.dismiss();
        });

        // ---------------------------------------------------------
        // get coin items
        items = loadItems();

        // show dialog with options
        ObvToRevAdapter adapter = new ObvToRevAdapter(context, items);
        ListView listView = view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);
        // No list choice mode; the checkbox listeners keep item.selected up to date.
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // A row tap flips the checkbox. Its change listener writes the new state back to the item.
        listView.setOnItemClickListener((adapterView, view1, position, l) -> {
            // get the selected checkbox
            ItemViewHolder viewHolder = (ItemViewHolder) view1.getTag();
            ObvToRevItem item = (ObvToRevItem) viewHolder.checkSelected.getTag();

            // invert selection
            viewHolder.checkSelected.setChecked(!item.selected);
        });

        return builder.create();
    }

    /**
     * Адаптер для отображения списка
     */
    private static class ObvToRevAdapter extends ArrayAdapter<ObvToRevItem> {
        private final Context context;

        ObvToRevAdapter(Context context, List<ObvToRevItem> values) {
            super(context, 0, values);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final ObvToRevItem item = getItem(position);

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
                        -> ((ObvToRevItem) newHolder.checkSelected.getTag()).selected = buttonView.isChecked());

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
                viewHolder.textId.setText(String.valueOf(item.id));
                viewHolder.textName.setText(item.name);
                viewHolder.checkSelected.setChecked(item.selected);
            }

            // Return the completed view to render on screen
            return convertView;
        }
    }
}
