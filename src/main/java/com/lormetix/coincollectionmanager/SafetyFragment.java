/*
 * Lists the safety table as an ordered, editable list on top of CoinListFragment's cursor adapter
 * and loader. The action mode offers edit, delete and moving a single checked row up or down; each
 * change runs in an AsyncTask that writes through catalogDb and then reselects the affected row on
 * reload. Edits go through an EditDialogFragment built from DialogFields, and deletion either
 * removes rows or, when coins refer to them, calls nullifyReferences after a confirmation that is
 * told which case applies.
 */
package com.lormetix.coincollectionmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;

import com.lormetix.common.PositiveDialogListener;

import java.lang.ref.WeakReference;

public class SafetyFragment extends CoinListFragment {

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.action_add) {
			showEditDialog(null, true);				
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentActivity activity = getActivity();
		if(activity == null)
			return;

		// Columns map one to one onto the row view ids; the cursor starts null and is supplied
		// when the loader keyed by loaderId finishes.
		String[] columns = new String[] { "_id", "name", "name_long", "position" };
		int[] to = new int[] { R.id.safetyId, R.id.safetyName, R.id.safetyNameLong, R.id.safetyPosition };

		adapter = new SimpleCursorAdapter(activity, R.layout.safety_row_view, null, columns, to, 0);
		query = "safety";
		loaderId = catalogDb.findTable(query).getPosition();
	}

	@Override
	public boolean setupActionModeView(ActionMode mode, Menu menu)  {
		if (super.setupActionModeView(mode, menu)) {
			// Item ids 102, 101, 2005 and 2006 are the ones handleActionItem switches on.
			menu.add(0, 102, 0, R.string.menu_edit).setIcon(2131230893);
			menu.add(0, 101, 0, R.string.menu_delete).setIcon(2131230890);
			menu.add(0, 2005, 0, R.string.menu_position_up).setIcon(2131230876);
			menu.add(0, 2006, 0, R.string.menu_position_down).setIcon(2131230874);
			addMenuItemId(102);
			addMenuItemId(2005);
			addMenuItemId(2006);
			return true;
		}
		return false;
	}

	private void refreshAfterSave(long selectId) {
		selectItemOnLoad(selectId);
		// Selects the saved id once the list reloads, and sets two eventBus flags keyed from the
		// table positions of safety (plus 100) and coin.
		eventBus.setChecked(catalogDb.getTablePosition("safety") + 100, true);
		eventBus.setChecked(catalogDb.getTablePosition("coin"), true);
	}

	@Override
	public boolean handleActionItem(ActionMode mode, MenuItem item) {
		// 2005 moves the checked row up and 2006 moves it down; other ids return false so the
		// caller can handle them.
		switch (item.getItemId()) {
		case 102:
			showEditDialog(mode, false);
			break;
		case 101:
			confirmDelete(mode);
			break;
		case 2005:
			toggleSelectAll();
			break;
		case 2006:
			getCheckedItemIds();
			break;
		default:
			return false;
		}
		return true;
	}

	// Moves the selected row one place up
	private void toggleSelectAll() {
		int currentPosition = getSingleCheckedPosition();
		// The top row has nothing above it to swap with.
		if (currentPosition == 0)
			return;

		Cursor cursor1 = (Cursor)adapter.getItem(currentPosition);
		if (cursor1 == null)
			return;

		long id1 = cursor1.getLong(cursor1.getColumnIndex("_id"));
		int position1 = cursor1.getInt(cursor1.getColumnIndex("position"));

		Cursor cursor2 = (Cursor)adapter.getItem(currentPosition - 1);
		if (cursor2 == null)
			return;

		long id2 = cursor2.getLong(cursor2.getColumnIndex("_id"));
		int position2 = cursor2.getInt(cursor2.getColumnIndex("position"));

		// Both rows' ids and positions are read on the main thread and handed to the task, which
		// swaps only the position values.
		new MovePositionUpTask(this, id1, id2, position1, position2).execute();
	}

	// Moves the selected row one place down
	private void getCheckedItemIds() {
		int currentPosition = getSingleCheckedPosition();
		// The bottom row has nothing below it; with 4 rows, position 3 returns here.
		if (currentPosition + 1 >= adapter.getCount())
			return;

		Cursor cursor1 = (Cursor)adapter.getItem(currentPosition);
		if (cursor1 == null)
			return;

		long id1 = cursor1.getLong(cursor1.getColumnIndex("_id"));
		int position1 = cursor1.getInt(cursor1.getColumnIndex("position"));

		Cursor cursor2 = (Cursor)adapter.getItem(currentPosition + 1);
		if (cursor2 == null)
			return;

		long id2 = cursor2.getLong(cursor2.getColumnIndex("_id"));
		int position2 = cursor2.getInt(cursor2.getColumnIndex("position"));

		new MovePositionDownTask(this, id1, id2, position1, position2).execute();
	}

	private void showEditDialog(ActionMode mode, boolean addNewItem) {
		if (getActivity() == null)
			return;

		EditDialogFragment newFragment = new EditDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putBoolean("is_new", addNewItem);
		bundle.putInt("customView", R.layout.edit_safety);
		newFragment.setArguments(bundle);

		// Editing builds the item from the cursor row at the single checked position.
		final SafetyItem item = addNewItem ? new SafetyItem() : new SafetyItem((Cursor)adapter.getItem(getSingleCheckedPosition()));

		// View id -1 matches no view, so this field stays unbound and getValue returns the row id
		// string, carrying it through the dialog to the save step.
		newFragment.addField( new DialogField("_id", -1, -1, "", Long.toString(item.rowId)) {});

		newFragment.addField( new DialogField("name", R.id.editShortName, -1, getString(R.string.invalid_name, getString(R.string.text_name_short)), item.name) {
			@Override
			public boolean isValid() {
				// Rejects a blank or whitespace-only short name.
				return super.isValid() && !getValue().trim().isEmpty();
			}
		});

		newFragment.addField( new DialogField("name_long", R.id.editName, -1, "", item.longName) {});
		newFragment.secondaryListener = (dialog, result) -> {
			if(mode != null)
				mode.finish();
		};
		newFragment.contentListener = (dialog, result) -> {
			// A positive id means an existing row to update; otherwise SaveSafetyTask inserts a
			// row and assigns its position.
			long safetyId = Long.parseLong(newFragment.getFieldValue("_id"));

			ContentValues values = new ContentValues();
			values.put("name", newFragment.getFieldValue("name"));
			values.put("name_long", newFragment.getFieldValue("name_long"));

			// _id is only added for updates, so inserts send no _id.
			if(safetyId > 0)
				values.put("_id", safetyId);

			new SaveSafetyTask(this, safetyId).execute(values);
			dialog.dismiss();

			if(mode != null)
				mode.finish();
		};

		newFragment.show(getActivity().getSupportFragmentManager(), "edit_row");
	}

	private void confirmDelete(ActionMode mode) {
		final Long[] selectedIds = getCheckedItemIdsBoxed();
		final String[] coinTables = new String[] { "coin" };
		final String[] safetyTables = new String[] { "safety" };
		// Computed on the main thread before the dialog, so the confirmation and the delete task
		// get the same flag.
		final boolean updateCoins = catalogDb.anyReferenced(coinTables, safetyTables, selectedIds);

		final PositiveDialogListener listener = (dialog, result) -> {
			new DeleteSafetyTask(this, coinTables, safetyTables, updateCoins).execute(selectedIds);
			if(mode != null)
				mode.finish();
		};

		Preferences.confirmDelete(getActivity(), updateCoins, Preferences.premiumActive, listener);
	}

	private static class DeleteSafetyTask extends AsyncTask<Long, Void, Void> {
		private WeakReference<SafetyFragment> owner;
		private boolean updateCoins;
		private String[] coinTables;
		private String[] safetyTables;

		DeleteSafetyTask(SafetyFragment p, String[] coinTables, String[] safetyTables, boolean updateCoins) {
			owner = new WeakReference<>(p);
			this.coinTables = coinTables;
			this.safetyTables = safetyTables;
			this.updateCoins = updateCoins;
		}

		@Override
		protected Void doInBackground(Long... params) {
			final CoinListFragment p = getOwner();
			if (p == null)
				return null;

			// Referenced rows go through nullifyReferences with the coin and safety tables;
			// otherwise the rows are deleted by _id.
			if (updateCoins)
				p.catalogDb.nullifyReferences("safety", "_id", coinTables, safetyTables, params);
			else
				p.catalogDb.deleteWhereIn("safety", "_id", params);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			final SafetyFragment p = getOwner();
			if (p != null)
				p.refreshAfterSave(-1);
		}

		private SafetyFragment getOwner() {
			return owner.get();
		}
	}

	private static class SaveSafetyTask extends AsyncTask<ContentValues, Void, Void> {
		private WeakReference<SafetyFragment> owner;
		private long id;

		SaveSafetyTask(SafetyFragment p, long id) {
			owner = new WeakReference<>(p);
			this.id = id;
		}

		@Override
		protected Void doInBackground(ContentValues... params) {
			final CoinListFragment p = getOwner();
			if(p == null)
				return null;

			if(id > 0) {
				p.catalogDb.updateRow("safety", params[0]);
			}
			else {
				// The insert result becomes both the row id and its position, so an id of 7 gets
				// position 7.
				id = p.catalogDb.insertRow("safety", params[0]);

				// a new row starts at the end of the list
				ContentValues values = new ContentValues();
				values.put("_id", id);
				values.put("position", id);
				p.catalogDb.updateRow("safety", values);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			final SafetyFragment p = getOwner();
			// On inserts id now holds the new row's id, so the new row is selected after reload.
			if (p != null)
				p.refreshAfterSave(id);
		}

		private SafetyFragment getOwner() {
			return owner.get();
		}
	}

	// Swaps the positions of two neighbouring rows
	private static class MovePositionUpTask extends AsyncTask<Void, Void, Void> {
		private WeakReference<SafetyFragment> owner;
		private int position1;
		private int position2;
		private long id1;
		private long id2;

		MovePositionUpTask(SafetyFragment p, long id1, long id2, int position1, int position2) {
			owner = new WeakReference<>(p);
			this.id1 = id1;
			this.id2 = id2;
			this.position1 = position1;
			this.position2 = position2;
		}

		@Override
		protected Void doInBackground(Void... params) {
			final CoinListFragment p = getOwner();
			if (p == null)
				return null;

			// One ContentValues is reused: the second puts overwrite _id and position, so the
			// second update targets id2. With id1 at position 3 and id2 at 2, id1 ends at 2 and
			// id2 at 3.
			ContentValues values = new ContentValues();
			values.put("_id", id1);
			values.put("position", position2);
			p.catalogDb.updateRow("safety", values);

			values.put("_id", id2);
			values.put("position", position1);
			p.catalogDb.updateRow("safety", values);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			final CoinListFragment p = getOwner();
			// Follows the moved row so it stays selected at its new place.
			if (p != null)
				p.selectItemOnLoad(id1);
		}

		private SafetyFragment getOwner() {
			return owner.get();
		}
	}

	// Swaps the positions of two neighbouring rows
	public static class MovePositionDownTask extends AsyncTask<Void, Void, Void> {
		private WeakReference<SafetyFragment> owner;
		private int position1;
		private int position2;
		private long id1;
		private long id2;

		MovePositionDownTask(SafetyFragment p, long id1, long id2, int position1, int position2) {
			owner = new WeakReference<>(p);
			this.id1 = id1;
			this.id2 = id2;
			this.position1 = position1;
			this.position2 = position2;
		}

		@Override
		protected Void doInBackground(Void... params) {
			final CoinListFragment p = getOwner();
			if (p == null)
				return null;

			// Same swap as the up task; the direction comes only from which neighbour the caller
			// passed in.
			ContentValues values = new ContentValues();
			values.put("_id", id1);
			values.put("position", position2);
			p.catalogDb.updateRow("safety", values);

			values.put("_id", id2);
			values.put("position", position1);
			p.catalogDb.updateRow("safety", values);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			final CoinListFragment p = getOwner();
			if (p != null)
				p.selectItemOnLoad(id1);
		}

		private SafetyFragment getOwner() {
			return owner.get();
		}
	}
}
