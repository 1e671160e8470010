package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.webkit.WebView;

import androidx.appcompat.app.b;
import androidx.fragment.app.c_2;

import com.lormetix.common.BaseDialogFragment;

public class NewVersionDialog extends BaseDialogFragment
{

  @Override
  public Dialog n(Bundle savedInstanceState)
  {
    // Load the WebView
    c_2 ctx = f();
    LayoutInflater inflater = LayoutInflater.from(f());
    WebView view = (WebView)inflater.inflate(R.layout.new_version_dialog, null);
    // The asset name is the new_version_msg string, with "_b" added unless themeMode is 1. A
    // string "X" gives X.html in mode 1 and X_b.html otherwise.
    String url = "file:///android_asset/" +
                  z().getString(R.string.new_version_msg) +
                  (Preferences.getInstance().themeMode == 1 ? "" : "_b") +
                  ".html";
    view.loadUrl(url);

    b.a builder = new b.a(ctx);
    builder.b(R.string.app_name);
    builder.b(view);
    builder.a(R.drawable.ic_launcher);
    builder.c(android.R.string.ok, null);

    return builder.a();
  }
}
