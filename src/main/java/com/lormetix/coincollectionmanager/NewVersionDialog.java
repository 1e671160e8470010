/*
 * Shows a dialog whose body is a WebView loading a local HTML asset chosen by a string resource
 * and the theme mode, with the app name, icon and an OK button.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.lormetix.common.BaseDialogFragment;

public class NewVersionDialog extends BaseDialogFragment
{

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // Load the WebView
    FragmentActivity ctx = getActivity();
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    WebView view = (WebView)inflater.inflate(R.layout.new_version_dialog, null);
    String url = "file:///android_asset/" +
                  getResources().getString(R.string.new_version_msg) +
                  (Preferences.getInstance().themeMode == 1 ? "" : "_b") +
                  ".html";
    view.loadUrl(url);

    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    builder.setTitle(R.string.app_name);
    builder.setView(view);
    builder.setIcon(R.drawable.ic_launcher);
    // A null listener still closes the dialog when OK is pressed.
    builder.setPositiveButton(android.R.string.ok, null);

    return builder.create();
  }
}
