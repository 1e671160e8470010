package com.lormetix.coincollectionmanager;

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

import c.g.a.a;
import c.m.b.c_2;

import com.lormetix.common.CheckedItem;

import java.lang.ref.WeakReference;

/**
 * Picker dialog listing the rulers of one country from a cursor loader; new rulers can be added
 * from the dialog.
 */
public class RulerPickerDialog extends ResizableDialog {

	private CountryItem country;

	private Database database;

	private a rulerAdapter;

	// create new coin ruler
	private void showEditRulerDialog()
	{
		// Returns early without an attached host, since the edit dialog needs its fragment
		// manager.
		if (f() == null) return;

		// Id 0 with empty name and description marks a new ruler bound to the country this picker
		// was opened for.
		final RulerEditDialog dialog = RulerEditDialog.newInstance(new RulerItem(0L, "",
				"", country.id, country.name, country.description));
		// The edited ruler is inserted off the main thread; the list is refreshed when the insert
		// finishes.
		dialog.contentListener = (dialog1, args) -> new SaveRulerTask(this)
				.execute((RulerItem)args.getParcelable("ruler"));
		dialog.a(f().g(), "edit_row");
	}

	// async insert new ruler to DB
	private static class SaveRulerTask extends AsyncTask<RulerItem, Void, Void> {

		private WeakReference<RulerPickerDialog> owner;

		SaveRulerTask(RulerPickerDialog dialog)
		{
			owner = new WeakReference<>(dialog);
		}

		@Override
		protected Void doInBackground(RulerItem... values)
		{
			final RulerPickerDialog dialog = getOwner();
			// If the dialog is already gone, the insert is skipped entirely.
			if (dialog == null) return null;

			final RulerItem ruler = values[0];

			final ContentValues cv = new ContentValues();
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
		final c_2<?> loader = c.m.a.a.a(this).a(themeResId);
		if (loader != null) loader.e();

		// mark the ruler list for reload
		eventBus.a
				(database.getTableVersion("ruler") + 100, true);
	}

	@Override
	public void Y() {
		super.Y();

		// The neutral button exists only under the same condition used in n(). Setting its click
		// listener after the dialog is shown stops it from dismissing the picker.
		if (canceledOnTouchOutside) {
			final AlertDialog dialog = (AlertDialog) p0();
			if (dialog == null) return;

			dialog.b(DialogInterface.BUTTON_NEUTRAL)
					.setOnClickListener(v -> showEditRulerDialog());
		}

		final c.m.a.a.a_2<Cursor> callbacks = new c.m.a.a.a_2<Cursor>() {

			@Override
			public c_2<Cursor> a(int id, Bundle args) {
				return new CoinListFragment.CatalogCursorLoader(f(), "ruler");
			}

			@Override
			public void a(c_2<Cursor> loader, Cursor data) {
				rulerAdapter.swapCursor(data);
			}

			@Override
			public void a(c_2<Cursor> loader) {
				rulerAdapter.swapCursor(null);
			}
		};

		final c.m.a.a manager = c.m.a.a.a(this);
		manager.a(themeResId, null,
				callbacks);
		eventBus.a(new CheckedItem(themeResId));

		// restart loader if it was marked for reload
		if (eventBus.a(themeResId)) {
			eventBus.a
					(themeResId, false);
			manager.b(themeResId, null,
					callbacks);
		}
	}

	@Override
	public Dialog n(Bundle savedInstanceState) {
		super.n(savedInstanceState);

		final Context activity = f();
		final Bundle args = k();

		database = Database.getInstance(activity);

		final LayoutInflater inflater =
				(LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.catalog, null);

		country = args.getParcelable("country");

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.b(R.string.text_coin_ruler);
		builder.b(layout);
		builder.a(android.R.string.cancel, null);

		if (cancelable)
			builder.c(R.string.all_rows, (dialog, which) ->
			{
				if (pickerListener != null) {
					final Bundle result = new Bundle();
					result.putParcelable("ruler", new RulerItem());

					pickerListener.a(dialog, result);
				}
				dialog.dismiss();
			});
		else {
			if (dialogRef != null)
				builder.c(R.string.clear_filter, (dialog, which) ->
				{
					dialogRef.a();
					dialog.dismiss();
				});
		}

		if (canceledOnTouchOutside)
			builder.b(R.string.menu_new, null);

		// loader id
		themeResId = database.findTable("ruler").h() + 100;

		// coin's rulers
		final String[] from = {"_id", "name", "description"};
		final int[] to = {R.id.textId, R.id.textName, R.id.textDescription};
		rulerAdapter = new c.g.a.d_2(activity, R.layout.text_2row_view,
				null, from, to, 0);

		final ListView listView = layout.findViewById(android.R.id.list);
		listView.setAdapter(rulerAdapter);

		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setTextFilterEnabled(true);

		// Builds the result from the cursor row under the tap. The dialog closes even when no
		// listener is set.
		listView.setOnItemClickListener((parent, view, position, id) ->
		{
			final Dialog dialog = p0();
			if (dialog == null) return;

			if (primaryListener != null) {
				final Bundle result = new Bundle();
				final Cursor ruler = (Cursor)parent.getItemAtPosition(position);
				result.putParcelable("ruler", new RulerItem(ruler));

				primaryListener.a(dialog, result);
			}
			dialog.dismiss();
		});

		return builder.a();
	}
}
