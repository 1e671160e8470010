// Stand-in for the date picker com.wdullaer.materialdatetimepicker.date.DatePickerDialog with the
// extra "clear" button the app uses (the served picker has none). A small working replacement: a
// framework DialogFragment (shown with Activity.getFragmentManager()) around the platform's
// android.app.DatePickerDialog. OK reports the picked date to the OnDateSetListener (month is
// zero-based, as Calendar.MONTH), Cancel closes it, and the clear button (neutral, shown when set
// visible) calls the OnClearListener and closes it.
package com.wdullaer.materialdatetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

public class DatePickerDialog extends DialogFragment {

    /** Told the date picked with OK. */
    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    /** Told that the clear button was pressed. */
    public interface OnClearListener {
        void onClear();
    }

    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH = "month";
    private static final String KEY_DAY = "day";

    private OnDateSetListener onDateSetListener;
    private OnClearListener onClearListener;
    private int year;
    private int monthOfYear;
    private int dayOfMonth;
    private int okTextId;
    private int cancelTextId;
    private int clearTextId;
    private boolean clearVisible;
    private boolean themeDark;

    public DatePickerDialog() {
    }

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.onDateSetListener = listener;
        dialog.year = year;
        dialog.monthOfYear = monthOfYear;
        dialog.dayOfMonth = dayOfMonth;
        return dialog;
    }

    public void setOkText(int textId) {
        okTextId = textId;
    }

    public void setCancelText(int textId) {
        cancelTextId = textId;
    }

    /** Text and visibility of the third ("clear") button. */
    public void setClearButton(int textId, boolean visible) {
        clearTextId = textId;
        clearVisible = visible;
    }

    public void setOnClearListener(OnClearListener listener) {
        onClearListener = listener;
    }

    public void setThemeDark(boolean dark) {
        themeDark = dark;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            year = savedInstanceState.getInt(KEY_YEAR, year);
            monthOfYear = savedInstanceState.getInt(KEY_MONTH, monthOfYear);
            dayOfMonth = savedInstanceState.getInt(KEY_DAY, dayOfMonth);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the date survives recreation, so the texts, clear button and theme fall back to
        // their defaults, unlike the library, which also saves its theme and button texts.
        outState.putInt(KEY_YEAR, year);
        outState.putInt(KEY_MONTH, monthOfYear);
        outState.putInt(KEY_DAY, dayOfMonth);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The theme is read only when the dialog is built, and the calendar shown is the
        // platform's own picker widget, not the library's Material calendar layout.
        int theme = themeDark ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
        final android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(), theme,
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int y, int m, int d) {
                        year = y;
                        monthOfYear = m;
                        dayOfMonth = d;
                        if (onDateSetListener != null) {
                            onDateSetListener.onDateSet(DatePickerDialog.this, y, m, d);
                        }
                    }
                }, year, monthOfYear, dayOfMonth);
        if (okTextId != 0) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(okTextId), dialog);
        }
        if (cancelTextId != 0) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(cancelTextId), dialog);
        }
        if (clearVisible && clearTextId != 0) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getActivity().getString(clearTextId),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            if (onClearListener != null) {
                                onClearListener.onClear();
                            }
                            d.dismiss();
                        }
                    });
        }
        return dialog;
    }
}
