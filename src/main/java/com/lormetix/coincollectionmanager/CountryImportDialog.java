/*
 * Lets the user pick countries to import from a country.xls sheet in the app directory, listing
 * each row with a checkbox. A background task reads the sheet and the current country table,
 * pre-checks only names not already present, then appends the rows to the list shared with the
 * adapter. Checkbox changes write straight into each item's dirty flag, and OK sends copies of the
 * checked items to contentListener as a parcelable array.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;
import com.lormetix.common.FileUtils;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryImportDialog extends BaseDialogFragment {
	/**
	 * Shared by reference with countryAdapter; the task appends to this same list, so the adapter
	 * sees the rows.
	 */
	private List<CountryItem> countries;
	private CountryItemAdapter countryAdapter;
	private Database database;

	/**
	 * Must run before the adapter is built, since it replaces countries with the new list the
	 * adapter wraps; rows arrive later in onPostExecute.
	 */
	private void loadCountries() {
		countries = new ArrayList<>();
		new ImportCountriesTask(this).execute();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);

		Context context = getActivity();
		database = Database.getInstance(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.catalog, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.menu_import_country);
        builder.setView(dialogView);
        builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
			if(contentListener != null) {
				Bundle result = new Bundle();
				// Counts checked items first to size the array exactly; for example 5 rows with 2
				// checked give a 2-slot array filled in list order.
				int selectedCount = 0;
				for(CountryItem c : countries)
					if(c.dirty)
						selectedCount++;

				final CountryItem[] selectedCountries = new CountryItem[selectedCount];
				int i = 0;
				for(int n = 0; n < countries.size(); n++) {
					CountryItem c = countries.get(n);
					if (c.dirty) {
						selectedCountries[i] = new CountryItem();
						selectedCountries[i].copyFrom(c);
						i++;
					}
				}
				result.putParcelableArray("country", selectedCountries);
				contentListener.onPositiveClick(dialog, result);
			}
			dialog.dismiss();
		});

		loadCountries();
		countryAdapter = new CountryItemAdapter(context, countries);

		ListView listView = dialogView.findViewById(android.R.id.list);
		listView.setAdapter(countryAdapter);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

		// The empty view sits beside the list in its parent, so it shows until the task's rows
		// arrive and stays if the sheet gave none.
		View empty = inflater.inflate(R.layout.empty_import_list, null, false);
		((ViewGroup)listView.getParent()).addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		listView.setEmptyView(empty);

		listView.setOnItemClickListener((parent, view, position, id) -> {
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			CountryItem item = (CountryItem) holder.checkSelected.getTag();
			// Toggling the checkbox fires its change listener in the adapter, which updates
			// item.dirty, so a row click and a direct tap share one path.
			holder.checkSelected.setChecked(!item.dirty);
		});

        return builder.create();
    }

	private static class ImportCountriesTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Weak, so a dismissed dialog can be collected while the task still runs; both steps check
		 * for null and stop.
		 */
		private WeakReference<CountryImportDialog> owner;
		/**
		 * Filled on the worker thread and handed to the dialog only in onPostExecute, which runs
		 * on the main thread.
		 */
		private final List<CountryItem> loaded = new ArrayList<>();

		ImportCountriesTask(CountryImportDialog p) {
			owner = new WeakReference<>(p);
		}

		@Override
		protected Void doInBackground(Void... params) {
			final CountryImportDialog p = getOwner();
			if (p == null)
				return null;

			File countryFile = FileUtils.getFileInAppDir(p.getActivity(), "country.xls");
			WorkbookSettings workbookSettings = new WorkbookSettings();
			workbookSettings.setLocale(Locale.getDefault());

			Workbook workbook = null;
			try {
				workbook = Workbook.getWorkbook(countryFile, workbookSettings);
				Sheet sheet = workbook.getSheet(0);
				Locale locale = Locale.getDefault();

				String query = p.database.findTable("country").getSql();
				List<CountryItem> existingCountries = new ArrayList<>();
				Cursor cursor = p.database.rawQuery(query);
				if (cursor.moveToFirst()) {
					do {
						long id = Database.getLongColumn(cursor, "_id");
						String name = Database.getStringColumn(cursor, "name");
						String description = Database.getStringColumn(cursor, "description");
						// Existing names are lowercased with the default locale so the match below
						// ignores case.
						existingCountries.add(new CountryItem(id, name.toLowerCase(locale), description));

					} while (cursor.moveToNext());
				}
				cursor.close();

				int row = 0;
				while (true) {
					String name = "";
					String description = "";

					try {
						// A missing cell throws; the catch leaves name empty, which ends the loop
						// just like a blank cell.
						name = sheet.getCell(0, row).getContents();
					} catch (Exception e) {
					}

					// the list ends at the first row without a name
					if (TextUtils.isEmpty(name)) {
						workbook.close();
						break;
					}

					try {
						description = sheet.getCell(1, row).getContents();
					} catch (Exception e) {
					}

					// Incremented before use, so item ids are 1-based: the first sheet row gets id
					// 1.
					row++;
					FileUtils.logDebug(row + ": " + name + "," + description);

					// countries already in the catalog start unchecked
					boolean secondaryCheck = true;
					for(int i = 0; i < existingCountries.size(); i++) {
						if(existingCountries.get(i).name.equalsIgnoreCase(name.toLowerCase(locale))) {
							secondaryCheck = false;
							break;
						}
					}

					loaded.add(new CountryItem(row, name, description, secondaryCheck));
				}
			}
			catch (Exception e) {
				// Any failure, such as a missing file, is only printed; rows read before it stay
				// in loaded and are still shown.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			final CountryImportDialog p = getOwner();
			if (p != null) {
				p.countries.addAll(loaded);
				p.countryAdapter.notifyDataSetChanged();
			}
		}

		private CountryImportDialog getOwner() {
			return owner.get();
		}
	}

	static class CountryItemAdapter extends ArrayAdapter<CountryItem> {
		private final Context context;

		CountryItemAdapter(Context context, List<CountryItem> countries) {
			super(context, 0, countries);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CountryItem item = getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.text_checkbox_2row_view, parent, false);

				ItemViewHolder holder = new ItemViewHolder();
				holder.textId = convertView.findViewById(R.id.textId);
				holder.textName = convertView.findViewById(R.id.textName);
				holder.textDetail = convertView.findViewById(R.id.textDescription);
				holder.checkSelected = convertView.findViewById(R.id.check);
				// Reads the item from the tag at call time rather than capturing it, since the
				// view is reused for other rows.
				holder.checkSelected.setOnCheckedChangeListener((buttonView, isChecked) -> {
					CountryItem item1 = (CountryItem)holder.checkSelected.getTag();
					item1.dirty = buttonView.isChecked();
				});
				convertView.setTag(holder);
				// The tag always holds the item of the row being shown and is set before
				// setChecked below, so the listener writes dirty into this item and not into the
				// row the view showed before.
				holder.checkSelected.setTag(item);
			}
			else {
				((ItemViewHolder)convertView.getTag()).checkSelected.setTag(item);
			}

			ItemViewHolder holder = (ItemViewHolder)convertView.getTag();
			if (holder != null) {
				holder.textId.setText(String.valueOf(item.id));
				holder.textName.setText(item.name);
				holder.textDetail.setText(item.description);
				holder.checkSelected.setChecked(item.dirty);
			}
			return convertView;
		}
	}
}
