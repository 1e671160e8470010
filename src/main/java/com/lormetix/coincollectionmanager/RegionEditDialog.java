/*
 * Edits a RegionItem taken from the arguments. onCreateDialog inflates edit_region, fills the name
 * field and the country button, and gives both buttons null listeners. onStart then replaces the
 * OK click handler so both fields are validated before anything is reported. A country picked in
 * CountryDialog is written into the shared region object at once, while the name is copied only
 * when OK succeeds.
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

/**
 * Edit dialog for a region's name and country. The edited RegionItem is returned through
 * contentListener under "region".
 */
public class RegionEditDialog extends BaseDialogFragment {

	/**
	 * Read from the "region" argument in onCreateDialog; the country picker and the OK handler
	 * change this same object, and it is then handed back as the result.
	 */
	private RegionItem region;

	private EditText nameEdit;
	private Button countryButton;

	/**
	 * Arguments must hold "region": onCreateDialog reads them without a null check.
	 */
	public static RegionEditDialog newInstance(final RegionItem region) {
		final RegionEditDialog dialog = new RegionEditDialog();
		final Bundle args = new Bundle();
		args.putParcelable("region", region);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Without contentListener, OK keeps the builder's null listener, so it just closes the
		// dialog and reports nothing.
		if (contentListener != null) {
			final AlertDialog dialog = (AlertDialog) getDialog();
			if (dialog == null) return;

			// Replacing the click listener after the dialog is shown keeps it open while
			// validation fails.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
				// The country check runs only when the name passes, because && stops at the first
				// failing field.
				if (Preferences.validateName(getActivity(), nameEdit, R.string.text_name)
						&& Preferences.validateName(getActivity(), countryButton, R.string.text_coin_country)) {
					final Bundle result = new Bundle();
					// countryId is written straight into region when a country is picked.
					region.name = nameEdit.getText().toString();
					result.putParcelable("region", region);
					contentListener.onPositiveClick(dialog, result);
					// Dismissed only on success, since this handler replaced the automatic
					// dismissal.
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

		// Must be created through newInstance; a missing bundle or key fails here.
		region = args.getParcelable("region");

		final LayoutInflater inflater =
				(LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// No parent is given because the dialog attaches the view through setView.
		final View layout = inflater.inflate(R.layout.edit_region, null);

		nameEdit = layout.findViewById(R.id.editName);
		nameEdit.setText(region.name);

		countryButton = layout.findViewById(R.id.btnCountry);
		// Built only to format the button label from the region's country fields.
		final CountryItem country = new CountryItem(region.countryId,
				region.localizedName, region.description);
		countryButton.setText(country.toString());
		countryButton.setOnClickListener(v -> {
			if (getActivity() == null) return;

			final CountryDialog dialog = new CountryDialog();
			// setCancelable(false) also clears the cancelable field that pickers read, while
			// setCanceledOnTouchOutside only sets the canceledOnTouchOutside field.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(true);
			// v is the country button itself, so the label is updated in place.
			dialog.primaryListener = (dialog1, args1) -> {
				final CountryItem country1 = args1.getParcelable("country");
				// A null result leaves the current country unchanged.
				if (country1 != null) {
					region.countryId = country1.id;
					((Button) v).setText(country1.toString());
				}
			};
			dialog.show(getActivity().getSupportFragmentManager(), "get_country_view");
		});

		// tag is the BaseDialogFragment field, not the fragment tag passed to show(); it defaults
		// to "", so the id check decides unless a caller sets it.
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// A non-empty tag wins as the title. Otherwise id 0 selects the "new region" title.
		if (!tag.isEmpty())
			builder.setTitle(tag);
		else if (region.id == 0L)
			builder.setTitle(getString(R.string.title_new, getString(R.string.text_coin_region)));
		else builder.setTitle(R.string.menu_edit);

		builder.setView(layout);
		// Null listener here on purpose; the validating OK handler is attached in onStart, once
		// the button exists.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, null);

		return builder.create();
	}
}
