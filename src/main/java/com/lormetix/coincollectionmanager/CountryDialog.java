/*
 * Shows a country picker: a filterable list of country rows loaded by a catalog cursor loader,
 * with extra buttons chosen by the cancelable, canceledOnTouchOutside and clearFilterListener
 * settings. onCreateDialog builds the view and the adapter and sets loaderId. onStart runs later,
 * wires the neutral button and starts the loader whose results fill that adapter. Tapping a row
 * passes a CountryItem built from the cursor to primaryListener and closes the dialog. The neutral
 * button opens EditCountryDialog; CountryUpdateTask inserts the result, and reloadCountries forces
 * a reload and flags the related loaders in the registry.
 */
package com.lormetix.coincollectionmanager;

import androidx.loader.content.Loader;

import androidx.loader.app.LoaderManager;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.cursoradapter.widget.CursorAdapter;

import com.lormetix.common.CheckedItem;

import java.lang.ref.WeakReference;

/**
 * Create a simple streamlined dialog to allow selecting
 * a country.
 */
public class CountryDialog extends ResizableDialog {
    /**
     * Created in onCreateDialog. The loader callbacks, the text watcher and the filter all use it,
     * so it must exist before onStart.
     */
    private CursorAdapter adapter;
    private Database db;

    /**
     * Opens the editor on an empty CountryItem. On confirm, the edited item comes back under
     * "country" and is inserted in the background.
     */
    private void showAddDialog() {
        Activity activity = getActivity();
        if(activity == null)
            return;

        EditCountryDialog dialog = EditCountryDialog.newInstance(new CountryItem());
        dialog.contentListener = (dialogInterface, bundle) -> {
            final CountryItem item = (CountryItem) bundle.getParcelable("country");
            new CountryUpdateTask(CountryDialog.this).execute(item);
        };
        dialog.show(getActivity().getSupportFragmentManager(), "edit_row");
    }
    /**
     * Forces the country loader when it exists. It then flags the mint and munit entries (plain
     * and plus 100), the coin entry, and the country entry plus 100. That last one equals this
     * dialog's own loaderId, so the next onStart restarts it as well.
     */
    private void reloadCountries() {
        Loader loader = LoaderManager.getInstance(this).getLoader(loaderId);
        if (loader != null) {
            loader.forceLoad();
        }
        checkedItems.setChecked(db.getTablePosition("munit"), true);
        checkedItems.setChecked(db.getTablePosition("munit") + 100, true);
        checkedItems.setChecked(db.getTablePosition("mint"), true);
        checkedItems.setChecked(db.getTablePosition("mint") + 100, true);
        checkedItems.setChecked(db.getTablePosition("country") + 100, true);
        checkedItems.setChecked(db.getTablePosition("coin"), true);
    }
    /*
     * The neutral button opens the dialog for a new country;
     * then the country loader is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The neutral button exists only under this flag, matching the check in onCreateDialog().
        if(canceledOnTouchOutside) {
            final AlertDialog dialog = (AlertDialog) getDialog();
            if (dialog == null)
                return;

            dialog.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddDialog();
                }
            });
        }

        LoaderManager.LoaderCallbacks<Cursor> callbacks;
        // A new callbacks object is created on each run; its results feed the adapter built in
        // onCreateDialog().
        callbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                public Loader<Cursor> onCreateLoader(int loaded, Bundle args) {
                    return new CoinListFragment.CatalogCursorLoader(CountryDialog.this.getActivity(), "country");
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                    adapter.swapCursor(data);
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                    adapter.swapCursor(null);
                }
            };
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        // initLoader reuses an existing loader for this id. A fresh query happens only when the
        // registry flag is set and is then cleared, as below.
        loaderManager.initLoader(loaderId, null, callbacks);
        checkedItems.register(new CheckedItem(loaderId));
        if(checkedItems.isChecked(loaderId)) {
            checkedItems.setChecked(loaderId, false);
            loaderManager.restartLoader(loaderId, null, callbacks);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Activity activity = getActivity();
        // getActivity is used without a null check, so this must run while the dialog is attached.
        db = Database.getInstance(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.catalog, null, false);
        ViewGroup panel = (ViewGroup)view.findViewById(R.id.filterPanel);
        panel.setVisibility(View.VISIBLE);
        View filter = inflater.inflate(R.layout.filter_text_row_view, panel, false);
        panel.addView(filter);
        TextView filterText = (TextView)view.findViewById(R.id.filterText);
        filterText.setHint(R.string.search);
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke runs the adapter's FilterQueryProvider with the full current
                // text.
                adapter.getFilter().filter(s.toString());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.text_coin_country);
        builder.setView(view);

        builder.setNegativeButton(android.R.string.cancel, null);
        // When cancelable, the positive button offers "all rows" and sends an empty CountryItem to
        // pickerListener. Otherwise, when clearFilterListener is set, the button clears the filter
        // instead. Without either, there is no positive button.
        if(cancelable) {
            builder.setPositiveButton(R.string.all_rows, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (pickerListener != null) {
                        // create intent data for listener to call back
                        Bundle bundle = new Bundle();
                        CountryItem country = new CountryItem();
                        bundle.putParcelable("country", country);
                        pickerListener.onPositiveClick(dialog, bundle);
                    }
                    dialog.dismiss();
                }
            });
        } else if(clearFilterListener != null) {
            builder.setPositiveButton(R.string.clear_filter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearFilterListener.onComplete();
                    dialog.dismiss();
                }
            });
        }
        // The neutral button exists only with canceledOnTouchOutside, the same check that installs
        // its handler in onStart(). The null listener given here is replaced there.
        if(canceledOnTouchOutside) {
            builder.setNeutralButton(R.string.menu_new, null);
        }

        // init loader
        loaderId = db.findTable("country").getPosition() + 100;

        // create dialog list items
        String[] from = { "_id",
                "name",
                "description"};
        int[] to = { R.id.textId,
                R.id.textName, R.id.textDescription };
        final BaseTable table = db.findTable("country");
        // Starts with no cursor; the loader started in onStart fills it. Columns map by order:
        // _id, name and description to textId, textName and textDescription.
        adapter = new androidx.cursoradapter.widget.SimpleCursorAdapter(
                activity,
                R.layout.text_2row_view,
                null, from, to, 0);

        // Sets a temporary where clause on the table object, builds the SQL, then resets the
        // clause before querying, so later getSql calls are unfiltered. For example, typing O'Neil
        // gives "A1.name like '%O''Neil%' OR A1.description like '%O''Neil%'".
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                // quotes are doubled so the text stays inside the SQL string literal
                String pattern = String.valueOf(constraint).replace("'", "''");
                table.setWhereClause("A1.name like '%" + pattern + "%'" +
                        " OR " +
                        "A1.description like '%" + pattern + "%'");
                String sql = db.findTable("country").getSql();
                table.setWhereClause(null);
                return db.rawQuery(sql);
            }
        });

        ListView listView = (ListView)view.findViewById(android.R.id.list);
        listView.setTextFilterEnabled(true);

        // The empty-state view is added to the list's parent so it can take the list's place when
        // there are no rows.
        View emptyView = inflater.inflate(R.layout.empty_list, null, false);
        ((ViewGroup)listView.getParent()).addView(emptyView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        listView.setEmptyView(emptyView);

        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setTextFilterEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> listView, View view, final int position,
                                    long id) {
                final Dialog dialog = getDialog();
                if (dialog == null)
                    return;

                if (primaryListener != null) {
                    // create intent data for listener to call back
                    Bundle bundle = new Bundle();
                    // The list item is the cursor moved to this position, and CountryItem reads
                    // the row from it.
                    Cursor item = (Cursor)listView.getItemAtPosition(position);
                    bundle.putParcelable("country", new CountryItem(item));

                    primaryListener.onPositiveClick(dialog, bundle);
                }
                // close dialog on click
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    /*
     * Inserts a new country row and reloads the lists.
     */
    private static class CountryUpdateTask extends AsyncTask<CountryItem, Void, Void> {
        /**
         * Weak reference so the task does not keep the dialog alive; if the dialog is gone,
         * nothing is inserted or reloaded.
         */
        private WeakReference<CountryDialog> fragmentRef;

        CountryUpdateTask(CountryDialog context) {
            this.fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(CountryItem... items) {
            CountryDialog dialog = getDialog();
            if (dialog == null)
                return null;

            // Only the first item is used, and only its name and description are written, so the
            // database assigns the id.
            CountryItem item = items[0];
            ContentValues values = new ContentValues();
            values.put("name", item.name);
            values.put("description", item.description);
            dialog.db.insertRow("country", values);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            CountryDialog dialog = getDialog();
            if (dialog == null)
                return;

            dialog.reloadCountries();
        }

        private CountryDialog getDialog(){
            return fragmentRef.get();
        }
    }
}
