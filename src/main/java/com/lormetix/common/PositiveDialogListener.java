package com.lormetix.common;

import android.content.DialogInterface;
import android.os.Bundle;

//--------------------------------------------------------------------------------------------------
public interface PositiveDialogListener {
//--------------------------------------------------------------------------------------------------
    /**
     * Method called by DialogFragment when closing with "Ok" button
     */
    void onPositiveClick(DialogInterface dialog, Bundle arguments);
}
