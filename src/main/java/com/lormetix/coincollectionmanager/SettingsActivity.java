/*
 * Shows the settings screen: onCreate applies locale and theme, inflates the layout, adds one
 * SettingsFragment under the tag Settings and sets up the toolbar. Both Back and the toolbar home
 * button finish the activity.
 */
package com.lormetix.coincollectionmanager;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

/**
 * Settings editor activity.
 */
public class SettingsActivity extends AppCompatActivity {

  @Override
  public void onBackPressed() {
    super.onBackPressed();

    // terminate activity on back button pressed
    finish();
  }

  @SuppressLint("PrivateResource")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Preferences appSettings = Preferences.getInstance();
    appSettings.refreshLocale(this); // init locale
    appSettings.applyTheme(this); // call before super.onCreate
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);

    // On recreation the fragment manager restores the tagged fragment, so a new one is added only
    // when none is found.
    if ((SettingsFragment) getSupportFragmentManager().findFragmentByTag("Settings") == null) {
      SettingsFragment sf = SettingsFragment.newInstance((String) null);
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.add(R.id.container, sf, "Settings");
      ft.commit();
    }

    Preferences.setupToolbar(this, getString(R.string.menu_settings), "", false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The toolbar's up arrow closes the activity instead of navigating elsewhere.
      case android.R.id.home:
        finish();
        return true;

      default:
        return super.onOptionsItemSelected(item);

    }
  }

}
