package com.lormetix.coincollectionmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * Адаптер для отображения списка строк в выпадающем списке
 */
public class SimpleSpinnerAdapter extends ArrayAdapter<String> {
    private final Context context;

    /**
     * Shared settings are read on every drop-down bind, so a theme change shows up on the next
     * rows drawn.
     */
    private Preferences settings = Preferences.getInstance();

    SimpleSpinnerAdapter(Context context, String[] values) {
        // Resource 0 is unused, because bindView inflates the layout passed in by each caller.
        super(context, 0, values);
        this.context = context;
    }

    /**
     * Both the closed spinner and its drop-down use this. A recycled convertView must have been
     * inflated here, since its tag is cast to ItemViewHolder.
     */
    private View bindView(int position, View convertView,
                          ViewGroup parent, int resource) {
        // Get the data item for this position
        String item = getItem(position);
        ItemViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {
            // If there's no view to re-use, inflate a brand new view for row
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
            // ... cache views for speed
            viewHolder = new ItemViewHolder();
            viewHolder.textName = convertView.findViewById(android.R.id.text1);
            // ... view cached into the view as a tag
            convertView.setTag(viewHolder);
        } else {
            // View is being recycled, retrieve the viewHolder object from tag
            viewHolder = (ItemViewHolder) convertView.getTag();
        }

        viewHolder.textName.setText(item);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = bindView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
        // themeMode 2 - dark
        if (settings.themeMode == 2) {
            view.setBackgroundResource(R.drawable.preference_list_selector_dark);
        } else {
            view.setBackgroundResource(R.drawable.preference_list_selector_light);
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, android.R.layout.simple_spinner_item);
    }
}
