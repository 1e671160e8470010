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

import androidx.appcompat.app.b;
import androidx.fragment.app.c_2;

import com.lormetix.common.BaseDialogFragment;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * Main dialog for privacy settings.
 */
public class ConsentDialog extends BaseDialogFragment {

  @Override
  public Dialog n(Bundle savedInstanceState) {
    super.n(savedInstanceState);
    final c_2 activity = f();
    final AppSettings appSettings = AppSettings.getInstance();
    LayoutInflater li = (LayoutInflater) f().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = li.inflate(R.layout.eu_consent, null);

    b.a builder = new b.a(f());
    builder.b(R.string.app_name);

    final Button yesButton = v.findViewById(R.id.btn_consent_yes);
    final Button noButton = v.findViewById(R.id.btn_consent_no);
    final Button payButton = v.findViewById(R.id.btn_pay);
    yesButton.setOnClickListener((View view) -> {
      // The app setting and the consent SDK are both updated, so the in-memory status and the
      // SDK's stored status agree.
      appSettings.consentStatus = ConsentStatus.PERSONALIZED;
      ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.PERSONALIZED);

      // The dialog can already be gone when the click arrives, so it is checked before dismissing.
      if (p0() != null)
        p0().dismiss();
    });

    noButton.setOnClickListener((view) -> {
      appSettings.consentStatus = ConsentStatus.NON_PERSONALIZED;
      ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.NON_PERSONALIZED);

      if (p0() != null)
        p0().dismiss();
    });

    payButton.setOnClickListener((view) -> {
      // A purchase starts only when showHints is set, and it expects the host activity to be Main.
      // The busy check avoids starting a second purchase while one is running.
      if (appSettings.showHints) {
        final Main main = (Main)activity;
        if (!main.billingHelper.isBusy())
          main.billingHelper.startPurchase(activity, "com.lormetix.ccm_premium", 103, main.purchaseFinishedListener, "");
      }

      if (p0() != null)
        p0().dismiss();
    });

    TextView tv = v.findViewById(R.id.tv_learn_more);
    String learnMore = activity.getResources().getString(R.string.consent_learn_more);
    SpannableString ss = new SpannableString(learnMore);
    // Underlining the whole text makes it read as a link; the click opens the detail dialog.
    ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
    tv.setText(ss);
    tv.setOnClickListener(view -> new ConsentMoreDialog().a(activity.g(), "consent_query_more_view"));

    // The cancel button has no listener and only closes the dialog.
    builder.c(android.R.string.cancel, null);
    builder.b(v);
    return builder.a();
  }

}
