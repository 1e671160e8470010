/*
 * Lists the rows of the category table in an alert dialog and hands the tapped row back as a
 * CategoryItem stored under "category". onCreateDialog builds the views and sets loaderId.
 * onStart, which runs afterwards, wires the neutral button and starts the cursor loader for that
 * id. A new category from the edit dialog is inserted on a background task, which then calls
 * reloadCategories. That raises a flag, and the next onStart turns the flag into a loader restart.
 */
package com.lormetix.coincollectionmanager;

import androidx.loader.app.LoaderManager;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;

import com.lormetix.common.CheckedItem;

import java.lang.ref.WeakReference;

public class CategoryPickerDialog extends LoaderDialogFragment {
	private CursorAdapter categoryAdapter;
	private Database database;

	/**
	 * Seeds the editor with an empty CategoryItem, and whatever it reports back is saved by
	 * SaveCategoryTask. Returns early when the fragment is detached, because both the context and
	 * the fragment manager come from the activity.
	 */
	private void openEditDialog() {
		Context context = getActivity();
		if (context == null) {
			return;
		}
		CategoryEditDialog dialog = CategoryEditDialog.newInstance(new CategoryItem());
		dialog.contentListener = (dialogInterface, args) -> {
			CategoryItem item = args.getParcelable("category");
			new SaveCategoryTask(this).execute(item);
		};
		dialog.show(getActivity().getSupportFragmentManager(), "edit_row");
	}

	/**
	 * The loader id and the reload flag key are both the category table position plus 100,
	 * matching onCreateDialog().
	 */
	private void reloadCategories() {
		// reload category
		Loader l_category = LoaderManager.getInstance(this).getLoader(loaderId);
		// The loader exists only once onStart has called initLoader. Without it there is nothing
		// to refresh now, and the flag below still asks the next onStart to reload.
		if (l_category != null) {
			l_category.forceLoad();
		}
		checkedItems.setChecked(database.getTablePosition("category") + 100, true);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The button added with a null listener in onCreateDialog() gets its click handler here, once the
		// dialog exists.
		if (canceledOnTouchOutside) {
			final AlertDialog d = (AlertDialog) getDialog();
			if (d == null) {
				return;
			}
			// Setting the listener on the button itself replaces AlertDialog's default click
			// handling, so opening the editor does not dismiss the picker.
			Button button = d.getButton(DialogInterface.BUTTON_NEUTRAL);
			button.setOnClickListener(v -> openEditDialog());
		}

		// A finished load swaps the new cursor into the adapter, and a reset swaps in null so the
		// adapter drops the old cursor.
		LoaderManager.LoaderCallbacks<Cursor> callback = new LoaderManager.LoaderCallbacks<Cursor>() {
			@Override
			public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
				return new CoinListFragment.CatalogCursorLoader(getActivity(), "category");
			}

			@Override
			public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor c) {
				categoryAdapter.swapCursor(c);
			}

			@Override
			public void onLoaderReset(Loader<Cursor> cursorLoader) {
				categoryAdapter.swapCursor(null);
			}
		};

		LoaderManager loaderManager = LoaderManager.getInstance(this);
		loaderManager.initLoader(loaderId, null, callback);

		checkedItems.register(new CheckedItem(loaderId));
		// A pending request from reloadCategories is consumed here: the flag is cleared first,
		// then the loader is restarted, so each request causes one fresh query.
		if (checkedItems.isChecked(loaderId)) {
			checkedItems.setChecked(loaderId, false);
			loaderManager.restartLoader(loaderId, null, callback);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ListView listView;
		super.onCreateDialog(savedInstanceState);

		Context context = getActivity();
		database = Database.getInstance(context);

		LayoutInflater adbInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@SuppressLint("InflateParams")
		View eulaLayout = adbInflater.inflate(R.layout.catalog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.text_coin_category);
		builder.setView(eulaLayout);

		builder.setNegativeButton(android.R.string.cancel, null);

		// When cancelable, the positive button reports an empty CategoryItem meaning all rows.
		// Otherwise a clear-filter button appears only if dialogRef is set.
		if (cancelable) {
			builder.setPositiveButton(R.string.all_rows, (dialog, id) -> {
				if (pickerListener != null) {
					Bundle args = new Bundle();
					args.putParcelable("category", new CategoryItem());
					pickerListener.onPositiveClick(dialog, args);
				}
				dialog.dismiss();
			});
		} else {
			if (dialogRef != null) {
				builder.setPositiveButton(R.string.clear_filter, (dialog, id) -> {
					dialogRef.onComplete();
					dialog.dismiss();
				});
			}
		}

		if (canceledOnTouchOutside) {
			// The button exists only under the same canceledOnTouchOutside condition that onStart
			// checks before looking it up.
			builder.setNeutralButton(R.string.menu_new, null);
		}

		// This matches the key that reloadCategories derives through getTablePosition: position p
		// gives p + 100.
		loaderId = database.findTable("category").getPosition() + 100;

		// Columns and view ids pair by index: "_id" fills textId and "name" fills textName. The
		// adapter starts without a cursor until the first load finishes.
		String[] LIST_COLUMNS = new String[]{"_id", "name"};
		int[] LIST_ROW_ENTRIES = new int[]{R.id.textId, R.id.textName};

		categoryAdapter = new androidx.cursoradapter.widget.SimpleCursorAdapter(
				context, R.layout.text_row_view, null, LIST_COLUMNS, LIST_ROW_ENTRIES, 0);
		listView = eulaLayout.findViewById(android.R.id.list);
		listView.setAdapter(categoryAdapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setTextFilterEnabled(true);
		// Builds a CategoryItem from the cursor row under the tapped position, then closes the
		// picker. The tap is ignored if the dialog is already gone.
		listView.setOnItemClickListener((parent, view, position, id) -> {
			Dialog dialog = getDialog();
			if (dialog == null) {
				return;
			}
			if (primaryListener != null) {
				Bundle args = new Bundle();
				Cursor cur = (Cursor) parent.getItemAtPosition(position);
				args.putParcelable("category", new CategoryItem(cur));
				primaryListener.onPositiveClick(dialog, args);
			}

			dialog.dismiss();
		});
		return builder.create();
	}

	/**
	 * Holds the fragment weakly so a pending insert does not keep a closed dialog alive. If the
	 * fragment has been collected, both steps do nothing.
	 */
	private static class SaveCategoryTask extends AsyncTask<CategoryItem, Void, Void> {
		private WeakReference<CategoryPickerDialog> fragmentRef;

		SaveCategoryTask(CategoryPickerDialog fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected Void doInBackground(CategoryItem... params) {
			CategoryPickerDialog fragment = getFragment();
			if (fragment == null) {
				return null;
			}

			// Only the first item's name is stored; the row id comes from the insert.
			CategoryItem item = params[0];

			ContentValues values = new ContentValues();
			values.put("name", item.name);

			fragment.database.insertRow("category", values);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			CategoryPickerDialog fragment = getFragment();
			if (fragment != null) {
				fragment.reloadCategories();
			}
		}

		private CategoryPickerDialog getFragment() {
			return fragmentRef.get();
		}
	}
}
