/*
 * Shows a dialog that lists forms, each with a checkbox, and reports the ticked ones to listeners.
 * Callers set the album id and a string of preselected ids before the dialog is created.
 * onCreateDialog then calls loadForms, which narrows the list to forms used by coins when an album
 * id is set and marks the preselected entries. Checkbox state lives on the FormItem objects
 * themselves, so adapter rows, row taps and the OK button all read and write the same shared forms
 * list.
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

public class FormSelectDialog extends BaseDialogFragment {
    /**
     * Id list text that IdListParser reads in loadForms; empty means nothing is preselected.
     */
    private String selectedForms = "";
    /**
     * -1 lists every form, 0 lists forms used by any coin, and a positive value lists forms used
     * by coins in that album.
     */
    private long albumId = -1;
    private List<FormItem> forms;

    /**
     * Custom adapter for listing forms.
     */
    private static class FormItemAdapter extends ArrayAdapter<FormItem> {
        private final Context context;

        FormItemAdapter(Context context, List<FormItem> items) {
            super(context, 0, items);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final FormItem item = getItem(position);
            View view;
            if (convertView == null) {
                LayoutInflater inflater;
                inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.text_checkbox_row_view, parent, false);
                final ItemViewHolder holder = new ItemViewHolder();
                holder.textId = view.findViewById(R.id.textId);
                holder.textName = view.findViewById(R.id.textName);
                holder.checkSelected = view.findViewById(R.id.check);
                // The listener reads the item from the checkbox tag instead of capturing item,
                // because recycled rows get a new tag on each getView call. Toggling therefore
                // writes to whichever FormItem the row currently shows.
                holder.checkSelected.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    FormItem formItem = (FormItem) holder.checkSelected.getTag();
                    formItem.selected = buttonView.isChecked();
                });
                view.setTag(holder);
                holder.checkSelected.setTag(item);
            } else {
                view = convertView;
                ItemViewHolder holder = (ItemViewHolder) view.getTag();
                holder.checkSelected.setTag(item);
            }
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            if (holder != null) {
                holder.textId.setText(String.valueOf(item.id));
                holder.textName.setText(item.name);
                // Setting the box fires the listener, which writes the same value back to the item
                // in the tag, so the tag has to be updated before this line.
                holder.checkSelected.setChecked(item.selected);
            }
            return view;
        }
    }

    private List<FormItem> loadForms() {
        FormList list = new FormList(getActivity());
        List<FormItem> forms;
        if (albumId >= 0) {
            Database manager = Database.getInstance(getActivity());
            String query;

            // Example: albumId 5 queries the forms of coins with album=5, while albumId 0 queries
            // the forms of all coins.
            if (albumId > 0) {
                query = "select distinct A2.form from coin A2 where A2.album=" + albumId;
            } else {
                query = "select distinct A2.form from coin A2";
            }
            List<Long> selectedIds = new ArrayList<>();
            Cursor c = manager.rawQuery(query);
            if (c.moveToFirst()) {
                do {
                    selectedIds.add(Database.getLongAt(c, 0));
                } while (c.moveToNext());
            }
            c.close();
            forms = list.filterByIds(selectedIds);
        } else {
            // no album chosen, just load the list
            forms = list.getItems();
        }
        // Marks each loaded form whose id appears in selectedForms; ids that match no loaded form
        // have no effect.
        Long[] ids = IdListParser.toLongArray(IdListParser.parse(selectedForms));
        for (FormItem item : forms) {
            for (Long id : ids) {
                if (id == item.id) {
                    item.selected = true;
                    break;
                }
            }
        }
        return forms;
    }

    public void setAlbumId(long id) {
        albumId = id;
    }

    public void setSelectedForms(String ids) {
        selectedForms = ids;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        View mainView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.catalog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.text_coin_form);
        builder.setView(mainView);
        // The all-rows button exists only on cancelable dialogs. It sends an empty form array to
        // pickerListener rather than to contentListener.
        if (cancelable) {
            builder.setNeutralButton(R.string.all_rows, (d, w) -> {
                if (pickerListener != null) {
                    Bundle b = new Bundle();
                    b.putParcelableArray("form", new FormItem[0]);
                    pickerListener.onPositiveClick(d, b);
                }
                d.dismiss();
            });
        }
        builder.setPositiveButton(android.R.string.ok, (d, w) -> {
            if (contentListener != null) {
                StringBuilder ids = new StringBuilder();

                Bundle b = new Bundle();
                // Counts the ticked forms first, so the array has exactly that length. Each entry
                // is a new FormItem filled by copyFrom.
                int count = 0;
                for (FormItem item : forms) {
                    if (item.selected) {
                        count++;
                    }
                }
                FormItem[] selectedForms = new FormItem[count];
                int n = 0;
                for (int i = 0; i < forms.size(); i++) {
                    FormItem item = forms.get(i);
                    if (item.selected) {
                        selectedForms[n] = new FormItem();
                        selectedForms[n].copyFrom(item);
                        ids.append(",").append(item.id);
                        n++;
                    }
                }
                // Each id was appended with a leading comma, so the first character is dropped:
                // ticked ids 3 and 7 give ",3,7" and then "3,7". With nothing ticked, the string
                // stays empty and the array has length 0.
                String string = ids.toString();
                if (!string.isEmpty()) {
                    string = string.substring(1);
                }
                b.putParcelableArray("form", selectedForms);
                b.putString("selected", string);
                contentListener.onPositiveClick(d, b);
            }
            d.dismiss();
        });
        // Forms are loaded here, after the setters have run, and stored in the field that the OK
        // handler iterates.
        forms = loadForms();
        FormItemAdapter adapter = new FormItemAdapter(context, forms);
        ListView list = mainView.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setItemsCanFocus(false);
        list.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // A row tap flips the checkbox from the item's stored state, and the checkbox listener
        // then records the new value on the item.
        list.setOnItemClickListener((parent, view, position, id) -> {
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            FormItem item = (FormItem) holder.checkSelected.getTag();
            holder.checkSelected.setChecked(!item.selected);
        });
        return builder.create();
    }
}
