/*
 * Shows one coin's details: onCreate passes the "_id" from the launching intent to the embedded
 * detail fragment and puts the intent's title and subtitle in the toolbar. An ad banner is shown
 * only while hints are on, the network is up and adConfig.adMobEnabled is set. When hints are on
 * at creation, a connectivity receiver is built and registered in onResume and unregistered in
 * onPause. Each connectivity broadcast calls refreshAd, which sets up the ad view on first use and
 * loads a new ad.
 */
package com.lormetix.coincollectionmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.lormetix.common.AdConfig;
import com.lormetix.common.AndroidUtils;
import com.lormetix.common.FileUtils;
import com.lormetix.common.NetworkUtils;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public class CoinDetailActivity extends AppCompatActivity {
    private IntentFilter connectivityFilter;
    /**
     * Created only when hints are on at creation; otherwise it stays null and onResume and onPause
     * skip registration.
     */
    private BroadcastReceiver connectivityReceiver;
    /**
     * Stays null until refreshAd first reaches setupAds, so the lifecycle methods check it before
     * use.
     */
    private PublisherAdView adView;

    private Preferences prefs;
    private AdConfig adConfig;

    /**
     * The ad view starts hidden unless all three conditions hold. On an error the listener hides
     * it again, and in onAdLoaded() it reshows it only if hints and AdMob are still on.
     */
    private void setupAds() {
        /* Добавляем рекламу */
        adView = (PublisherAdView) findViewById(R.id.adView);
        boolean enabled = NetworkUtils.isNetworkAvailable(this);
        adView.setVisibility(prefs.showHints && enabled && (adConfig.adMobEnabled) ? View.VISIBLE : View.GONE);
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    /* Скрываем рекламу при неудачной загрузке */
                    adView.setVisibility(View.GONE);
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLoaded() {
                    if (prefs.showHints && adConfig.adMobEnabled) {
                        adView.setVisibility(View.VISIBLE);
                    }
                    super.onAdLoaded();
                }
            });
    }

    private void refreshAd() {
        // With hints off or no network nothing happens, so the banner keeps whatever visibility it
        // had.
        if (prefs.showHints) {
            boolean enabled = NetworkUtils.isNetworkAvailable(this);
            if (enabled) {
                // setupAds is reached only here, so the ad view is looked up on the first refresh
                // that finds hints on and a network.
                if (adView == null) {
                    setupAds();
                }
                if (adConfig.adMobEnabled) {
                    FileUtils.logDebug("showAd: adMob");
                    adView.setVisibility(View.VISIBLE);
                    // Each call builds a fresh request, so every connectivity broadcast while
                    // online loads a new ad.
                    PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
                else {
                    adView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences, theme and orientation are applied before super.onCreate and setContentView
        // so the first layout pass already uses them.
        prefs = Preferences.getInstance();
        prefs.refreshLocale(this);
        prefs.applyTheme(this);
        adConfig = AdConfig.getInstance();
        if (prefs.showHints) {
            connectivityFilter = new IntentFilter();
            connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            connectivityReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (action != null && action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                            refreshAd();
                        }
                    }
                };
        }
        AndroidUtils.setOrientationMode(this, prefs.orientationMode);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coin_detail_activity);
        /* Получаем текущий идентификатор выбранной монеты из аргумента */
        Bundle extras = getIntent().getExtras();
        // Without extras no coin is loaded and the toolbar gets empty strings.
        if (extras != null) {
            /* Получаем фрагмент */
            CoinDetailFragment fragment = (CoinDetailFragment)getSupportFragmentManager().findFragmentById(R.id.detailFragment);
            if (fragment != null) {
                /* Обновляем видимость полей */
                fragment.refreshLayoutVisibility();
                fragment.updateFieldVisibility();
                // Bundle.getLong returns 0 when "_id" is missing from the extras, and that 0 is
                // what loadCoin receives.
                fragment.loadCoin(extras.getLong("_id"));
            }
        }
        // Bundle.getString yields null for a missing title or subtitle, and that null is passed to
        // setupToolbar as is.
        Preferences.setupToolbar(this, extras != null ? extras.getString("title") : "", extras != null ? extras.getString("subtitle") : "", false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
        // Unregistering here pairs with registering in onResume, so the receiver is active only
        // while the screen is in the foreground.
        if (connectivityReceiver != null ) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The print action is hidden below KitKat, the first release with the platform printing
        // framework.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            MenuItem printItem = menu.findItem(R.id.action_print);
            if (printItem != null) { printItem.setVisible(false); }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (connectivityReceiver != null ) {
            registerReceiver(connectivityReceiver, connectivityFilter);
        }
        if (adView != null) {
            adView.resume();
        }
    }
}
