/*
 * Edits a status name in a dialog and returns the status through contentListener. onCreateDialog
 * reads the "status" parcelable from the arguments and fills the name box. onStart then takes over
 * the OK button, so a name that fails Preferences.validateName keeps the dialog open. Only a valid
 * name is written into that same status object before it is passed on and the dialog dismissed.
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

public class EditStatusDialog extends BaseDialogFragment
{
	/* Activity parameters */
	private StatusItem status;
	
	private EditText nameEdit;
	
	public static EditStatusDialog newInstance(StatusItem object)
	{
		EditStatusDialog fragment = new EditStatusDialog();
		Bundle arguments = new Bundle();
		arguments.putParcelable("status", object);
		fragment.setArguments(arguments);
		
		return fragment;
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		// With no contentListener, the builder's null OK handler stays, so OK simply closes the
		// dialog.
		if(contentListener != null)
		{
			/* Add view specific listener here to prevent dismiss on click */
	        final AlertDialog dialog = (AlertDialog)getDialog();
	        if(dialog == null)
	        	return;
	        
	        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
	        okButton.setOnClickListener(new View.OnClickListener() 
	        {
	            @Override
	            public void onClick(View v) 
	            {
	            	if(Preferences.validateName(getActivity(),nameEdit,R.string.text_name))
	            	{
						Bundle args = new Bundle();
						status.name = nameEdit.getText().toString();
						args.putParcelable("status",status);
						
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
		status = arguments.getParcelable("status");
		
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		// With a null root and attachToRoot false, inflate just returns the new view tree, which
		// setView then places in the dialog.
		final View layout = inflater.inflate(R.layout.edit_text, null, false);
		
		nameEdit = layout.findViewById(R.id.editName);
		nameEdit.setText(status.name);
		
		AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
		// The title follows this order: a non-empty tag wins; otherwise rowId 0 means a new status
		// and any other rowId means editing.
		if(!tag.isEmpty())
			ad.setTitle(tag);
		else if(status.rowId == 0)
			ad.setTitle(getString(R.string.title_new,getString(R.string.text_coin_status)));
		else
			ad.setTitle(R.string.menu_edit);
		ad.setView(layout);
		ad.setPositiveButton(android.R.string.ok, null);
		ad.setNegativeButton(android.R.string.cancel, null);
		
		return ad.create();
	}
}
