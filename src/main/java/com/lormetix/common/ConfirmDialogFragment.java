/*
 * Builds a two-button confirmation AlertDialog whose title, message, icon and positive-button
 * label the caller sets before the dialog is shown. setContent or setContentFromResources fill the
 * fields, and onCreateDialog reads them, first restoring them from the saved Bundle after
 * recreation. onSaveInstanceState writes the same four keys back. The positive button calls
 * contentListener and the negative button calls secondaryListener, both from BaseDialogFragment
 * and both with a null Bundle, and either button then dismisses the dialog.
 */
package com.lormetix.common;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

//-------------------------------------------------------------------------------------------------------
public class ConfirmDialogFragment extends BaseDialogFragment {
//-------------------------------------------------------------------------------------------------------
    private String title = "";
    private String message = "";
    private int icon = 0;
    /**
     * Defaults to the platform yes string; setPositiveButtonId replaces it, and the choice
     * survives recreation through the saved state.
     */
    private int positiveButtonId = android.R.string.yes;
    /**
     * The negative label has no setter and is not saved, so it stays the platform cancel string.
     */
    private int negativeButtonId = android.R.string.cancel;

    /**
     * Set dialog label and message
     * @param title Dialog label
     * @param message Dialog message
     * @param icon Drawable resource ID to show near message
     */
    //---------------------------------------------------------------------------------------------
    public void setContent(String title, String message, @DrawableRes int icon) {
    //---------------------------------------------------------------------------------------------
        this.title = title;
        this.message = message;
        this.icon = icon;
    }

    //---------------------------------------------------------------------------------------------
    public void setPositiveButtonId(@StringRes int id) {
    //---------------------------------------------------------------------------------------------
        this.positiveButtonId = id;
    }

    @Override
    //---------------------------------------------------------------------------------------------
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
    //---------------------------------------------------------------------------------------------
        if (savedInstanceState != null) {
            // Each saved value falls back to the current field when its key is absent, so a Bundle
            // without these keys leaves the setter values in place.
            this.title = savedInstanceState.getString("confirmdialog_title", this.title);
            this.message = savedInstanceState.getString("confirmdialog_message", this.message);
            this.icon = savedInstanceState.getInt("confirmdialog_icon", this.icon);
            this.positiveButtonId = savedInstanceState.getInt("confirmdialog_positive", this.positiveButtonId);
        }
        // The hosting activity serves as the builder's context.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(this.title);
        builder.setMessage(this.message);
        // The icon stays 0 unless a setter supplied a drawable id.
        builder.setIcon(this.icon);

        builder.setPositiveButton(positiveButtonId, new DialogInterface.OnClickListener() {
            // clicking positive button
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is optional; without one, the click only dismisses the dialog.
                if (contentListener != null)
                    contentListener.onPositiveClick(dialog, null);   // call listener
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(negativeButtonId, new DialogInterface.OnClickListener() {
            // clicking "Cancel" button
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getDialog().cancel() runs before the optional negative listener, which also gets a null
                // Bundle; the dialog is dismissed last.
                getDialog().cancel();
                // With no negative listener set, the cancel and dismiss calls still run.
                if (secondaryListener != null)
                    secondaryListener.onNegativeClick(dialog, null);
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    @Override
    //---------------------------------------------------------------------------------------------
    public void onSaveInstanceState(Bundle outState) {
    //---------------------------------------------------------------------------------------------
        super.onSaveInstanceState(outState);
        // The keys must match the ones read in onCreateDialog. Title and message are saved as
        // resolved text, and the icon and positive label as resource ids.
        outState.putString("confirmdialog_title", this.title);
        outState.putString("confirmdialog_message", this.message);
        outState.putInt("confirmdialog_icon", this.icon);
        outState.putInt("confirmdialog_positive", this.positiveButtonId);
    }

    // API methods

    /**
     * Set label and message from resources
     * @param titleId Dialog label resource ID
     * @param messageId Dialog message resource ID
     * @param icon Drawable resource ID to show near message
     * @param resources Resources
     */
    //---------------------------------------------------------------------------------------------
    public void setContentFromResources(@StringRes int titleId, @StringRes int messageId, @DrawableRes int icon, Resources resources) {
    //---------------------------------------------------------------------------------------------
        this.title = resources.getString(titleId);
        // The strings are resolved now, so recreation restores this text rather than the resource
        // ids.
        this.message = resources.getString(messageId);
        this.icon = icon;
    }
}
