package com.lormetix.common;

import android.content.DialogInterface;
import android.os.Bundle;

//--------------------------------------------------------------------------------------------------
public interface NegativeDialogListener {
//--------------------------------------------------------------------------------------------------
    /**
     * Method called by DialogFragment when closing with "Cancel" button
     */
    void onNegativeClick(DialogInterface dialog, Bundle arguments);
}
