/*
 * Shows a cancelable list of handbooks and hands the chosen one to the hosting activity.
 * onCreateDialog builds HandbookEntry items: the countries and safeties entries are always added,
 * and each other entry only when its CoinFieldRegistry flag is set. It sorts the entries by label
 * and binds them through HandbookAdapter to the list in the catalog layout. A tap puts the entry's
 * tag, with the type get_handbook_view, into a Bundle and passes it with this dialog to
 * Main.onResult, so the hosting activity has to be a Main.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CatalogDialog extends BaseDialogFragment {
	/**
	 * Pairs a display label with the tag that is sent back when the entry is chosen; ordering and
	 * toString both use only the label.
	 */
	private static class HandbookEntry implements Comparable<HandbookEntry> {
		String label;
		String tag;

		HandbookEntry(String l, String t) {
			label = l;
			tag = t;
		}

		@Override
		public int compareTo(HandbookEntry o) {
			// Plain String.compareTo is case-sensitive and ignores locale, so a label starting
			// with Z sorts before one starting with a.
			return label.compareTo(o.label);
		}

		@Override
		public String toString() {
			// The text filter turned on in onCreateDialog makes ArrayAdapter match against
			// toString, so filtering works on the label.
			return label;
		}
	}

	private static class HandbookAdapter extends ArrayAdapter<HandbookEntry> {
		private final Context context;

		HandbookAdapter(Context ctx, List<HandbookEntry> items) {
			// Resource id 0 is passed because getView inflates its own row layout and never uses
			// the adapter's default one.
			super(ctx, 0, items);
			context = ctx;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HandbookEntry item = getItem(position);
			TextRowHolder holder;

			// A new row stores its two TextViews in a TextRowHolder kept as the view tag, and
			// recycled rows reuse that holder instead of looking the views up again.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.text_row_view, parent, false);
				holder = new TextRowHolder();
				holder.textId = convertView.findViewById(R.id.textId);
				holder.textName = convertView.findViewById(R.id.textName);
				convertView.setTag(holder);
			} else {
				holder = (TextRowHolder)convertView.getTag();
			}

			if (holder != null) {
				holder.textId.setText(item.tag);
				holder.textName.setText(item.label);
			}

			return convertView;
		}
	}

	@Override
	public Dialog onCreateDialog(android.os.Bundle savedInstanceState) {
		final Context c = getActivity();
			
		View contentsView = ((LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.catalog, null);
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(c);
		dialogBuilder.setTitle(R.string.menu_handbooks);
		dialogBuilder.setView(contentsView);
		dialogBuilder.setNegativeButton(android.R.string.cancel, null);

		List<HandbookEntry> data = new ArrayList<HandbookEntry>();
		android.content.res.Resources resources = getResources();
		data.add(new HandbookEntry(resources.getString(R.string.menu_countries), "country_view"));
		data.add(new HandbookEntry(resources.getString(R.string.menu_safeties), "safety_view"));
		if (CoinFieldRegistry.categoryShown) {data.add(new HandbookEntry(resources.getString(R.string.menu_categories), "category_view"));}
		if (CoinFieldRegistry.metalShown) {data.add(new HandbookEntry(resources.getString(R.string.menu_metals), "metal_view"));}
		if (CoinFieldRegistry.placeShown) {data.add(new HandbookEntry(resources.getString(R.string.menu_places), "place_view"));}
		if (CoinFieldRegistry.statusShown) {data.add(new HandbookEntry(resources.getString(R.string.menu_status), "status_view"));}
		if (CoinFieldRegistry.munitShown) {data.add(new HandbookEntry(resources.getString(R.string.menu_munits), "munit_view"));}
		if (CoinFieldRegistry.mintShown) {data.add(new HandbookEntry(resources.getString(R.string.menu_mints), "mint_view"));}
		if (CoinFieldRegistry.catalogShown) {data.add(new HandbookEntry(resources.getString(R.string.menu_catalogs), "catalog_view"));}
		if (CoinFieldRegistry.regionShown) {data.add(new HandbookEntry(resources.getString(R.string.menu_regions), "region_view"));}
		if (CoinFieldRegistry.seriesShown) {data.add(new HandbookEntry(resources.getString(R.string.menu_series), "series_view"));}
		if (CoinFieldRegistry.rulerShown) {data.add(new HandbookEntry(resources.getString(R.string.menu_rulers), "ruler_view"));}

		// Sorting runs after all the conditional entries are added, so the shown order follows the
		// labels and not the order of the add calls.
		Collections.sort(data);
		HandbookAdapter adapter = new HandbookAdapter(c, data);
		android.widget.ListView categoryList = contentsView.findViewById(android.R.id.list);
		categoryList.setAdapter(adapter);
		categoryList.setChoiceMode(ListView.CHOICE_MODE_NONE);
		categoryList.setTextFilterEnabled(true);

		categoryList.setOnItemClickListener((parent, view, position, id) -> {
			android.os.Bundle arguments = new android.os.Bundle();
			arguments.putString("type", "get_handbook_view");
			arguments.putString("tag", ((HandbookEntry)parent.getItemAtPosition(position)).tag);

			// The cast needs the activity captured when the dialog was built to be Main; that
			// captured context is used here, not a fresh getActivity().
			Main main = (Main)c;
			main.onResult(getDialog(), arguments);
		});
		
		return dialogBuilder.create();
	}

}
