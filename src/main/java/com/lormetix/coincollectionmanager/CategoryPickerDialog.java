package com.lormetix.coincollectionmanager;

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

import androidx.appcompat.app.b;

import c.g.a.a;
import c.m.b.c_2;

import com.lormetix.common.CheckedItem;

import java.lang.ref.WeakReference;

public class CategoryPickerDialog extends LoaderDialogFragment {
	private a categoryAdapter;
	private Database database;

	private void openEditDialog() {
		Context context = f();
		if (context == null) {
			return;
		}
		CategoryEditDialog dialog = CategoryEditDialog.newInstance(new CategoryItem());
		dialog.contentListener = (dialogInterface, args) -> {
			CategoryItem item = args.getParcelable("category");
			new SaveCategoryTask(this).execute(item);
		};
		dialog.a(f().g(), "edit_row");
	}

	/**
	 * The loader id and the reload flag key are both the category table position plus 100,
	 * matching n().
	 */
	private void reloadCategories() {
		// reload category
		c_2 l_category = c.m.a.a.a(this).a(loaderId);
		if (l_category != null) {
			l_category.e();
		}
		reloadFlags.setChecked(database.getTableVersion("category") + 100, true);
	}

	@Override
	public void Y() {
		super.Y();

		// The button added with a null listener in n() gets its click handler here, once the
		// dialog exists.
		if (allowAdd) {
			final b d = (b) p0();
			if (d == null) {
				return;
			}
			Button button = d.b(DialogInterface.BUTTON_NEUTRAL);
			button.setOnClickListener(v -> openEditDialog());
		}

		c.m.a.a.a_2<Cursor> callback = new c.m.a.a.a_2<Cursor>() {
			@Override
			public c_2<Cursor> a(int i, Bundle bundle) {
				return new CatalogList.CatalogCursorLoader(f(), "category");
			}

			@Override
			public void a(c_2<Cursor> cursorLoader, Cursor c) {
				categoryAdapter.swapCursor(c);
			}

			@Override
			public void a(c_2<Cursor> cursorLoader) {
				categoryAdapter.swapCursor(null);
			}
		};

		c.m.a.a loaderManager = c.m.a.a.a(this);
		loaderManager.a(loaderId, null, callback);

		// If a reload is flagged, clear the flag and restart the loader so newly added categories
		// appear.
		reloadFlags.add(new CheckedItem(loaderId));
		if (reloadFlags.isChecked(loaderId)) {
			reloadFlags.setChecked(loaderId, false);
			loaderManager.b(loaderId, null, callback);
		}
	}

	@Override
	public Dialog n(Bundle savedInstanceState) {
		ListView listView;
		super.n(savedInstanceState);

		Context context = f();
		database = Database.getInstance(context);

		LayoutInflater adbInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@SuppressLint("InflateParams")
		View eulaLayout = adbInflater.inflate(R.layout.catalog, null);

		b.a builder = new b.a(context);
		builder.b(R.string.text_coin_category);
		builder.b(eulaLayout);

		builder.a(android.R.string.cancel, null);

		if (showAllRows) {
			builder.c(R.string.all_rows, (dialog, id) -> {
				if (pickerListener != null) {
					Bundle args = new Bundle();
					// "All rows" sends an empty CategoryItem to pickerListener. Row clicks go to
					// primaryListener instead.
					args.putParcelable("category", new CategoryItem());
					pickerListener.onResult(dialog, args);
				}
				dialog.dismiss();
			});
		} else {
			if (dialogRef != null) {
				builder.c(R.string.clear_filter, (dialog, id) -> {
					dialogRef.onClear();
					dialog.dismiss();
				});
			}
		}

		if (allowAdd) {
			builder.b(R.string.menu_new, null);
		}

		// This matches the key that reloadCategories derives through getTableVersion: position p
		// gives p + 100.
		loaderId = database.findTable("category").getPosition() + 100;

		String[] LIST_COLUMNS = new String[]{"_id", "name"};
		int[] LIST_ROW_ENTRIES = new int[]{R.id.textId, R.id.textName};

		categoryAdapter = new c.g.a.d_2(
				context, R.layout.text_row_view, null, LIST_COLUMNS, LIST_ROW_ENTRIES, 0);
		listView = eulaLayout.findViewById(android.R.id.list);
		listView.setAdapter(categoryAdapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			Dialog dialog = p0();
			if (dialog == null) {
				return;
			}
			if (primaryListener != null) {
				Bundle args = new Bundle();
				Cursor cur = (Cursor) parent.getItemAtPosition(position);
				args.putParcelable("category", new CategoryItem(cur));
				primaryListener.onResult(dialog, args);
			}

			dialog.dismiss();
		});
		return builder.a();
	}

	/**
	 * Static and weakly referenced so a pending task doesn't keep the dialog alive. If the dialog
	 * is gone, the insert is skipped. The insert runs off the main thread, and the reload runs
	 * back on it.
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
