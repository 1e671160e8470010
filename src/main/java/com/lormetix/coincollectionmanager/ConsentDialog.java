/*
 * Builds the privacy consent dialog from the eu_consent layout. The yes and no buttons write the
 * chosen consent status to both the app Preferences and the consent SDK's ConsentInformation, then
 * close the dialog. The pay button may start a premium purchase through the host Main activity.
 * The underlined learn-more text opens ConsentMoreDialog on top, and cancel closes without
 * changing any status.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.lormetix.common.BaseDialogFragment;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * Main dialog for privacy settings.
 */
public class ConsentDialog extends BaseDialogFragment {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    super.onCreateDialog(savedInstanceState);
    final FragmentActivity activity = getActivity();
    final Preferences appSettings = Preferences.getInstance();
    LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = li.inflate(R.layout.eu_consent, null);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.app_name);

    final Button yesButton = v.findViewById(R.id.btn_consent_yes);
    final Button noButton = v.findViewById(R.id.btn_consent_no);
    final Button payButton = v.findViewById(R.id.btn_pay);
    yesButton.setOnClickListener((View view) -> {
      appSettings.consentStatus = ConsentStatus.PERSONALIZED;
      // Both stores are updated so the app setting and the SDK hold the same status.
      ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.PERSONALIZED);

      // getDialog() can return null, so the check keeps dismissal from throwing.
      if (getDialog() != null)
        getDialog().dismiss();
    });

    noButton.setOnClickListener((view) -> {
      appSettings.consentStatus = ConsentStatus.NON_PERSONALIZED;
      ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.NON_PERSONALIZED);

      if (getDialog() != null)
        getDialog().dismiss();
    });

    payButton.setOnClickListener((view) -> {
      // A purchase is started only when showHints is true; otherwise the button just closes the
      // dialog.
      if (appSettings.showHints) {
        // The cast requires the host activity to be Main; any other host throws
        // ClassCastException.
        final Main main = (Main)activity;
        // No purchase is started while the billing helper reports busy.
        if (!main.billingHelper.isBusy())
          main.billingHelper.startPurchase(activity, "com.lormetix.ccm_premium", 103, main.purchaseFinishedListener, "");
      }

      if (getDialog() != null)
        getDialog().dismiss();
    });

    TextView tv = v.findViewById(R.id.tv_learn_more);
    String learnMore = activity.getResources().getString(R.string.consent_learn_more);
    SpannableString ss = new SpannableString(learnMore);
    ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
    tv.setText(ss);
    tv.setOnClickListener(view -> new ConsentMoreDialog().show(activity.getSupportFragmentManager(), "consent_query_more_view"));

    // The cancel label sits on the positive button with no listener, so it only closes the dialog
    // and leaves the consent status as it was.
    builder.setPositiveButton(android.R.string.cancel, null);
    builder.setView(v);
    return builder.create();
  }

}
