/*
 * Shows the licenses HTML page bundled in the app's assets, in a web view inside a plain dialog
 * with an OK button.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.lormetix.common.BaseDialogFragment;

public class LicensesDialogFragment extends BaseDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity act = getActivity();
        // The root of the inflated layout must be a WebView, since it is cast directly and used as
        // the whole dialog content.
        WebView wv = (WebView) LayoutInflater.from(act).inflate(R.layout.new_version_dialog, null);
        wv.loadUrl("file:///android_asset/licenses.html");

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(R.string.used_lib);
        builder.setView(wv);
        builder.setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }
}
