/*
 * Shows rarity levels read from RarityStore in an alert dialog and returns the tapped RarityItem
 * under "rarity". The items are read once, when the dialog is built. A custom adapter renders each
 * item's id and name into a shared row layout.
 */
package com.lormetix.coincollectionmanager;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;
import com.lormetix.common.BaseListRepository;

import java.util.List;

public class RarityPickerDialog extends BaseDialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ListView listView;

		Context context = getActivity();

		LayoutInflater adbInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@SuppressLint("InflateParams")
		View eulaLayout = adbInflater.inflate(R.layout.catalog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.text_coin_rarity);
		builder.setView(eulaLayout);

		builder.setNegativeButton(android.R.string.cancel, null);

		// When cancelable, the positive button reports an empty RarityItem meaning all rows.
		// Otherwise a clear-filter button is added only if dialogRef is set, and it just calls
		// onComplete.
		if (cancelable) {
			builder.setPositiveButton(R.string.all_rows, (dialog, id) -> {
				if (pickerListener != null) {
					Bundle args = new Bundle();
					args.putParcelable("rarity", new RarityItem());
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
		final BaseListRepository<RarityItem> store = new RarityStore(context);
		final RarityAdapter adapter = new RarityAdapter(context, store.getItems());

		listView = eulaLayout.findViewById(android.R.id.list);
		listView.setAdapter(adapter);

		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		// The adapter's own RarityItem is passed on unchanged, then the dialog closes. The tap is
		// ignored if the dialog is already gone.
		listView.setOnItemClickListener((parent, view, position, id) -> {
			Dialog dialog = getDialog();
			if (dialog == null) {
				return;
			}
			if (primaryListener != null) {
				Bundle args = new Bundle();
				RarityItem item = (RarityItem) parent.getItemAtPosition(position);
				args.putParcelable("rarity", item);
				primaryListener.onPositiveClick(dialog, args);
			}
			dialog.dismiss();
		});

		return builder.create();
	}

	/**
	 * Uses resource id 0 because getView inflates rows itself, caching each row's two TextViews in
	 * a holder stored as the view's tag.
	 */
	private static class RarityAdapter extends ArrayAdapter<RarityItem> {
		private final Context context; // to reuse later

		RarityAdapter(Context context, List<RarityItem> data) {
			super(context, 0, data);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The id goes through String.valueOf because setText with an int would treat the
			// number as a string resource id.
			RarityItem item = getItem(position);
			// Check if an existing view is being reused, otherwise inflate the view
			ItemViewHolder viewHolder; // view lookup cache stored in tag
			if (convertView == null) {
				// If there's no view to re-use, inflate a brand new view for row
				convertView = LayoutInflater.from(context).inflate(R.layout.text_row_view, parent, false);
				viewHolder = new ItemViewHolder();
				viewHolder.textId = (TextView) convertView.findViewById(R.id.textId);
				viewHolder.textName = (TextView) convertView.findViewById(R.id.textName);
				convertView.setTag(viewHolder);
			} else {
				// View is being recycled, retrieve the viewHolder object from tag
				viewHolder = (ItemViewHolder) convertView.getTag();
			}
			// Populate the data into the template view using the data object
			viewHolder.textId.setText(String.valueOf(item.id));
			viewHolder.textName.setText(item.name);
			// Return the completed view to render on screen
			return convertView;
		}
	}
}
