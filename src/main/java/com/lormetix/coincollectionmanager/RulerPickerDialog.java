/*
 * Picks a coin ruler from the "ruler" table and extends ResizableDialog. onCreateDialog reads the
 * CountryItem from the arguments, builds the dialog with a SimpleCursorAdapter and sets loaderId.
 * onStart wires the neutral "new" button and starts a CatalogCursorLoader that feeds the adapter.
 * Tapping a row sends a RulerItem built from the cursor to primaryListener. The neutral button
 * opens RulerEditDialog, whose result SaveRulerTask inserts before refreshRulers makes the loader
 * requery. Fields set in onCreateDialog are used by onStart and by the task, and the fragment
 * lifecycle calls onCreateDialog before onStart.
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

public class RulerPickerDialog extends ResizableDialog {

	/**
	 * Taken from the arguments; new rulers created from this picker get its id, name and
	 * description.
	 */
	private CountryItem country;

	private Database database;

	private CursorAdapter rulerAdapter;

	// create new coin ruler
	private void showEditRulerDialog()
	{
		if (getActivity() == null) return;

		// The new ruler starts with id 0L, two empty strings and the picker's country values.
		final RulerEditDialog dialog = RulerEditDialog.newInstance(new RulerItem(0L, "",
				"", country.id, country.name, country.description));
		// The edited ruler comes back under the "ruler" key and is inserted in the background.
		dialog.contentListener = (dialog1, args) -> new SaveRulerTask(this)
				.execute((RulerItem)args.getParcelable("ruler"));
		dialog.show(getActivity().getSupportFragmentManager(), "edit_row");
	}

	// async insert new ruler to DB
	private static class SaveRulerTask extends AsyncTask<RulerItem, Void, Void> {

		/**
		 * The owner is held weakly, so a closed picker can be collected; both task phases then
		 * skip their work.
		 */
		private WeakReference<RulerPickerDialog> owner;

		SaveRulerTask(RulerPickerDialog dialog)
		{
			owner = new WeakReference<>(dialog);
		}

		@Override
		protected Void doInBackground(RulerItem... values)
		{
			final RulerPickerDialog dialog = getOwner();
			if (dialog == null) return null;

			final RulerItem ruler = values[0];

			final ContentValues cv = new ContentValues();
			// Only country, name and description are written; the row id comes from insertRow.
			cv.put("country", ruler.countryId);
			cv.put("name", ruler.name);
			cv.put("description", ruler.description);

			dialog.database.insertRow("ruler", cv);

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			final RulerPickerDialog dialog = getOwner();
			// Runs on the main thread after the insert, so the reload sees the new row.
			if (dialog != null) dialog.refreshRulers();
		}

		private RulerPickerDialog getOwner()
		{
			return owner.get();
		}
	}

	// notify cursor loader of DB update
	private void refreshRulers()
	{
		// notify the ruler loader that its content changed
		final Loader<?> loader = LoaderManager.getInstance(this).getLoader(loaderId);
		// getLoader returns null if the loader was never started. Otherwise forceLoad requeries,
		// so the new ruler shows without rebuilding the dialog.
		if (loader != null) loader.forceLoad();

		// mark the ruler list for reload
		checkedItems.setChecked
				(database.getTablePosition("ruler") + 100, true);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The neutral button exists only under the same condition used in onCreateDialog(). Setting its click
		// listener after the dialog is shown stops it from dismissing the picker.
		if (canceledOnTouchOutside) {
			final AlertDialog dialog = (AlertDialog) getDialog();
			if (dialog == null) return;

			dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
					.setOnClickListener(v -> showEditRulerDialog());
		}

		// Recreated on each onStart. initLoader reuses an existing loader with the same id and
		// attaches these callbacks, so the adapter always receives its cursor.
		final LoaderManager.LoaderCallbacks<Cursor> callbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				return new CoinListFragment.CatalogCursorLoader(getActivity(), "ruler");
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				// swapCursor does not close the old cursor; the loader owns and manages it.
				rulerAdapter.swapCursor(data);
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				rulerAdapter.swapCursor(null);
			}
		};

		final LoaderManager manager = LoaderManager.getInstance(this);
		manager.initLoader(loaderId, null,
				callbacks);
		// Registers the reload flag for this loader id so that refreshRulers and later onStart
		// calls can set and read it.
		checkedItems.register(new CheckedItem(loaderId));

		// restart loader if it was marked for reload
		if (checkedItems.isChecked(loaderId)) {
			// The flag is cleared before the restart, so one mark causes only one restart.
			checkedItems.setChecked
					(loaderId, false);
			manager.restartLoader(loaderId, null,
					callbacks);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);

		final Context activity = getActivity();
		final Bundle args = getArguments();

		// Kept in a field so SaveRulerTask can insert through it from the background thread.
		database = Database.getInstance(activity);

		final LayoutInflater inflater =
				(LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.catalog, null);

		country = args.getParcelable("country");

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.text_coin_ruler);
		builder.setView(layout);
		builder.setNegativeButton(android.R.string.cancel, null);

		// With cancelable set, the positive button sends a no-argument RulerItem to
		// pickerListener. Otherwise, if dialogRef is set, the button calls dialogRef.onComplete().
		if (cancelable)
			builder.setPositiveButton(R.string.all_rows, (dialog, which) ->
			{
				if (pickerListener != null) {
					final Bundle result = new Bundle();
					result.putParcelable("ruler", new RulerItem());

					pickerListener.onPositiveClick(dialog, result);
				}
				dialog.dismiss();
			});
		else {
			if (dialogRef != null)
				builder.setPositiveButton(R.string.clear_filter, (dialog, which) ->
				{
					dialogRef.onComplete();
					dialog.dismiss();
				});
		}

		// The neutral button is created only here and only under this condition; its real listener
		// is set in onStart.
		if (canceledOnTouchOutside)
			builder.setNeutralButton(R.string.menu_new, null);

		// loader id
		loaderId = database.findTable("ruler").getPosition() + 100;

		// coin's rulers
		final String[] from = {"_id", "name", "description"};
		final int[] to = {R.id.textId, R.id.textName, R.id.textDescription};
		// Starts with a null cursor, which onLoadFinished replaces once the ruler query returns.
		rulerAdapter = new androidx.cursoradapter.widget.SimpleCursorAdapter(activity, R.layout.text_2row_view,
				null, from, to, 0);

		final ListView listView = layout.findViewById(android.R.id.list);
		listView.setAdapter(rulerAdapter);

		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setTextFilterEnabled(true);

		listView.setOnItemClickListener((parent, view, position, id) ->
		{
			final Dialog dialog = getDialog();
			if (dialog == null) return;

			if (primaryListener != null) {
				final Bundle result = new Bundle();
				final Cursor ruler = (Cursor)parent.getItemAtPosition(position);
				// The adapter item at the clicked position is the cursor moved to that row, so the
				// RulerItem reads its values from the tapped ruler.
				result.putParcelable("ruler", new RulerItem(ruler));

				primaryListener.onPositiveClick(dialog, result);
			}
			dialog.dismiss();
		});

		return builder.create();
	}
}
