/*
 * Shows a date picker seeded from the arguments' "year", "month" and "day", with today's date
 * filling any missing key, and reports the result through one shared OnDateSetListener. Each
 * button handler first records its own id in pendingAction and then calls that listener with the
 * picker's current values. The listener alone decides what to send: OK passes the date in a Bundle
 * to contentListener, the clear button passes an empty Bundle to pickerListener, and cancel sends
 * nothing.
 */
package com.lormetix.coincollectionmanager;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;

import com.lormetix.common.BaseDialogFragment;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends BaseDialogFragment {

   /**
    * Set by a button handler just before it calls the listener; with the negative default the
    * listener dispatches nothing until OK or clear has run.
    */
   private int pendingAction = Dialog.BUTTON_NEGATIVE;
   private boolean hasCancelButton = false;

   @NonNull
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      super.onCreateDialog(savedInstanceState);

      final Context context = getContext();
      // getArguments() must not be null here; a missing key falls back to the current date, and
      // month is zero-based as in Calendar.
      Bundle bundle = getArguments();

      //Предзаполнение текущей датой
      final Date currentDate = new Date();
      final Calendar calendar = Calendar.getInstance();
      calendar.setTime(currentDate);
      int year = bundle.getInt("year", calendar.get(Calendar.YEAR));
      int month = bundle.getInt("month", calendar.get(Calendar.MONTH));
      int day = bundle.getInt("day", calendar.get(Calendar.DAY_OF_MONTH));

      final DatePickerDialog.OnDateSetListener listener = (view, y, m, d) -> {
         Bundle result = new Bundle();
         if (pendingAction == Dialog.BUTTON_POSITIVE) {
            if (contentListener != null) {
               result.putInt("year", y);
               result.putInt("month", m);
               result.putInt("day", d);
               contentListener.onPositiveClick(getDialog(), result);
            }
         } else if (pendingAction == Dialog.BUTTON_NEUTRAL) {
            if (pickerListener != null)
               pickerListener.onPositiveClick(getDialog(), result);
         }
      };

      final DatePickerDialog dialog = new DatePickerDialog(context, listener, year, month, day);

      // Added only when hasCancelButton is true; it resets pendingAction so the listener ignores
      // the call.
      if (hasCancelButton) {
         dialog.setButton(Dialog.BUTTON_NEGATIVE, context.getResources().getString(android.R.string.cancel), (dialogInterface, i) -> {
            pendingAction = Dialog.BUTTON_NEGATIVE;
            DatePicker dp = dialog.getDatePicker();
            listener.onDateSet(dp, dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
         });
      }

      // The clear button exists only if pickerListener is already set when the dialog is created.
      if (pickerListener != null) {
         dialog.setButton(Dialog.BUTTON_NEUTRAL, context.getResources().getString(R.string.clear_filter), (dialogInterface, i) -> {
            pendingAction = Dialog.BUTTON_NEUTRAL;
            DatePicker dp = dialog.getDatePicker();
            listener.onDateSet(dp, dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
         });
      }

      dialog.setButton(Dialog.BUTTON_POSITIVE, context.getResources().getString(android.R.string.ok), (dialogInterface, i) -> {
         pendingAction = Dialog.BUTTON_POSITIVE;
         DatePicker dp = dialog.getDatePicker();
         listener.onDateSet(dp, dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
      });

      return dialog;
   }
}
