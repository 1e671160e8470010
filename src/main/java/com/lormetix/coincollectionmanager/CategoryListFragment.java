/*
 * Lists catalog categories (id and name) and lets the user add, rename and delete them. The add
 * menu item and the action-mode edit item both open showEditDialog, whose OK listener starts
 * SaveCategoryTask. The action-mode delete item goes through confirmDelete, whose confirmation
 * listener starts DeleteCategoriesTask. Both tasks hold the fragment only through a WeakReference
 * and write through catalogDb on a background thread. On completion each calls refreshAfterDelete,
 * which flags the category and coin lists for reloading through eventBus.
 */
package com.lormetix.coincollectionmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.lormetix.common.PositiveDialogListener;

import java.lang.ref.WeakReference;

public class CategoryListFragment extends CoinListFragment {

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the add item is handled here; any other item falls through to the superclass so its
		// shared menu actions still run.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.action_add:
			showEditDialog(null, true);
			handled = true;
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context context = getActivity();
		if (context == null)
			return;
		
		// The cursor's _id and name columns fill the row's id and name text views; the adapter
		// starts with a null cursor that is supplied later.
		String[] from = { "_id", "name" };
		int[] to = { R.id.textId, R.id.textName };
		adapter = new androidx.cursoradapter.widget.SimpleCursorAdapter(context, R.layout.text_row_view, null, from, to, 0);
		query = "category";
		// The loader ID is the bare position of the category table in the catalog.
		loaderId = catalogDb.findTable(query).getPosition();
	}

	@Override
	public boolean setupActionModeView(ActionMode mode, Menu menu) {
		// Edit and delete items are added only when the superclass set up the mode; a false result
		// is passed on unchanged.
		boolean handled = super.setupActionModeView(mode, menu);
		if (handled) {
			//Add icon menu for edit and delete
			menu.add(0, 102, 0, R.string.menu_edit)
				.setIcon(2131230893);
			menu.add(0, 101, 0, R.string.menu_delete)
				.setIcon(2131230890);
			// Only the edit item's ID is passed to addMenuItemId; the delete item is added to the
			// menu without it.
			addMenuItemId(102);
		}
		
		return handled;
	}
	
    @Override
    public boolean handleActionItem(ActionMode mode, MenuItem item) {
    	boolean handled = false;
		switch (item.getItemId()) {
			case 101:
				confirmDelete(mode);
				handled = true;
				break;
			case 102:
				showEditDialog(mode,false);
				handled = true;
				break;
		}
		return handled;
    }

	//Refresh the fragment; select an item if necessary
	private void refreshAfterDelete(long itemId) {
		// The save task passes the saved row's ID here so it is selected again, while the delete
		// task passes -1. The category flag set below uses the table position plus 100, the same
		// form SeriesListDialog builds its loader ID from.
		selectItemOnLoad(itemId);

		//Flag the category and coin lists for reload
		eventBus.setChecked(catalogDb.getTablePosition("category")+100, true);
		eventBus.setChecked(catalogDb.getTablePosition("coin"), true);
	}

	private void showEditDialog(ActionMode mode, boolean isNew) {
		if (getActivity() == null)
			return;

		EditDialogFragment editDialog = new EditDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean("is_new", isNew);
		args.putInt("customView", R.layout.edit_text);

		//Fetch the selected category data;  otherwise supply a new blank one
		long itemId;
		String itemName;
		// A new category starts with ID 0 and an empty name; an edit reads the name from the
		// adapter row at the single checked position.
		if (isNew) {
			itemId = 0;
			itemName = "";
		}
		else {
			itemId = getSingleCheckedItemId();
			Cursor cursor = (Cursor) adapter.getItem(getSingleCheckedPosition());
			itemName = Database.getStringColumn(cursor, "name");
		}

		//Add the id field but do not display
		editDialog.addField(new DialogField("_id", -1, -1, "", Long.toString(itemId)) {});
		editDialog.addField(new DialogField("name", R.id.editName, -1, getString(R.string.invalid_name,
				getString(R.string.text_name)), itemName) {
			@Override
			public boolean isValid() {
				// Whitespace-only names are rejected, e.g. "  " trims to "" and fails.
				return super.isValid() && !getValue().trim().isEmpty();
			}
		});

		editDialog.setArguments(args);

		//Add secondary listener to finish action mode on cancel
		editDialog.secondaryListener = (dialog, bundle) -> {
			if (mode != null)
				mode.finish();
		};

		//Add content listener to save the category
		editDialog.contentListener = (dialogInterface, bundle) -> {
			// ID 0 means a new row, so _id is left out of the values and the task inserts; a
			// positive ID is kept so the task updates that row.
			long id = Long.parseLong(editDialog.getFieldValue("_id"));
			ContentValues values = new ContentValues();
			values.put("name", editDialog.getFieldValue("name"));
			if (id > 0)
				values.put("_id", id);

			//Run the database operations in the background
			new SaveCategoryTask(CategoryListFragment.this, id).execute(values);

			// mode is null when the dialog came from the add menu item, so only the action-mode
			// edit path finishes a mode.
			dialogInterface.dismiss();
			if (mode != null)
				mode.finish();
		};

		editDialog.show(getActivity().getSupportFragmentManager(), "edit_row");
	}

	//Saves the category in the background
	private static class SaveCategoryTask extends AsyncTask<ContentValues, Void, Void> {
		private WeakReference<CategoryListFragment> activity;
		/**
		 * Set on construction and overwritten with the new row's ID after an insert, so
		 * onPostExecute, which runs after doInBackground, selects the inserted row.
		 */
		private long categoryId;

		SaveCategoryTask(CategoryListFragment activity, long categoryId) {
			this.activity = new WeakReference<>(activity);
			this.categoryId = categoryId;
		}

		@Override
		protected Void doInBackground(ContentValues... values) {
			CategoryListFragment activity = getActivity();
			if (activity == null)
				return null;

			if (categoryId > 0) {
				activity.catalogDb.updateRow("category", values[0]);
			}
			else {
				//Add the new category and keep its ID
				categoryId = activity.catalogDb.insertRow("category", values[0]);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			CategoryListFragment activity = getActivity();
			if (activity != null) {
				//Refresh the fragment and select the edited item
				activity.refreshAfterDelete(categoryId);
			}
		}

		private CategoryListFragment getActivity() {
			return activity.get();
		}
	}

	//Confirm deletion of selected items
	private void confirmDelete(ActionMode mode) {
		//Check if categories are referenced
		Long[] checkedItems = getCheckedItemIdsBoxed();
		String[] fromTables = new String[]{"coin"};
		String[] fnList = new String[]{"category"};
        // True when any checked category ID appears in a coin row's category column. This both
        // picks the confirmation text and switches the task from deleteWhereIn to
        // nullifyReferences.
        boolean deleteAll = catalogDb.anyReferenced(fromTables, fnList, checkedItems);

		//Prepare listener for positive response from dialog
		PositiveDialogListener listener = (dialog, args) -> {
			// The checked IDs were captured before the dialog opened, so the task acts on the
			// selection as it stood when delete was chosen.
			new DeleteCategoriesTask(CategoryListFragment.this, fromTables, fnList, deleteAll).execute(checkedItems);
			if (mode != null)
				mode.finish();
		};

		Preferences.confirmDelete(getActivity(), deleteAll, Preferences.premiumActive, listener);
	}

	//Deletes categories in the background
	private static class DeleteCategoriesTask extends AsyncTask<Long, Void, Void> {
		private WeakReference<CategoryListFragment> activity;
		private String[] columns;
		private String[] valueColumns;
		private boolean useValueColumns;

		DeleteCategoriesTask(CategoryListFragment activity, String[] columns, String[] valueColumns, boolean useValueColumns) {
			this.activity = new WeakReference<>(activity);
			this.columns = columns;
			this.valueColumns = valueColumns;
			this.useValueColumns = useValueColumns;
		}

		@Override
		protected Void doInBackground(Long... checkedItems) {
			CategoryListFragment activity = getActivity();
			if (activity == null)
				return null;

			if (useValueColumns) {
				//Disassociate all the categories with ID fields
				activity.catalogDb.nullifyReferences("category", "_id", columns, valueColumns, checkedItems);
			}
			else {
				//Delete the selected categories
				activity.catalogDb.deleteWhereIn("category", "_id", checkedItems);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			CategoryListFragment activity = getActivity();
			if (activity != null) {
				//Refresh the fragment
				activity.refreshAfterDelete(-1);
			}
		}

		private CategoryListFragment getActivity() {
			return activity.get();
		}
	}
}
