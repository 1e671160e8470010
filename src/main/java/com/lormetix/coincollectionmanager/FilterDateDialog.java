/*
 * Edits a date filter with two conditions and two dates, then returns the choice in a Bundle.
 * Dates arrive as millisecond strings in the "field" item and are shown formatted. They are chosen
 * by tapping a read-only text view that opens a date picker, and on OK the shown text is parsed
 * back to milliseconds. The first condition spinner turns the second condition on only at
 * positions 5 and 6, and the second spinner's position decides whether the second date can be set.
 * The results are written into the fragment's own arguments Bundle and passed to contentListener.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;
import com.lormetix.common.DateUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.Date;

public class FilterDateDialog extends BaseDialogFragment {
	private Preferences settings;
	/**
	 * The date a picker opens on, copied from the shared calendar before each picker is shown and
	 * updated by the pre-21 picker's callback.
	 */
	private int year, month, day;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();
		Bundle args = getArguments();
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.edit_filter_date, null);
		String title = "";
		
		settings = Preferences.getInstance();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		//Initialize fields
		int condition1 = 0;
		// Without a "field" item the dialog opens with an empty title, condition 1 and no dates.
		int condition2 = 0;
		String value1 = "";
		String value2 = "";
		FilterFieldItem item = args.getParcelable("field");
		if (item != null) {
			title = item.fieldName;
			condition1 = item.getType1();
			condition2 = item.getType2();
			value1 = item.value1;
			value2 = item.value2;
		}
		
		//Use condition 1 when no condition is set
		if (condition1 == 0)
			condition1 = 1;

		//Format as a date
		if (!value1.isEmpty())
			value1 = DateUtils.formatDate(DateUtils.millisToDate(Long.parseLong(value1)));
		// Each value is stored as a millisecond count in text form, and OK converts the shown date
		// back into that form.
		if (!value2.isEmpty())
			value2 = DateUtils.formatDate(DateUtils.millisToDate(Long.parseLong(value2)));

		builder.setTitle(title);
		builder.setView(v);

		// One calendar serves both date fields, so it keeps the last picked or parsed date between
		// clicks on either field.
		final Calendar calendar = Calendar.getInstance();
		//Date picker selection listeners
		final View.OnClickListener listener = clickedView -> {

			// The pickers are shown through getActivity(), so a click that arrives while getActivity() is null does
			// nothing.
			if (getActivity() == null)
				return;

			final String dstr = ((TextView) clickedView).getText().toString();
			// Empty text opens the picker on today. Unparseable text parses to null, which leaves the
			// calendar on its last date.
			Date d = new Date();
			if (!dstr.isEmpty()) {
				try {
					d = DateUtils.parseDate(dstr);
				}
				catch (Exception e)
				{}
			}
			
			if (d != null)
				calendar.setTime(d);
			// These are read after the calendar is set so the picker opens on the shown date;
			// Calendar.MONTH is zero-based, e.g. March gives 2.
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);

			// Below API 21 the material date picker library is used, with a clear button. From 21
			// on, DatePickerFragment gets the date through its arguments and reports picked and
			// cleared dates through its two listeners.
			if (Build.VERSION.SDK_INT < 21) {
				DatePickerDialog dp = DatePickerDialog.newInstance(
						(view, year, month, dayOfMonth) -> {
							FilterDateDialog.this.year = year;
							FilterDateDialog.this.month = month;
							FilterDateDialog.this.day = dayOfMonth;
							calendar.set(year, month, dayOfMonth);
							((TextView) clickedView).setText(DateUtils.formatDate(calendar.getTime()));
				}, year, month, day);
				dp.setCancelText(android.R.string.cancel);
				dp.setOkText(android.R.string.ok);
				dp.setClearButton(R.string.clear_filter, true);
				// Clearing empties the text view, which OK then treats as no date.
				dp.setOnClearListener((DatePickerDialog.OnClearListener) () -> ((TextView) clickedView).setText(""));

				//Use the dark picker when the dark theme is selected
				if (settings.themeMode == 2)
					dp.setThemeDark(true);
				dp.show(getActivity().getFragmentManager(), "get_date_view");
			}
			else {
				//Prepare to pass default date values to date picker
				Bundle dateArgs = new Bundle();
				dateArgs.putInt("year", year);
				dateArgs.putInt("month", month);
				dateArgs.putInt("day", day);
				
				DatePickerFragment newFragment = new DatePickerFragment();
				newFragment.setArguments(dateArgs);
				newFragment.contentListener = (dialogInterface, bundle) -> {
					calendar.set(bundle.getInt("year"), bundle.getInt("month"), bundle.getInt("day"));
					((TextView) clickedView).setText(DateUtils.formatDate(calendar.getTime()));
				};
				newFragment.pickerListener = (dialogInterface, bundle) -> ((TextView)clickedView).setText("");
				newFragment.show(getActivity().getSupportFragmentManager(), "get_date_view");
			}

		};

		final Spinner condition1Spinner = v.findViewById(R.id.editFilterCondition1);
		
		//Populate date condition for value 1
        Resources res = context.getResources();
        String[] condition1List = res.getStringArray(R.array.filter_num1_conditions);
        SimpleSpinnerAdapter condition1Adapter = new SimpleSpinnerAdapter(context, condition1List);        
		condition1Spinner.setAdapter(condition1Adapter);
		// The spinner position equals the stored condition number, so condition 1 selects the
		// second entry of filter_num1_conditions.
		condition1Spinner.setSelection(condition1);

		//Populate date field for value 1
		final TextView value1TextView = v.findViewById(R.id.editFilterValue1);
		value1TextView.setText(value1);
		// A null key listener stops typing, so the text only changes through the pickers.
		value1TextView.setKeyListener(null);
		value1TextView.setOnClickListener(listener);

		//Populate date condition for value 2
		final Spinner condition2Spinner = v.findViewById(R.id.editFilterCondition2);
		String[] condition2List = res.getStringArray(R.array.filter_num2_conditions);
		SimpleSpinnerAdapter condition2Adapter = new SimpleSpinnerAdapter(context, condition2List);
		condition2Spinner.setAdapter(condition2Adapter);
		condition2Spinner.setSelection(condition2);

		//Populate date field for value 2
		final TextView value2TextView = v.findViewById(R.id.editFilterValue2);
		value2TextView.setText(value2);
		value2TextView.setKeyListener(null);
		value2TextView.setOnClickListener(listener);
		
		condition1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View clickedView, int position, long id) {
				boolean enable = false;
				// Only a change of enabled state acts, so moving from 5 to 6 leaves condition 2 as
				// it is. Leaving 5 and 6 disables it and resets it to position 0.
				if (position == 5 || position == 6) {
					if (!condition2Spinner.isEnabled()) {
						condition2Spinner.setEnabled(true);
						// On re-enabling, the second date is enabled only if condition 2 is
						// already past position 0.
						enable = condition2Spinner.getSelectedItemPosition() > 0;
						value2TextView.setEnabled(enable);
					}
				} else if (condition2Spinner.isEnabled()) {
					condition2Spinner.setEnabled(false);
					condition2Spinner.setSelection(0);
					value2TextView.setEnabled(false);
				}
			}
		
			public void onNothingSelected(AdapterView<?> parent) {				
			}			
			
		});
		
		condition2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View clickedView, int position, long id) {
				// Position 0 of condition 2 leaves the second date disabled.
				boolean enable = condition2Spinner.getSelectedItemPosition() > 0;
				value2TextView.setEnabled(enable);
			}
			
			public void onNothingSelected(AdapterView<?> parent) {				
			}			
			
		});
		
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
			if (contentListener != null) {
				String S1 = value1TextView.getText().toString();
				//Discard the conditions if value 1 is not entered, except for conditions 7 and 8
				int condpos1 = condition1Spinner.getSelectedItemPosition();
				// E.g. condition 3 with no date sends condition1 0 and empty values, while
				// condition 3 with a date sends 3 and that date in milliseconds.
				if ((condpos1 > 0 && S1.length() > 0) || condpos1 == 7|| condpos1 == 8) {
					args.putString("value1", String.valueOf(DateUtils.parseToMillis(value1TextView.getText().toString()).longValue()));
					//Condition 1
					args.putInt("condition1", condition1Spinner.getSelectedItemPosition());
					// While the second condition is disabled it is sent as 0 with an empty value2,
					// even if a date is shown.
					if (condition2Spinner.isEnabled()) {
						//Condition 2
						args.putString("value2", String.valueOf(DateUtils.parseToMillis(value2TextView.getText().toString()).longValue()));
						args.putInt("condition2", condition2Spinner.getSelectedItemPosition());
					}
					else {
						args.putString("value2", "");
						args.putInt("condition2", 0);
					}
				}
				else {
					args.putString("value1", "");
					args.putInt("condition1", 0);
					args.putString("value2", "");
					args.putInt("condition2", 0);
				}
				// The listener receives the arguments Bundle itself, now holding the four result
				// keys next to the original "field" item.
				contentListener.onPositiveClick(dialogInterface, args);
			}
		});
		
		return builder.create();

	}
	
}
