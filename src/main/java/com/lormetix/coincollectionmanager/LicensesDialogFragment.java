package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.webkit.WebView;

import androidx.appcompat.app.b;
import androidx.fragment.app.c_2;

import com.lormetix.common.BaseDialogFragment;

/**
 * Shows the licenses.html asset in a WebView inside an alert dialog. Its single OK button only
 * closes it.
 */
public class LicensesDialogFragment extends BaseDialogFragment {
    @Override
    public Dialog n(Bundle savedInstanceState) {
        c_2 act = f();
        WebView wv = (WebView) LayoutInflater.from(act).inflate(R.layout.new_version_dialog, null);
        wv.loadUrl("file:///android_asset/licenses.html");

        b.a builder = new b.a(act);
        builder.b(R.string.used_lib);
        builder.b(wv);
        builder.c(android.R.string.ok, null);

        return builder.a();
    }
}
