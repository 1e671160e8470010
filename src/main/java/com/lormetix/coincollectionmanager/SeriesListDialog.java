/*
 * Shows the series rows in a list dialog, returns the one picked, and can add a series under the
 * country given in the "country" argument. onCreateDialog builds the buttons, list and adapter and
 * sets loaderId. onStart then attaches the new-button handler and starts or restarts the series
 * loader, whose cursor feeds the adapter. A series from EditSeriesDialog is inserted by
 * SaveSeriesTask on a background thread, after which reloadSeries reloads the list. The inherited
 * cancelable and canceledOnTouchOutside flags pick the buttons: all rows or clear filter, and new.
 */
package com.lormetix.coincollectionmanager;

import androidx.loader.app.LoaderManager;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;

import com.lormetix.common.CheckedItem;

import java.lang.ref.WeakReference;

public class SeriesListDialog extends ResizableDialog {
	private CursorAdapter cursorAdapter;
	private Database database;
	/**
	 * Read from the arguments; new series are created with its id, name and description.
	 */
	private CountryItem country;

	private void showEditSeriesDialog() {
		if (getActivity() == null)
			return;

		// The new series starts with row ID 0, an empty name and this dialog's country.
		EditSeriesDialog editDialog = EditSeriesDialog.newInstance(new SeriesItem(0, "", country.id, country.name, country.description));

		//Edit dialog listeners
		editDialog.contentListener = (newDialog, args) -> {
			SeriesItem seriesItem = args.getParcelable("series");
			new SaveSeriesTask(SeriesListDialog.this).execute(seriesItem);
		};

		editDialog.show(getActivity().getSupportFragmentManager(), "edit_row");
	}

	//Saves the series in the background
	private static class SaveSeriesTask extends AsyncTask<SeriesItem, Void, Void> {
		private WeakReference<SeriesListDialog> activity;

		SaveSeriesTask(SeriesListDialog activity) {
			this.activity = new WeakReference<>(activity);
		}

		@Override
		protected Void doInBackground(SeriesItem... seriesItem) {
			SeriesListDialog activity = getActivity();
			if (activity == null)
				return null;

			//Insert user defined series from the dialog
			SeriesItem item = seriesItem[0];
			ContentValues values = new ContentValues();
			values.put("country", item.countryId);
			values.put("name", item.name);
			// Only country and name are written; the row ID comes from the insert.
			activity.database.insertRow("series", values);

			return null;
		}

		@Override
		protected void onPostExecute(Void element) {
			super.onPostExecute(element);
			SeriesListDialog activity = getActivity();
			if (activity != null)
				activity.reloadSeries();
		}

		private SeriesListDialog getActivity() {
			return activity.get();
		}
	}

	private void reloadSeries() {
		// Forcing the existing loader reloads this list at once. The flag uses the table position
		// plus 100, the same form loaderId is built from.
		Loader cursorLoader = LoaderManager.getInstance(this).getLoader(loaderId);
		if (cursorLoader != null)
			cursorLoader.forceLoad();
		checkedItems.setChecked(database.getTablePosition("series")+100, true);
	}
		
	@Override
	public void onStart() {
		super.onStart();

		//Override button listeners to prevent dismissal
		if (canceledOnTouchOutside) {
			// Buttons exist only once the dialog is shown, so the handler is set here. Setting it
			// on the button itself keeps a click from dismissing the dialog.
			AlertDialog dialog = (AlertDialog)getDialog();
			if (dialog == null) return;
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> showEditSeriesDialog());
		}
			
		// The loader lives under loaderId, the series table position plus 100, which
		// onCreateDialog sets before onStart runs; CategoryListFragment uses a bare table
		// position.
		LoaderManager.LoaderCallbacks<Cursor> catalogCursorLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
			@Override
			public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
				return new CoinListFragment.CatalogCursorLoader(getActivity(), "series");
			}
			
			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				cursorAdapter.swapCursor(null);
			}
			
			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				cursorAdapter.swapCursor(data);
			}
		};
		
		LoaderManager m = LoaderManager.getInstance(this);
		// initLoader reuses an existing loader with this ID, so a set flag needs restartLoader
		// below to query again.
		m.initLoader(loaderId, null, catalogCursorLoader);
		
		//Initialize checked items for single select dialog
		checkedItems.register(new CheckedItem(loaderId));
		//Reload the series if necessary
		if (checkedItems.isChecked(loaderId)) {
			// Clearing the flag first means later starts do not reload again until something sets
			// it.
			checkedItems.setChecked(loaderId, false);
			m.restartLoader(loaderId, null, catalogCursorLoader);
		}
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		Context context = getActivity();
		Bundle args = getArguments();
		database = Database.getInstance(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.catalog, null);

		country = args.getParcelable("country");

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.text_coin_series);
		builder.setView(v);
		
		//Build the dialog for single select or all rows select
		builder.setNegativeButton(android.R.string.cancel, null);
		// With cancelable set, the positive button sends an empty SeriesItem through
		// pickerListener to mean every row. Otherwise it clears the filter, and then only when
		// clearFilterListener is set.
		if (cancelable) {
			builder.setPositiveButton(R.string.all_rows, (dialogInterface, which) -> {
				//Post the "[all rows]" value to the passed in interface
				if (pickerListener != null) {
					Bundle args1 = new Bundle();
					args1.putParcelable("series", new SeriesItem());
					pickerListener.onPositiveClick(dialogInterface, args1);
				}
				
				dialogInterface.dismiss();
			});
		}
		else {
			//Filter
			if (clearFilterListener != null)
				builder.setPositiveButton(R.string.clear_filter, (dialogInterface, which) -> {
					//Tell the calling fragment to reset its filter
					clearFilterListener.onComplete();
					dialogInterface.dismiss();
				});
		}
		
		//Add capability to add and edit series
		if (canceledOnTouchOutside) {
			// The real handler is attached in onStart(), so a click here does not dismiss.
			builder.setNeutralButton(R.string.menu_new, null);
		}
		
		//Offset the loader ID from the table position
		loaderId = database.findTable("series").getPosition()+100;

		String[] from = { "_id", "name" };
		int[] to = { R.id.textId, R.id.textName };

		cursorAdapter = new androidx.cursoradapter.widget.SimpleCursorAdapter(context, R.layout.text_row_view, null, from, to, 0);
		
		ListView list = v.findViewById(android.R.id.list);
		list.setAdapter(cursorAdapter);
		
		//Rows are picked by click, not by checked state
		list.setChoiceMode(ListView.CHOICE_MODE_NONE);
		list.setTextFilterEnabled(true);
		
		//Set listener for single select
		list.setOnItemClickListener((adapterView, listView, index, id) -> {
			Dialog dialog = getDialog();
			if (dialog == null)
				return;
			if (primaryListener != null) {
				Bundle args12 = new Bundle();
				// The clicked row's cursor becomes a SeriesItem; the dialog is dismissed whether
				// or not primaryListener is set.
				Cursor cursor = (Cursor) adapterView.getItemAtPosition(index);
				args12.putParcelable("series", new SeriesItem(cursor));
				primaryListener.onPositiveClick(dialog, args12);
			}
			dialog.dismiss();
		});

		return builder.create();
	}

}
