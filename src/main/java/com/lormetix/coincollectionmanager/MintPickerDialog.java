/*
 * Shows the mints of one country in a list dialog and hands the tapped mint to the picker's
 * listeners. onCreateDialog must run first: it reads the "country" argument, picks the buttons
 * from the inherited cancelable and canceledOnTouchOutside flags, derives loaderId and creates the
 * adapter. onStart then starts the loader that fills that adapter and wires the "new" button to
 * MintEditDialog. A saved mint is inserted by MintInsertTask off the main thread, and its
 * onPostExecute calls restartLoader so the list shows the new row. A checked flag in checkedItems,
 * keyed by loader id, makes a later onStart restart the loader.
 */
package com.lormetix.coincollectionmanager;

import androidx.loader.app.LoaderManager;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;

import com.lormetix.common.CheckedItem;

import java.lang.ref.WeakReference;

public class MintPickerDialog extends ResizableDialog {
    /**
     * Created without a cursor in onCreateDialog; the loader callbacks in onStart swap cursors in
     * and out.
     */
    private CursorAdapter adapter;
    /**
     * Read from the arguments in onCreateDialog; new mints are created under this country.
     */
    private CountryItem country;
    private Database database;

    /**
     * The new MintItem has id 0 and an empty name and carries the current country's id, name and
     * description, so the edit dialog starts blank for this country.
     */
    private void showAddMintDialog() {
        if (getActivity() == null) {
            return;
        }

        final MintEditDialog dialog = MintEditDialog.newInstance(new MintItem(0L, "",
                country.id, country.name, country.description));
        // The edited item comes back under "mint" and is inserted on a background task, which
        // holds this picker only weakly.
        dialog.contentListener = (di, bundle) -> {
            final MintItem item = bundle.getParcelable("mint");
            new MintPickerDialog.MintInsertTask(this).execute(item);
        };
        dialog.show(getActivity().getSupportFragmentManager(), "edit_row");
    }

    /**
     * forceLoad refreshes the loader that is already running. Setting the flag for the mint table
     * position plus 100 makes the next onStart of a picker using that loader id restart its loader
     * and clear the flag.
     */
    private void restartLoader() {
        final Loader loader = LoaderManager.getInstance(this)
                .getLoader(loaderId);
        if (loader != null) {
            loader.forceLoad();
        }

        checkedItems.setChecked(database.getTablePosition("mint")
                + 100, true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The neutral button exists only when canceledOnTouchOutside is set. Its listener is
        // attached here because AlertDialog creates its buttons only once shown, and a listener
        // set on the button itself does not dismiss the picker.
        if (canceledOnTouchOutside) {
            final androidx.appcompat.app.AlertDialog alertDialog =
                    (androidx.appcompat.app.AlertDialog) getDialog();
            if (alertDialog == null) {
                return;
            }

            alertDialog.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(view -> showAddMintDialog());
        }

        // Loads the mint catalog through CatalogCursorLoader. Swapping in null on reset stops the
        // adapter from reading a cursor the loader is about to close.
        LoaderManager.LoaderCallbacks<Cursor> callbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CoinListFragment.CatalogCursorLoader(getActivity(), "mint");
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
        // initLoader reuses an existing loader with this id, so returning to the dialog keeps its
        // data. The CheckedItem is registered before its flag is read.
        loaderManager.initLoader(loaderId, null, callbacks);
        checkedItems.register(new CheckedItem(loaderId));

        // A flag left set by restartLoader means the data changed, so the loader is rebuilt and
        // the flag cleared.
        if (checkedItems.isChecked(loaderId)) {
            checkedItems.setChecked(loaderId, false);
            loaderManager.restartLoader(loaderId, null, callbacks);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        final Context context = getActivity();
        final Bundle arguments = getArguments();
        // The database is needed below to derive loaderId from the mint table position.
        database = Database.getInstance(context);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Activity.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.catalog, null);

        // Callers must pass a "country" parcel; its id seeds every mint added from this dialog.
        country = arguments.getParcelable("country");

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle(R.string.text_coin_mint);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);

        // With cancelable set, the positive button reports an empty MintItem under "mint".
        // Otherwise a clear-filter button appears only if clearFilterListener was set; both paths
        // dismiss the dialog.
        if (cancelable) {
            builder.setPositiveButton(R.string.all_rows,
                    (dialog, id) -> {
                        if (allRowsListener != null) {
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("mint", new MintItem());
                            allRowsListener.onPositiveClick(dialog, bundle);
                        }
                        dialog.dismiss();
                    });
        } else {
            if (clearFilterListener != null) {
                builder.setPositiveButton(R.string.clear_filter,
                        (dialog, id) -> {
                            clearFilterListener.onComplete();
                            dialog.dismiss();
                        });
            }
        }
        if (canceledOnTouchOutside) {
            // Added with no listener; onStart attaches the real one.
            builder.setNeutralButton(R.string.menu_new, null);
        }

        // The loader id is the mint table position plus 100, so position 3 gives loader id 103.
        loaderId = database.findTable("mint").getPosition()
                + 100;

        // Maps the _id and name cursor columns, in the same order, to the two text views of each
        // row.
        String[] adapterFrom = {"_id", "name"};
        int[] adapterTo = {R.id.textId, R.id.textName};

        adapter = new androidx.cursoradapter.widget.SimpleCursorAdapter(
                context,
                R.layout.text_row_view,
                null,
                adapterFrom,
                adapterTo,
                0);

        ListView lv = view.findViewById(android.R.id.list);
        lv.setAdapter(adapter);
        lv.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        lv.setTextFilterEnabled(true);
        // For a cursor adapter, getItemAtPosition returns the shared cursor moved to the tapped
        // row, and MintItem reads that row. The dialog closes even when no listener is set.
        lv.setOnItemClickListener((parent, v, position, id) -> {
            Dialog pickerDialog = getDialog();
            if (pickerDialog == null) {
                return;
            }

            if (itemSelectListener != null) {
                Bundle bundle = new Bundle();
                Cursor item = (Cursor) parent.getItemAtPosition(position);
                bundle.putParcelable("mint", new MintItem(item));
                itemSelectListener.onPositiveClick(pickerDialog, bundle);
            }
            pickerDialog.dismiss();
        });

        return builder.create();
    }

    /**
     * Holds the picker through a WeakReference so a running insert does not keep a closed dialog
     * in memory; both steps do nothing once it has been collected.
     */
    private static class MintInsertTask
            extends AsyncTask<MintItem, Void, Void> {
        private WeakReference<MintPickerDialog> fragmentRef;

        MintInsertTask(final MintPickerDialog fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(MintItem... params) {
            final MintPickerDialog fragment = getFragment();
            if (fragment == null) {
                return null;
            }

            // Only the first item is used. The row gets just country_id and name, so the item's id
            // is not written.
            final MintItem item = params[0];

            ContentValues cv = new ContentValues();
            cv.put("country_id", Long.valueOf(item.countryId));
            cv.put("name", item.name);

            fragment.database.insertRow("mint", cv);
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            final MintPickerDialog fragment = getFragment();
            if (fragment != null) {
                fragment.restartLoader();
            }
        }

        private MintPickerDialog getFragment() {
            return fragmentRef.get();
        }
    }
}
