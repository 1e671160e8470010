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
 * Edits a ruler's name, description and country. The result goes back as a "ruler" parcelable.
 */
public class RulerEditDialog extends BaseDialogFragment {
	private Button countryButton;
	private EditText nameField;
	private EditText descriptionField;
	private RulerItem ruler;

	public static RulerEditDialog newInstance(RulerItem ruler) {
		RulerEditDialog dialog = new RulerEditDialog();

		//Supply parameters
		Bundle args = new Bundle();
		args.putParcelable("ruler", ruler);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (contentListener != null) {
			//Override the positive button default handler so that the dialog
			//does not close if invalid data is entered
			final AlertDialog dialog = (AlertDialog)getDialog();
			if (dialog == null) return;
			// Replacing the positive handler after show keeps the dialog open on invalid input. It
			// dismisses only after the listener has run.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
				//Validate name and country fields
				if (Preferences.validateName(getActivity(), nameField, R.string.text_name) &&
					Preferences.validateName(getActivity(), countryButton, R.string.text_coin_country)) {
					Bundle result = new Bundle();
					// The ruler is changed in place. Its countryId was already set by the country
					// picker.
					ruler.name = nameField.getText().toString();
					ruler.description = descriptionField.getText().toString();
					result.putParcelable("ruler", ruler);
					contentListener.onPositiveClick(dialog, result);
					dialog.dismiss();
				}
			});
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);

		Bundle args = getArguments();
		Context context = getActivity();
		View v;
		// The args must hold a "ruler", as newInstance ensures. A null ruler fails at the setText
		// calls.
		ruler = args.getParcelable("ruler");

		//Inflate the ruler edit view
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = inflater.inflate(R.layout.edit_ruler, null, false);

		nameField = v.findViewById(R.id.editName);
		nameField.setText(ruler.name);

		descriptionField = v.findViewById(R.id.editDescription);
		descriptionField.setText(ruler.description);

		//Set up the country button's state
		countryButton = v.findViewById(R.id.btnCountry);
		// The button shows the ruler's local country name. The chosen country is kept only in
		// ruler.countryId.
		final CountryItem areaItem = new CountryItem(ruler.countryId, ruler.localName, ruler.localDescription);
		countryButton.setText(areaItem.toString());

		//Method for clicking a country
		countryButton.setOnClickListener(t -> {
			if (getActivity() == null)
				return;

			//Launch the country selection dialog
			CountryDialog listDialog = new CountryDialog();
			listDialog.setCancelable(false);
			listDialog.setCanceledOnTouchOutside(true);

			//Store the selected country
			listDialog.primaryListener = (innerDialog, innerArgs) -> {
				//Export the item back to the title
				CountryItem item = innerArgs.getParcelable("country");
				if (item != null) {
					ruler.countryId = item.id;
					((Button)t).setText(item.toString());
				}
			};

			listDialog.show(getActivity().getSupportFragmentManager(), "get_country_view");
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A non-empty tag becomes the title. Otherwise row id 0 means a new ruler, and any other
		// id means an edit.
		if (!tag.isEmpty())
			builder.setTitle(tag);
		else if (ruler.rowId == 0)
			builder.setTitle(getString(R.string.title_new, getString(R.string.text_coin_ruler)));
		else
			builder.setTitle(R.string.menu_edit);

		builder.setView(v);

        //Add empty buttons to defer the on click handling until a check for validation
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);

		return builder.create();

	}

}
