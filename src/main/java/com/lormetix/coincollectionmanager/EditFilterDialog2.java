/*
 * Shows an editor for one string filter: a text value plus a condition chosen from the
 * filter_expression array, both prefilled from the "field" parcelable in the arguments. On OK the
 * result is written back into that same arguments bundle under "value" and "condition" and handed
 * to contentListener. Cancel reports nothing.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;

public class EditFilterDialog2 extends BaseDialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		Context ctx = getActivity();
		final Bundle arguments = getArguments();
		
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		final View layout = inflater.inflate(R.layout.edit_filter_string, null);
		
		AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
		
		String fieldName = ""; 
		String value = "";
		int condition = 1;
		FilterFieldItem field = arguments.getParcelable("field");
		if(field != null)
		{
			fieldName = field.fieldName;
			condition = field.getType1();
			value = field.value1;
		}
		// A missing field and a stored condition of 0 both open the spinner at position 1, so
		// position 0 is never preselected.
		if(condition == 0)
			condition = 1;
		
		ad.setTitle(fieldName);
		ad.setView(layout);
		
		final TextView valueText = layout.findViewById(R.id.editFilterValue);
		valueText.setText(value);
		
		final Spinner conditionSpinner = layout.findViewById(R.id.editFilterCondition);
		String[] conditions = ctx.getResources().getStringArray(R.array.filter_expression);
		conditionSpinner.setAdapter(new SimpleSpinnerAdapter(ctx,conditions));
		conditionSpinner.setSelection(condition);

		ad.setNegativeButton(android.R.string.cancel, null);
		ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				if(contentListener != null)
				{
					String value1 = valueText.getText().toString();
					int condition1 = conditionSpinner.getSelectedItemPosition();
					// Position 0, or an empty value with a position below 9, clears the filter as
					// value "" and condition 0. For example, position 3 with empty text is
					// cleared, while position 9 with empty text is kept as condition 9.
					if(condition1 == 0 || (value1.isEmpty() && condition1 < 9))
					{
						arguments.putString("value","");
						arguments.putInt("condition",0);
					}
					else
					{
						arguments.putString("value",value1);
						arguments.putInt("condition",condition1);
					}
					contentListener.onPositiveClick(dialog, arguments);
				}						
			}
		});

		return ad.create();
	}
}
