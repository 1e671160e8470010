/*
 * Builds an alert dialog that edits a numeric filter as two condition spinners, each paired with a
 * value field, prefilled from the "field" parcelable in the fragment arguments. The first
 * spinner's position decides whether the second condition and value can be used, and the second
 * spinner's position decides whether its value field is editable. On OK the chosen conditions and
 * values are written back into the same arguments bundle, which is then handed to contentListener.
 */
package com.lormetix.coincollectionmanager;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;

public class EditNumFilterDialog extends BaseDialogFragment {
    public EditNumFilterDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();

        // Arguments must be set before the dialog is created, since they are read without a null
        // check; the same bundle is later filled with the result and passed to the listener, so
        // "field" travels along with it.
        Bundle args = this.getArguments();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams") View viewMain = inflater.inflate(R.layout.edit_filter_num, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        TextView tvValue1;
        TextView tvValue2;
        final Spinner cbCondition1;
        Spinner cbCondition2;

        String fieldName = "";
        int condition1 = 0;
        int condition2 = 0;
        String value1 = "";
        String value2 = "";
        // Without a field the value is treated as an integer, so the value fields keep the input
        // type from the layout.
        FieldType2 fieldType = FieldType2.ftInteger;

        FilterFieldItem field = args.getParcelable("field");
        if (field != null) {
            fieldName  = field.fieldName;
            condition1 = field.getType1();
            condition2 = field.getType2();
            value1     = field.value1;
            value2     = field.value2;
            fieldType  = field.getFieldType();
        }
        // A stored first condition of 0 opens the spinner on position 1 instead of position 0,
        // which on OK would clear the filter.
        if (condition1 == 0) {
            condition1 = 1;
        }

        builder.setTitle(fieldName);
        builder.setView(viewMain);

        cbCondition1 = viewMain.findViewById(R.id.editFilterCondition1);
        String[] items1 = context.getResources().getStringArray(R.array.filter_num1_conditions);
        cbCondition1.setAdapter(new SimpleSpinnerAdapter(context, items1));
        // Condition codes are used directly as spinner positions, so they must match the order of
        // filter_num1_conditions.
        cbCondition1.setSelection(condition1);
        tvValue1 = viewMain.findViewById(R.id.editFilterValue1);
        if (fieldType == FieldType2.ftFloat) {
            tvValue1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        tvValue1.setText(value1);

        cbCondition2 = viewMain.findViewById(R.id.editFilterCondition2);
        String[] items2 = context.getResources().getStringArray(R.array.filter_num2_conditions);
        cbCondition2.setAdapter(new SimpleSpinnerAdapter(context, items2));
        cbCondition2.setSelection(condition2);
        tvValue2 = viewMain.findViewById(R.id.editFilterValue2);
        if (fieldType == FieldType2.ftFloat) {
            tvValue2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        tvValue2.setText(value2);

        // Switching the first condition toggles the second pair only when its enabled state has to
        // change: moving from 5 to 6 keeps the second selection, while moving from 5 to 3 resets
        // the second spinner to 0 and locks both of its controls.
        cbCondition1.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long pos) {
                // the second condition is only used with conditions 5 and 6
                if ((position == 5) || (position == 6)) {
                    if (!cbCondition2.isEnabled()) {
                        cbCondition2.setEnabled(true);
                        // Re-enabling restores the value field only if a second condition other
                        // than position 0 is already chosen.
                        tvValue2.setEnabled(cbCondition2.getSelectedItemPosition() > 0);
                    }
                } else {
                    if (cbCondition2.isEnabled()) {
                        cbCondition2.setEnabled(false);
                        cbCondition2.setSelection(0);
                        tvValue2.setEnabled(false);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> view) {
            }
        });
        cbCondition2.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long pos) {
                // The second value is editable only while a second condition beyond position 0 is
                // selected.
                tvValue2.setEnabled(cbCondition2.getSelectedItemPosition() > 0);
            }

            public void onNothingSelected(AdapterView<?> view) {
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (contentListener != null) {
                String enteredValue = tvValue1.getText().toString();
                int selectedCondition = cbCondition1.getSelectedItemPosition();
                // conditions 7 and 8 are accepted without a value
                if (((selectedCondition > 0) && (enteredValue.length() > 0)) || (selectedCondition == 7) || (selectedCondition == 8)) {
                    args.putString("value1", tvValue1.getText().toString());
                    args.putInt("condition1", cbCondition1.getSelectedItemPosition());
                    // The second pair is stored as typed, even with an empty value, only while its
                    // spinner is enabled; otherwise it is forced to an empty value and condition
                    // 0.
                    if (cbCondition2.isEnabled()) {
                        args.putString("value2", tvValue2.getText().toString());
                        args.putInt("condition2", cbCondition2.getSelectedItemPosition());
                    } else {
                        args.putString("value2", "");
                        args.putInt("condition2", 0);
                    }
                } else {
                    args.putString("value1", "");
                    args.putInt("condition1", 0);
                    args.putString("value2", "");
                    args.putInt("condition2", 0);
                }
                contentListener.onPositiveClick(dialog, args);
            }
        });
        return builder.create();
    }

}
