/*
 * Edits a MintItem's name and country in a dialog and hands the changed item to contentListener.
 * newInstance stores the mint in the arguments, and onCreateDialog reads it into the mint field
 * and fills the name box and country button. A CountryDialog opened from that button writes the
 * chosen country id into the same object. onStart replaces the OK button's handler so that the
 * dialog closes only after both the name and the country pass Preferences.validateName.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;

public class MintEditDialog extends BaseDialogFragment {

	/**
	 * The country picker callback and the OK handler both change this one object, and it is the
	 * object sent back in the result bundle.
	 */
	private MintItem mint;

	private EditText nameEdit;
	private Button countryButton;

	public static MintEditDialog newInstance(final MintItem mint) {
		final MintEditDialog dialog = new MintEditDialog();

		// add arguments
		final Bundle args = new Bundle();
		// Stored in the arguments so onCreateDialog() can read it back when the dialog is recreated.
		args.putParcelable("mint", mint);
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		if (contentListener != null) {
			final AlertDialog dialog = (AlertDialog) getDialog();
			if (dialog == null) return;

			// A listener set on the shown button replaces AlertDialog's default handler, which
			// would dismiss the dialog, so invalid input leaves it open. If contentListener is
			// null, OK keeps the builder's null listener and closes without saving.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE)
					.setOnClickListener(v ->
					{
						if (Preferences.validateName
								(getActivity(),
										nameEdit, R.string.text_name) &&
								Preferences.validateName
										(getActivity(), countryButton,
												R.string.text_coin_country)) {

							final Bundle result = new Bundle();
							// The typed name is copied only after validation; countryId was
							// already written by the country picker callback.
							mint.name = nameEdit.getText().toString();

							result.putParcelable("mint", mint);
							contentListener.onPositiveClick(dialog, result);
							dialog.dismiss();
						}
					});
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);

		final Bundle args = getArguments();
		final Context activity = getActivity();

		mint = args.getParcelable("mint");

		final LayoutInflater inflater =
				(LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.edit_mint, null);

		// setup edit dialog
		nameEdit = layout.findViewById(R.id.editName);
		nameEdit.setText(mint.name);

		countryButton = layout.findViewById(R.id.btnCountry);

		// Built from the mint's stored country fields only so that its toString() can supply the
		// initial button label.
		final CountryItem country = new CountryItem(mint.countryId,
				mint.localizedName, mint.description);

		countryButton.setText(country.toString());
		countryButton.setOnClickListener(v ->
		{
			if (getActivity() == null) return;

			final CountryDialog dialog = new CountryDialog();
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(true);
			dialog.primaryListener = (dialog1, args1) ->
			{
				final CountryItem country1 = args1.getParcelable("country");
				// A null result leaves both the mint's countryId and the button label unchanged.
				if (country1 != null) {
					mint.countryId = country1.id;

					// show country name
					((Button) v).setText(country1.toString());
				}
			};
			dialog.show(getActivity().getSupportFragmentManager(),
					"get_country_view");
		});

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		// A non-empty tag takes priority. Otherwise an id of 0L marks a new mint: for example, an
		// empty tag with mint.id 0 gives the title_new text filled with the mint label.
		if (!tag.isEmpty())
			builder.setTitle(tag);
		else if (mint.id == 0L)
			builder.setTitle(getString(R.string.title_new,
					getString(R.string.text_coin_mint)));
		else builder.setTitle(R.string.menu_edit);

		builder.setView(layout);
		// The null listener is a placeholder; the validating handler is attached in onStart once
		// the button exists.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, null);

		return builder.create();
	}

}
