/*
 * Edits a series' name and country in a dialog and returns the edited series through
 * contentListener. onCreateDialog reads the "series" parcelable from the arguments into a field
 * and fills the name box and country button. A country picker changes that series' countryId in
 * place. onStart runs after the dialog exists and replaces the OK handler, so invalid input keeps
 * the dialog open; the name is copied into the series only when both checks pass.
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

public class EditSeriesDialog extends BaseDialogFragment
{
	/* Activity parameters */
	private SeriesItem series;
	
	private EditText nameEdit;
	private Button countryButton;
	
	public static EditSeriesDialog newInstance(SeriesItem object)
	{
		EditSeriesDialog fragment = new EditSeriesDialog();
		Bundle arguments = new Bundle();
		arguments.putParcelable("series", object);
		fragment.setArguments(arguments);
		
		return fragment;
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		// Without a contentListener, the OK button keeps the builder's null handler, so it just
		// closes the dialog without validating or reporting.
		if(contentListener != null)
		{
			/* Add view specific listener here to prevent dismiss on click */
	        final AlertDialog dialog = (AlertDialog)getDialog();
	        if(dialog == null)
	        	return;
	        
	        // The button exists only once the dialog has been created, which is why this runs in
	        // onStart; a View listener set here replaces the default handler that dismisses on
	        // click.
	        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
	        okButton.setOnClickListener(new View.OnClickListener() 
	        {
	            @Override
	            public void onClick(View v) 
	            {
	            	// Both the name field and the country button must pass
	            	// Preferences.validateName; on failure nothing is sent and the dialog stays
	            	// open.
	            	if(Preferences.validateName(getActivity(),nameEdit,R.string.text_name) && Preferences.validateName(getActivity(),countryButton,R.string.text_coin_country))
	            	{
						Bundle args = new Bundle();
						series.name = nameEdit.getText().toString();
						args.putParcelable("series",series);
						
						contentListener.onPositiveClick(dialog, args);
						dialog.dismiss();
	            	}
	            }
	        });
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		super.onCreateDialog(savedInstanceState);
		
		Bundle arguments = getArguments();
		Context ctx = getActivity();
		series = arguments.getParcelable("series");
		
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		final View layout = inflater.inflate(R.layout.edit_series, null);
		
		nameEdit = layout.findViewById(R.id.editName);
		nameEdit.setText(series.name);
		
		countryButton = layout.findViewById(R.id.btnCountry);
		CountryItem item = new CountryItem(series.countryId, series.localName, series.localDescription);
		countryButton.setText(item.toString());
		countryButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(getActivity() == null)
					return;
				
				CountryDialog dialog = new CountryDialog();
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(true);
				
				/* Add pickup listener here to be able to pass accompanying view */
				final Button countryView = (Button)v;
				// The listener captures the clicked button so the chosen country's text can be
				// shown on it; a null country leaves both the series and the label unchanged.
				dialog.primaryListener = new com.lormetix.common.PositiveDialogListener() 
				{
					@Override
					public void onPositiveClick(DialogInterface dialog, Bundle arguments) 
					{
						CountryItem country = arguments.getParcelable("country");
						if(country != null)
						{
							series.countryId = country.id;
							countryView.setText(country.toString());
						}
					}
				};
				dialog.show(getActivity().getSupportFragmentManager(), "get_country_view");
			}
		});
		
		AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
		// A non-empty tag overrides the title; otherwise a rowId of 0 gets the "new series" title
		// and any other rowId gets the edit title.
		if(!tag.isEmpty())
			ad.setTitle(tag);
		else if(series.rowId == 0)
			ad.setTitle(getString(R.string.title_new,getString(R.string.text_coin_series)));
		else
			ad.setTitle(R.string.menu_edit);
		ad.setView(layout);
		ad.setPositiveButton(android.R.string.ok, null);
		ad.setNegativeButton(android.R.string.cancel, null);
		
		return ad.create();
	}
}
