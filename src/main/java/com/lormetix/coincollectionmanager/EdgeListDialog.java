/*
 * Shows the coin edge list from CoinEdgeList as a picker dialog and reports the choice through
 * listener fields inherited from BaseDialogFragment. Tapping a row sends that EdgeItem to
 * primaryListener under the "edge" key and closes the dialog. When cancelable is set, the positive
 * button sends a no-argument EdgeItem to pickerListener. Otherwise, if dialogRef is set, the
 * positive button calls dialogRef.onComplete(). cancelable and dialogRef are read while the dialog
 * is built, so they must be set before it is shown.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;
import com.lormetix.common.BaseListRepository;

import java.util.List;

public class EdgeListDialog extends BaseDialogFragment {

	/**
	 * Binds EdgeItem rows into text_image_row_view and reuses recycled row views through an
	 * ItemViewHolder kept in each view's tag.
	 */
	static class EdgeAdapter extends ArrayAdapter<EdgeItem> {

		private final Context context;

		EdgeAdapter(Context context, List<EdgeItem> edges) {
			super(context, 0, edges);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final EdgeItem edge = getItem(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(context)
						.inflate(R.layout.text_image_row_view, parent, false);

				final ItemViewHolder holder = new ItemViewHolder();
				holder.textId = convertView.findViewById(R.id.textId);
				holder.textName = convertView.findViewById(R.id.textName);
				holder.imageFront = convertView.findViewById(R.id.imageView);

				// cache row while scrolling
				convertView.setTag(holder);
			}

			// Runs for both new and recycled rows; a recycled row already carries its holder in
			// the tag, so only the bound values change.
			final ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
			holder.textId.setText(String.valueOf(edge.id));
			holder.textName.setText(edge.name);
			// The item's position field is passed directly as the drawable resource id for the row
			// image.
			holder.imageFront.setImageResource(edge.position);

			return convertView;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context activity = getActivity();

		// inflate layout
		final LayoutInflater inflater =
				(LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.catalog, null);

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.text_coin_edge);
		builder.setView(layout);
		builder.setNegativeButton(android.R.string.cancel, null);

		if (cancelable)
			builder.setPositiveButton(R.string.all_rows, (dialog, which) ->
			{
				if (pickerListener != null) {
					final Bundle result = new Bundle();
					// The all_rows button sends an EdgeItem from the no-argument constructor
					// rather than a row from the list, under the same "edge" key that a row click
					// uses.
					result.putParcelable("edge", new EdgeItem());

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

		// coin edges
		final BaseListRepository<EdgeItem> repository = new CoinEdgeList(activity);
		final EdgeAdapter adapter = new EdgeAdapter(activity,
				repository.getItems());

		final ListView listView = layout.findViewById(android.R.id.list);
		listView.setAdapter(adapter);

		// No checked state is kept, so a tap acts at once through the item click listener below.
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setTextFilterEnabled(true);

		listView.setOnItemClickListener((parent, view, position, id) ->
		{
			final Dialog dialog = getDialog();
			// getDialog() returns null once the dialog is gone, so a click that arrives late is
			// ignored.
			if (dialog == null) return;

			if (primaryListener != null) {
				final Bundle result = new Bundle();
				result.putParcelable("edge", (EdgeItem)parent.getItemAtPosition(position));

				primaryListener.onPositiveClick(dialog, result);
			}
			dialog.dismiss();
		});

		return builder.create();
	}
}
