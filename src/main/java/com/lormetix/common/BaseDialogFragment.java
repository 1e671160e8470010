/*
 * Holds state that callers set on a dialog before showing it and that subclasses read in
 * onCreateDialog or onStart. Nothing here calls the listeners. setCancelable is overridden so that
 * the framework flag and the cancelable field change together, while setCanceledOnTouchOutside
 * only records a field. Every instance takes checkedItems from CheckedItemRegistry.getInstance()
 * when it is constructed.
 */
package com.lormetix.common;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialogs: the result listeners its callers set, the "All rows" and "New" flags
 * that setCancelable / setCanceledOnTouchOutside drive, and the loader id with its reload registry.
 */
public class BaseDialogFragment extends DialogFragment {

    /** A listener that takes the dialog's result, whichever button gave it. */
    public interface OnContentProvidedListener extends PositiveDialogListener, NegativeDialogListener {
        /**
         * Both default methods forward here, so a single implementation can serve as either a
         * positive or a negative listener.
         */
        void onContentProvided(DialogInterface dialog, Bundle bundle);

        @Override
        default void onPositiveClick(DialogInterface dialog, Bundle arguments) {
            onContentProvided(dialog, arguments);
        }

        @Override
        default void onNegativeClick(DialogInterface dialog, Bundle arguments) {
            onContentProvided(dialog, arguments);
        }
    }

    /** OK / result. */
    public PositiveDialogListener contentListener;
    /** Cancel / second button. */
    public NegativeDialogListener secondaryListener;
    /** Row picked, or "All rows", as each dialog reads them. */
    public PositiveDialogListener pickerListener;
    public PositiveDialogListener primaryListener;
    public PositiveDialogListener allRowsListener;
    public PositiveDialogListener itemSelectListener;
    public PositiveDialogListener dialogListener;
    /** "Clear filter". */
    public Callback dialogRef;
    public Callback clearFilterListener;

    /** Follows setCancelable: a cancelable picker offers "All rows". */
    public boolean cancelable = true;
    /**
     * Follows setCanceledOnTouchOutside: the picker offers "New". On unless the caller turns it
     * off (the filter editors do), so the coin form's pickers offer it.
     */
    public boolean canceledOnTouchOutside = true;
    /**
     * Separate from the fragment tag passed to show(); RegionEditDialog uses a non-empty value as
     * its title.
     */
    public String tag = "";
    public String title = "";

    /** Loader id, also the key of the reload flag in checkedItems. */
    public int loaderId;
    public final CheckedItemRegistry checkedItems = CheckedItemRegistry.getInstance();

    @Override
    public void setCancelable(boolean cancelable) {
        // super is called first so the framework's cancelability changes together with the field.
        super.setCancelable(cancelable);
        this.cancelable = cancelable;
    }

    /**
     * Only the field is set; Dialog.setCanceledOnTouchOutside is not called here.
     */
    public void setCanceledOnTouchOutside(boolean cancel) {
        this.canceledOnTouchOutside = cancel;
    }
}
