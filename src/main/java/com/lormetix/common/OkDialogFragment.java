/*
 * Builds a single-button information AlertDialog with a title, message and icon set by the caller.
 * setContent or setContentFromResources fill the fields before the dialog is shown. onCreateDialog
 * restores the fields from the saved Bundle when the fragment is recreated, and
 * onSaveInstanceState writes the same three keys back. Pressing OK calls the optional
 * contentListener from BaseDialogFragment with a null Bundle and then dismisses the dialog.
 */
package com.lormetix.common;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

//-------------------------------------------------------------------------------------------------------
public class OkDialogFragment extends BaseDialogFragment {
//-------------------------------------------------------------------------------------------------------
    private String title = "";
    private String message = "";
    /**
     * The icon stays 0 unless a setter supplies a drawable id.
     */
    private int icon = 0;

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

    @Override
    //---------------------------------------------------------------------------------------------
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
    //---------------------------------------------------------------------------------------------
        if (savedInstanceState != null) {
            // Saved values take precedence over the fields, and a missing key keeps the current
            // field value.
            this.title = savedInstanceState.getString("okdialog_title", this.title);
            this.message = savedInstanceState.getString("okdialog_message", this.message);
            this.icon = savedInstanceState.getInt("okdialog_icon", this.icon);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(this.title);
        builder.setMessage(this.message);
        builder.setIcon(this.icon);

        // The button label is always the platform OK string, since no setter changes it.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            // clicking "Ok" button
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a listener, the click only dismisses the dialog.
                if (contentListener != null)
                    contentListener.onPositiveClick(dialog, null);   // calling listener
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
        // These okdialog_ keys must match the reads in onCreateDialog.
        outState.putString("okdialog_title", this.title);
        outState.putString("okdialog_message", this.message);
        outState.putInt("okdialog_icon", this.icon);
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
        // The text is resolved now, so saved state stores the strings rather than resource ids.
        this.message = resources.getString(messageId);
        this.icon = icon;
    }
}
