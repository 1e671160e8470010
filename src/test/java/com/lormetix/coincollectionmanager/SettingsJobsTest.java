/*
 * Drives the settings screen opened from Main the way a user would, then checks what each change
 * does once Main is back. Changes reach Main in one of two ways. Some return by Back, where back
 * hands Main the screen's result. Others make the screen restart Main, which restarted checks and
 * rebuilds. The open, pick, tick and type helpers tap a preference and work the dialog it shows.
 * They depend on ShadowDialog.getLatestDialog being the dialog that tap just opened. Tests share
 * the Database singleton, the default shared preferences, the Preferences singleton,
 * BillingHelper's paid flag and the default Locale. The tests that change the last two put them
 * back in finally blocks.
 */
package com.lormetix.coincollectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.billingstub.BillingHelper;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/** Jobs 46-53: the settings screen opened from Main's menu, and what each setting changes. */
public class SettingsJobsTest extends AppTest {

    /** Two coins of the user's own, with sizes, mass, price, count and photo paths. */
    private static void addCoins() {
        // The rows go into the Database singleton, so they must be added before startMain for
        // Main's list to show them.
        Database db = Database.getInstance(context());
        addCoin(db, "Crown", 1900, 10.25, 7.5, "2");
        addCoin(db, "Thaler", 1910, 20.5, 28, "3");
    }

    private static void addCoin(Database db, String name, int year, double price, double mass, String count) {
        ContentValues coin = new ContentValues();
        coin.put("name", name);
        coin.put("year", year);
        coin.put("price", price);
        coin.put("mass", mass);
        coin.put("diameter", 30);
        // The count is stored as a string. unitsAreTheSuffixesOfTheValues later reads it back as
        // "2 pc" and "3 pc".
        coin.put("duplicates", count);
        coin.put("obverse", "/sdcard/o_" + name + ".jpg");
        coin.put("reverse", "/sdcard/r_" + name + ".jpg");
        db.insertRow("coin", coin);
    }

    /** Leaves the settings with Back; Main gets the screen's result. */
    private static void back(Main main, SettingsFragment screen) {
        // Back only finishes the settings activity; Robolectric does not pass the result to Main
        // by itself.
        screen.getActivity().onBackPressed();
        // Main is therefore given the RESULT_CANCELED that Back would produce, so its result
        // handling runs and picks up the changed preferences.
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), Activity.RESULT_CANCELED, null);
        // Lets the work Main posts on that result finish before the test reads the screen.
        idle();
    }

    /** Taps a preference and returns the dialog it opens. */
    private static AlertDialog open(SettingsFragment screen, String key) {
        // The idle lets the preference's dialog come up. Without it, getLatestDialog could still
        // return an earlier dialog.
        screen.findPreference(key).performClick();
        idle();
        // getLatestDialog returns the last dialog shown, even a closed one. The cast also fails if
        // the preference opens a dialog of another type.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a list preference and the row with the given value. */
    private static void pick(SettingsFragment screen, String key, String value) {
        androidx.preference.ListPreference pref = screen.findPreference(key);
        // The entry values and the rows share one order, so the value's index is also the row to
        // click. A value not in the list gives -1, and getView then fails.
        int index = pref.findIndexOfValue(value);
        ListView list = open(screen, key).getListView();
        // A fresh row view from the adapter is enough: the list's click listener stores the value
        // without the list ever being laid out.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        idle();
        // Fails here if the click stored nothing, instead of later when the screen is checked.
        assertEquals(value, prefs().getString(key, null));
    }

    /** Ticks the rows with the given labels in a multi-choice preference and confirms. */
    private static void tick(SettingsFragment screen, String key, String... labels) {
        AlertDialog dialog = open(screen, key);
        ListView list = dialog.getListView();
        // Each row's text is compared with the labels. A label that matches no row is silently
        // skipped. A click toggles its row, so a row that was already ticked gets unticked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Arrays.asList(labels).contains(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Confirmed only after all the clicks, so the preference receives the whole ticked set at
        // once.
        ok(dialog);
    }

    /**
     * Replaces the text preference's whole stored value with the given text.
     */
    private static void type(SettingsFragment screen, String key, String text) {
        AlertDialog dialog = open(screen, key);
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        ok(dialog);
    }

    /** The Main that a restart of the settings starts. */
    private static Main restarted(SettingsFragment screen) {
        // After a preference that needs a restart, the settings activity must have started Main
        // with FLAG_ACTIVITY_CLEAR_TOP and be finishing. Otherwise the asserts below fail, the
        // first with "no restart".
        Activity settings = screen.getActivity();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertNotNull("no restart", intent);
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(settings.isFinishing());
        // Robolectric does not launch the started activity, so a new Main is built from that same
        // intent.
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        idle();
        // Closes a consent dialog if the new Main shows one, so it does not stay over the screen
        // the test goes on to use.
        dismissConsent(main);
        return main;
    }

    private static void dismissConsent(Main main) {
        // This is the same tag the consent tests use to tell whether Main asked for consent.
        DialogFragment consent = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("consent_query_view");
        if (consent != null) consent.dismiss();
        idle();
    }

    private static ListView coinList(Main main) {
        ListView list = current(main).getView().findViewById(android.R.id.list);
        // populateItems makes the ListView create its child rows without a layout pass, so
        // getChildAt works.
        shadowOf(list).populateItems();
        return list;
    }

    @Test
    public void generalSettingsRestartMainWithTheirEffect() {
        Main main = startMain();
        SettingsFragment screen = settingsFragment(openSettings(main, false));
        pick(screen, "main_page", "1");
        pick(screen, "text_size", "3");
        pick(screen, "app_lang", "0");
        // Up to here no restart has been started. The asserts after the orientation restart show
        // that the earlier values only take effect then.
        assertNull(shadowOf(screen.getActivity()).getNextStartedActivity());
        pick(screen, "orientation", "3");
        main = restarted(screen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        assertTrue(current(main) instanceof AlbumFragment);
        // The text size value "3" scales the row height to 3 × 150 = 450.
        assertEquals(3 * 150, Preferences.getInstance().getScaledRowHeight(""));

        screen = settingsFragment(openSettings(main, false));
        pick(screen, "style", "2");
        main = restarted(screen);
        assertEquals(R.style.AppLightTheme2, (int) shadowOf(main).callGetThemeResId());

        screen = settingsFragment(openSettings(main, false));
        // A language pick can change the process-wide default Locale. finally puts Locale.US back
        // even when an assert fails, so later tests still see English.
        try {
            pick(screen, "app_lang", "3");
            main = restarted(screen);
            assertEquals("de", main.getResources().getConfiguration().locale.getLanguage());
            String shown = texts(main.getWindow().getDecorView());
            assertTrue(shown, shown.contains("Münzen") && shown.contains("Alben"));
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    /** The row of a dialog list whose texts contain the label, as a fresh view of its adapter. */
    private static View row(ListView list, String label) {
        // Each view is made by the adapter for this call and is not attached to the list. The
        // first row whose texts contain the label wins, so a label that is part of another row's
        // text can match the wrong row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(label)) return row;
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void coinViewSettingsChangeTheRows() {
        addCoins();
        Main main = startMain();
        SettingsFragment screen = settingsFragment(openSettings(main, false));
        String price = main.getString(R.string.text_coin_price);
        pick(screen, "pref_show_description", "3");
        pick(screen, "coin_dual_view", "2");
        pick(screen, "image_size", "3");
        tick(screen, "coin_fields", price);
        AlertDialog shown = open(screen, "coin_shown_fields");
        ListView rows = shown.findViewById(android.R.id.list);
        // The spinner of the first slot row of the shown-fields dialog.
        Spinner first = rows.getAdapter().getView(0, null, rows).findViewById(R.id.spinnerText);
        for (int i = 0; i < first.getCount(); i++) {
            if (first.getItemAtPosition(i).toString().equals(price)) {
                first.setSelection(i);
                // setSelection does not reach the listener until a layout pass. The listener is
                // therefore called here by hand, so the choice is recorded before OK.
                first.getOnItemSelectedListener().onItemSelected(first, null, i, i);
            }
        }
        ok(shown);
        back(main, screen);

        ListView list = coinList(main);
        assertEquals(2, list.getCount());
        View row = list.getChildAt(0);
        // With the dual view value picked above, a row has no reverse image view at all.
        assertNull(row.findViewById(R.id.coinImageRev));
        assertEquals(View.VISIBLE, row.findViewById(R.id.coinAttr1).getVisibility());
        // The price label is followed on the next line by the price with the default currency
        // suffix: 10.25 gives "10.25 $".
        assertTrue(texts(row), texts(row).startsWith(price + "\n10.25 $"));
        assertTrue(texts(list.getChildAt(1)).startsWith(price + "\n20.5 $"));
        // The image size value "3" gives an icon size of 800.
        assertEquals(800, Preferences.getInstance().getIconSize());
    }

    @Test
    public void unitsAreTheSuffixesOfTheValues() {
        addCoins();
        // commit writes synchronously, so the fields are enabled and placed before Main starts and
        // reads them.
        prefs().edit().putStringSet("coin_fields", new HashSet<>(Arrays.asList("8", "26", "31", "32")))
                .putStringSet("coin_shown_fields", new HashSet<>(Arrays.asList("0@@@8", "1@@@31", "2@@@26", "3@@@32")))
                .commit();
        Main main = startMain();
        SettingsFragment screen = settingsFragment(openSettings(main, false));
        // Each typed unit is stored as text and shown after the values of its kind.
        type(screen, "pref_length_unit", "cm");
        type(screen, "pref_mass_unit", "oz");
        type(screen, "pref_currency_unit", "EUR");
        type(screen, "pref_number_unit", "pc");
        back(main, screen);
        ListView list = coinList(main);
        String crown = texts(list.getChildAt(0));
        String thaler = texts(list.getChildAt(1));
        // Both coins have diameter 30 from addCoin, so both rows must show "30 cm". The mass,
        // price and count come from addCoins.
        for (String text : new String[] {"7.5 oz", "30 cm", "10.25 EUR", "2 pc"}) assertTrue(crown, crown.contains(text));
        for (String text : new String[] {"28 oz", "30 cm", "20.5 EUR", "3 pc"}) assertTrue(thaler, thaler.contains(text));
    }

    @Test
    public void printFieldsChooseAndOrderTheSharedText() {
        addCoins();
        Main main = startMain();
        SettingsFragment screen = settingsFragment(openSettings(main, false));
        String name = main.getString(R.string.text_coin_name);
        String year = main.getString(R.string.text_coin_year);
        String country = main.getString(R.string.text_coin_country);
        AlertDialog dialog = open(screen, "fields2print");
        ListView rows = dialog.findViewById(android.R.id.list);
        // btnUp moves the year row one place up. The share text below then starts with the year
        // before the name.
        row(rows, year).findViewById(R.id.btnUp).performClick();
        // Clicking the country row's box unticks it, so the country drops out of the printed
        // fields.
        row(rows, country).findViewById(R.id.checkbox).performClick();
        ok(dialog);
        back(main, screen);
        // After Back the Preferences singleton holds the new order as codes, each followed by ';'.
        assertEquals("28;27;30;20;", Preferences.getInstance().fieldsToPrint);

        ListView list = coinList(main);
        // Row 1 is the Thaler, which the share text below checks for.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        CoinDetailActivity detail = Robolectric.buildActivity(CoinDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        shadowOf(detail).clickMenuItem(R.id.action_share);
        idle();
        ok(dialog(detail, "share_dialog"));
        Intent sent = shadowOf(detail).getNextStartedActivity();
        // The send intent may arrive wrapped in a chooser, so the inner intent is taken out first.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(year + ": 1910\n" + name + ": Thaler\n"));
        assertFalse(text, text.contains(country));
    }

    @Test
    public void statisticsPrecisionRoundsTheSums() {
        addCoins();
        Main main = startMain();
        SettingsFragment screen = settingsFragment(openSettings(main, false));
        tick(screen, "coin_fields", main.getString(R.string.text_coin_price));
        pick(screen, "statistics_precision_price", "1");
        back(main, screen);
        // Price is enabled and rounded to one decimal before the statistics are opened.
        main.findViewById(R.id.fab_stat).performClick();
        idle();
        // The grouping dialog is confirmed as it stands.
        ok(dialog(main, "stat_view1"));
        AlertDialog fields = dialog(main, "stat_view2");
        ListView list = fields.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by the column name "price", not by the translated label.
            if ("price".equals(((android.widget.TextView) row.findViewById(R.id.statFieldName)).getText().toString())) row.findViewById(R.id.checkSum).performClick();
        }
        ok(fields);
        // Robolectric does not start StatActivity, so it is built from the intent Main started.
        StatActivity stat = Robolectric.buildActivity(StatActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        String shown = texts(stat.findViewById(R.id.statTable));
        // 2 x 10.25 + 3 x 20.5 with one decimal (the default is two: 82.00).
        assertTrue(shown, shown.contains(" 82.0 "));
    }

    @Test
    public void quickFilterFieldsFillTheDrawer() {
        // Only the ticked fields should appear in the quick filter drawer; the name field is not
        // ticked.
        Main main = startMain();
        SettingsFragment screen = settingsFragment(openSettings(main, false));
        String year = main.getString(R.string.text_coin_year);
        String country = main.getString(R.string.text_coin_country);
        tick(screen, "quick_fields", year, country);
        back(main, screen);
        // The drawer's texts are read right after Back, without opening the drawer.
        String drawer = texts(main.findViewById(R.id.quick_filter_container));
        assertTrue(drawer, drawer.contains(year) && drawer.contains(country));
        assertFalse(drawer, drawer.contains(main.getString(R.string.text_coin_name)));
    }

    @Test
    public void photosFolderIsPickedSavedAndShown() {
        // Granted before Main starts, so the photos folder preference is enabled and can open its
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File root = new File(context().getExternalFilesDir(null), "photos");
        File folder = new File(root, "coins");
        assertTrue(folder.mkdirs());
        // The stored path is root, so the preference's summary shows root before anything is
        // picked.
        prefs().edit().putString("default_photos_path", root.getPath()).commit();
        Main main = startMain();
        SettingsFragment screen = settingsFragment(openSettings(main, false));
        androidx.preference.Preference path = screen.findPreference("default_photos_path");
        assertEquals(root.getPath(), path.getSummary());
        assertTrue(path.isEnabled());
        path.performClick();
        idle();
        // The folder picker dialog is looked up by the tag "tag".
        AlertDialog picker = dialog(screen.getActivity(), "tag");
        ListView list = picker.findViewById(android.R.id.list);
        View coins = row(list, "coins");
        // Finds the adapter position whose row has the same texts as the "coins" row, then clicks
        // it with that view and position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).equals(texts(coins))) list.performItemClick(coins, i, i);
        }
        ok(picker);
        // The picked folder is both shown as the summary and saved in the preference.
        assertEquals(folder.getPath(), path.getSummary());
        assertEquals(folder.getPath(), prefs().getString("default_photos_path", ""));

        // Clicking the selector switch disables the path preference. After Back, Preferences
        // reports customPhotoSelector false and still keeps the picked folder.
        screen.findPreference("custom_photo_selector").performClick();
        idle();
        assertFalse(path.isEnabled());
        back(main, screen);
        assertEquals(folder.getPath(), Preferences.getInstance().defaultPhotosPath);
        assertFalse(Preferences.getInstance().customPhotoSelector);
    }

    @Test
    public void resetAdConsentAsksAgainAtStart() {
        // Main is built directly rather than through startMain, so the consent dialog stays up to
        // be answered.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        dialog(main, "consent_query_view").findViewById(R.id.btn_consent_yes).performClick();
        idle();
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(context()).getConsentStatus());
        // A second start after consent was given must not ask again.
        main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("consent_query_view"));

        SettingsFragment screen = settingsFragment(openSettings(main, false));
        screen.findPreference("reset_ads_button").performClick();
        idle();
        // Confirming the reset sets the stored consent status back to UNKNOWN. The next start
        // therefore asks again.
        ok(dialog(screen.getActivity(), "reset_ads"));
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(context()).getConsentStatus());
        main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("consent_query_view"));
    }

    @Test
    public void resetAdConsentIsNotOfferedWithPremium() {
        // The paid flag is static, so finally clears it even if an assert fails and later tests
        // run unpaid.
        BillingHelper.setPaidForTest(true);
        try {
            SettingsFragment screen = settingsFragment(openSettings(startMain(), false));
            assertNotNull(screen.findPreference("backup_button"));
            // With premium the reset button is not offered, while the backup button still is.
            assertNull(screen.findPreference("reset_ads_button"));
        } finally {
            BillingHelper.setPaidForTest(false);
        }
    }
}
