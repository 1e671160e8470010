/*
 * Shows the about screen: it applies the saved locale, theme and orientation, then fills the
 * layout with the app's version name. It wires buttons that open a rating dialog, a licences
 * dialog and two web pages. Preferences supplies both the display settings and the showHints flag,
 * which hides the thanks text. Outside links open through an ACTION_VIEW intent, and the toolbar's
 * home button closes the screen.
 */
package com.lormetix.coincollectionmanager;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lormetix.common.AndroidUtils;

public class AboutActivity extends AppCompatActivity {
    /**
     * Opens the rating dialog with its "quit" argument set to false; the tag "rate_app_dialog"
     * lets the fragment manager find this dialog again later.
     */
    private void showRateDialog() {
        RateAppDialog dialog = new RateAppDialog();
        Bundle args = new Bundle();
        args.putBoolean("quit", false);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "rate_app_dialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locale and theme are set before setContentView so that the inflated views already use
        // the chosen language and style.
        Preferences prefs = Preferences.getInstance();
        prefs.refreshLocale(this);
        prefs.applyTheme(this);
        AndroidUtils.setOrientationMode(this, prefs.orientationMode);
        
        setContentView(R.layout.about_activity_view);
    
        final String title = getResources().getString(R.string.about);
        final String suptitle = "";
        // The subtitle is passed as an empty string, so the toolbar carries only the about title.
        Preferences.setupToolbar(this, title, suptitle, false);

        /* Номер версии */
        String version = "";
        // If the package lookup fails, version stays the empty string and the field is shown blank
        // instead of the screen failing.
        try {
            String strPackageName = getPackageName();
            PackageInfo pi = getPackageManager().getPackageInfo(strPackageName, 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView)findViewById(R.id.versionEditText)).setText(version);

        /* Текст благодарности (скрываем, если показывается помощь) */
        ((TextView)findViewById(R.id.thanksText)).setVisibility(prefs.showHints ? View.GONE : View.VISIBLE);

        /* Включим возможность использовать ссылки на сайт */
        ((TextView)findViewById(R.id.webSiteTextView)).setMovementMethod(LinkMovementMethod.getInstance());

        /* Обработчик нажатия на кнопку оценки */
        Button rateBtn = (Button) findViewById(R.id.rateBtn);
        rateBtn.setOnClickListener(view -> showRateDialog());

        /* Информация о библиотеках сторонних разработчиков */
        Button otherLibBtn = (Button) findViewById(R.id.otherLib);
        otherLibBtn.setOnClickListener(view -> {
            LicensesDialogFragment dlg = new LicensesDialogFragment();
            dlg.show(getSupportFragmentManager(), "licences");
        });

        /* Обработчик нажатия на кнопку "Политика конфиденциальности" */
        Button privacyBtn = (Button) findViewById(R.id.privacy);
        privacyBtn.setOnClickListener(view -> {
            Uri address = Uri.parse("http://developer-site.example/privacy_policy.html");
            Intent openlink = new Intent(Intent.ACTION_VIEW, address);
            try {
            startActivity(openlink);
            } catch (android.content.ActivityNotFoundException e) {
                // No browser: the screen stays as it is.
            }
        });

        Button otherAppsBtn = (Button) findViewById(R.id.otherApps);
        otherAppsBtn.setOnClickListener(view -> {
            // The address comes from a string resource, so like other resources it can differ per
            // locale.
            Uri address = Uri.parse(getResources().getString(R.string.all_apps_url));
            Intent openlink = new Intent(Intent.ACTION_VIEW, address);
            try {
            AboutActivity.this.startActivity(openlink);
            } catch (android.content.ActivityNotFoundException e) {
                // No browser: the screen stays as it is.
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        // The toolbar's up arrow arrives as android.R.id.home; finishing returns to the previous
        // screen on the back stack.
        case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
