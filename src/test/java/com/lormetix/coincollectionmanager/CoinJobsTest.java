/*
 * Drives the coin list screen end to end under Robolectric. Each test seeds database rows, starts
 * Main, and works the list through the helpers below: they lay out the ListView, find rows by id,
 * long-press to open the contextual action mode, fire its menu items, and run the edit form that
 * the list starts for a result. Field preferences are written before every test, so the rows and
 * the form show a fixed set of fields. Outcomes are checked against database queries, photo files
 * and visible views, and each UI step is followed by idle() so posted work and dialogs settle
 * before the next assertion.
 */
package com.lormetix.coincollectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.android.billingstub.BillingHelper;
import com.lormetix.common.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

/** Coin jobs 1-8: browse, details, add, edit, copy, delete, change group, move photo files. */
public class CoinJobsTest extends AppTest {

    /** The settings a user chose: name and year in the rows; unit, category, status, description,
     *  metal, buy date and catalogue on the form. */
    @Before
    public void chooseFields() {
        // commit() writes synchronously, so both string sets are stored before any test body
        // starts Main. The strings are kept exactly as the app stores them.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putStringSet("coin_shown_fields", new HashSet<>(Arrays.asList("0@@@27", "1@@@28")))
                .putStringSet("coin_fields", new HashSet<>(Arrays.asList("2", "4", "6", "7", "20", "23", "34")))
                .commit();
    }

    /**
     * Inserts a coin with its name, an upper-cased copy in name_, and the year, then returns the
     * new row id. For "Thaler" it stores name_ THALER, the same value the tests that call insert
     * directly write by hand.
     */
    private static long coin(String name, String year) {
        return insert("coin", "name", name, "name_", name.toUpperCase(), "year", year);
    }

    /**
     * Casts whatever fragment current() returns for main, so a ClassCastException here means the
     * coin list is not the fragment on screen.
     */
    private static CoinListFragment2 coins(Main main) {
        return (CoinListFragment2) current(main);
    }

    private static ListView list(Main main) {
        // The list is measured and laid out explicitly at a fixed 480 by 1600 size so that child
        // row views exist. getChildAt in check and in the tests relies on them, and the tall
        // height keeps the few seeded rows all on screen.
        ListView list = coins(main).getView().findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /**
     * Scans adapter positions for the row whose id matches and returns the first hit. A missing id
     * fails the test at once rather than returning -1.
     */
    private static int position(ListView list, long id) {
        for (int i = 0; i < list.getCount(); i++) if (list.getItemIdAtPosition(i) == id) return i;
        throw new AssertionError("no row " + id);
    }

    /** Long-presses the first coin's row (starting the action mode), then taps the others. */
    private static void check(Main main, long... ids) throws Exception {
        ListView list = list(main);
        // performLongPress is not public on AbsListView, so reflection reaches it. It is the path
        // that starts the multi-choice action mode, whereas a plain tap opens the details, as job2
        // shows.
        Method longPress = AbsListView.class.getDeclaredMethod("performLongPress", View.class, int.class, long.class);
        longPress.setAccessible(true);
        // The adapter position doubles as the child index. That holds only while the list is
        // scrolled to the top, as it is after the fresh layout in list().
        int first = position(list, ids[0]);
        // The long press must report that it was handled. If it returned false, no action mode
        // would start and the later taps would open the detail screen instead of checking rows.
        assertTrue((Boolean) longPress.invoke(list, list.getChildAt(first), first, ids[0]));
        // While the action mode runs, each tap toggles one more row's checked state. The ids
        // passed in must therefore be distinct, since a repeated id would uncheck its row again.
        for (int i = 1; i < ids.length; i++) {
            int pos = position(list, ids[i]);
            list.performItemClick(list.getChildAt(pos), pos, ids[i]);
        }
        idle();
    }

    /** Taps an item of the running action mode. */
    private static void action(Main main, int id) {
        // performIdentifierAction returns false when the menu has no item with this id, so a wrong
        // action id fails here.
        assertTrue(coins(main).actionMode.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    /** Opens the form the list just started; types the name unless null; saves and hands the result back. */
    private static CoinEditFormActivity saveForm(Main main, String name) {
        ShadowActivity shadow = shadowOf(main);
        // Takes the oldest pending startActivityForResult launch from the shadow's queue. The
        // queue is consumed, so each launch can be read only once; tests that need the intent
        // themselves do not call this helper.
        Intent started = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CoinEditFormActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs create, start and resume, so the form's views exist before the name is
        // typed.
        CoinEditFormActivity form = Robolectric.buildActivity(CoinEditFormActivity.class, started).setup().get();
        if (name != null) ((TextView) form.findViewById(R.id.editCoinName)).setText(name);
        shadowOf(form).clickMenuItem(R.id.action_save);
        // A form that refuses to save, for example with a blank name, stays open and sends no
        // result. The returned form lets the caller check both the saved and the refused case.
        if (form.isFinishing()) {
            // receiveResult hands the form's result back to Main the way onActivityResult would in
            // a real run. Without it the list never learns of the new or changed coin.
            shadow.receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        }
        idle();
        return form;
    }

    @Test
    public void job1BrowseShowsChosenFieldsCountAndMultiSelect() throws Exception {
        long thaler = coin("Thaler", "1700");
        long ducat = coin("Ducat", "1650");
        coin("Groat", "1500");
        Main main = startMain();
        ListView list = list(main);
        assertEquals(3, list.getCount());
        String rows = texts(list);
        assertTrue(rows, rows.contains("Thaler") && rows.contains("1700") && rows.contains("Ducat"));
        // The row counter shows the number of listed coins as text, here 3.
        assertEquals("3", ((TextView) coins(main).getView().findViewById(R.id.filterCountRows)).getText().toString());

        // Thaler is long-pressed and Ducat tapped, leaving Groat unchecked.
        check(main, thaler, ducat);
        assertEquals(2, list.getCheckedItemCount());
        // The action mode's custom view repeats the checked count, 2.
        assertEquals("2", ((TextView) coins(main).actionMode.getCustomView().findViewById(R.id.tvCounter)).getText());
        // Edit and Copy work on one coin only.
        assertFalse(coins(main).actionMode.getMenu().findItem(102).isVisible());
        assertFalse(coins(main).actionMode.getMenu().findItem(2004).isVisible());
        // Tapping the counter selects all rows, tapping it again ends the selection.
        View counter = coins(main).actionMode.getCustomView().findViewById(R.id.actionmodeCounter);
        counter.performClick();
        assertEquals(3, list.getCheckedItemCount());
        counter.performClick();
        // idle lets the ending of the action mode run, after which the fragment's actionMode field
        // reads null.
        idle();
        assertEquals(0, list.getCheckedItemCount());
        assertEquals(null, coins(main).actionMode);
    }

    @Test
    public void job2TapOnRowShowsTheCoinsDetails() {
        long country = insert("country", "name", "Ruritania");
        coin("Thaler", "1700");
        // The coin gets a country link and a description, so the detail screen has a country name
        // for the toolbar and a body field to check.
        long ducat = insert("coin", "name", "Ducat", "name_", "DUCAT", "year", "1650", "country", String.valueOf(country),
                "description", "gold, rare");
        Main main = startMain();
        ListView list = list(main);
        int pos = position(list, ducat);
        list.performItemClick(list.getChildAt(pos), pos, ducat);
        // A plain tap starts CoinDetailActivity without asking for a result, so it is taken from
        // the ordinary started-activity queue.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CoinDetailActivity.class.getName(), intent.getComponent().getClassName());
        CoinDetailActivity detail = Robolectric.buildActivity(CoinDetailActivity.class, intent).setup().get();
        idle();
        // The phone's detail screen shows name, year and country in its toolbar, the other fields below.
        String title = texts(detail.findViewById(R.id.toolbar));
        assertTrue(title, title.contains("Ducat 1650") && title.contains("Ruritania"));
        String shown = texts(detail.findViewById(R.id.detailFragment));
        // Only the tapped coin's details appear: its description is present and the other coin's
        // name is not.
        assertTrue(shown, shown.contains("gold, rare") && !shown.contains("Thaler"));
    }

    @Test
    public void job3AddTwoCoinsFromTheFab() {
        long country = insert("country", "name", "Ruritania");
        Main main = startMain();
        main.findViewById(R.id.fab_add).performClick();
        ShadowActivity shadow = shadowOf(main);
        Intent started = shadow.getNextStartedActivityForResult().intent;
        CoinEditFormActivity form = Robolectric.buildActivity(CoinEditFormActivity.class, started).setup().get();
        ((TextView) form.findViewById(R.id.editCoinName)).setText("Thaler");
        ((TextView) form.findViewById(R.id.editCoinYear)).setText("1700");
        // Only the fields chosen in the settings show: the description does, the mintage does not.
        assertEquals(View.GONE, form.findViewById(R.id.editCoinCirculation).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.textCoinCirculation).getVisibility());
        ((TextView) form.findViewById(R.id.editCoinDescription)).setText("worn");
        assertEquals(View.VISIBLE, form.findViewById(R.id.editCoinDescription).getVisibility());
        form.findViewById(R.id.btnEditCoinCountry).performClick();
        idle();
        ListView countries = dialog(form, "get_country_view").findViewById(android.R.id.list);
        // The list gets no row view, only position 0 and the id of the single seeded country.
        countries.performItemClick(null, 0, country);
        idle();
        TextView buyDate = form.findViewById(R.id.btnEditCoinBuyDate);
        // A date is picked, then cleared with the picker's Clear button.
        buyDate.performClick();
        idle();
        ((android.app.DatePickerDialog) dialog(form, "get_date_view")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button stores whatever date the picker showed, so the field is only checked
        // to be non-empty.
        assertFalse(buyDate.getText().toString().isEmpty());
        buyDate.performClick();
        idle();
        ((android.app.DatePickerDialog) dialog(form, "get_date_view")).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("", buyDate.getText().toString());
        buyDate.performClick();
        idle();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) dialog(form, "get_date_view");
        // DatePickerDialog months are zero-based, so 4 is May. Only the year is asserted on the
        // resulting text.
        picker.updateDate(2020, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(form).clickMenuItem(R.id.action_save);
        // isFinishing confirms that the save passed validation before the result is passed back.
        assertTrue(form.isFinishing());
        shadow.receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();

        main.findViewById(R.id.fab_add).performClick();
        // The second coin gets only a name, so its blank year, country, date and description are
        // checked as stored defaults.
        saveForm(main, "Ducat");
        // The shown buy date is parsed back to milliseconds with the app's own parser. That way
        // the expected stored value matches whatever text format the field uses.
        long date = com.lormetix.common.DateUtils.parseToMillis(buyDate.getText().toString());
        assertTrue(buyDate.getText().toString(), buyDate.getText().toString().contains("2020"));
        // The expected rows give Thaler year 1700, the country id, the parsed date and its
        // description. Ducat gets year 0, country 0, no date (read as 0 through IFNULL) and an
        // empty description.
        assertEquals("Thaler,1700," + country + "," + date + ",worn;Ducat,0,0,0,;",
                query("SELECT name, year, country, IFNULL(buy_date, 0), IFNULL(description, '') FROM coin ORDER BY _id"));
        assertEquals(2, list(main).getCount());
    }

    /**
     * Finds the DialogFragment the form shows under this tag and returns its Dialog. A missing tag
     * throws NullPointerException, so each lookup also checks that the picker opened.
     */
    private static android.app.Dialog dialog(CoinEditFormActivity form, String tag) {
        return ((DialogFragment) form.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void job3FormRejectsBlankNameTakesBlankNumbersAsZeroAndHomeDiscards() {
        Main main = startMain();
        main.findViewById(R.id.fab_add).performClick();
        // saveForm passes no result back when the form stays open, so the same form is reused for
        // the next attempt.
        CoinEditFormActivity form = saveForm(main, "   ");
        assertFalse(form.isFinishing());
        // The expected toast is built from the invalid_name format with the name field's label.
        assertEquals(form.getString(R.string.invalid_name, form.getString(R.string.text_coin_name)), toast());
        // Nothing was inserted, so the query yields an empty string.
        assertEquals("", query("SELECT name FROM coin"));

        ((TextView) form.findViewById(R.id.editCoinName)).setText("Thaler");
        ((TextView) form.findViewById(R.id.editCoinYear)).setText("");
        ((TextView) form.findViewById(R.id.editCoinMass)).setText("");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertTrue(form.isFinishing());
        // The result intent carries the saved CoinItem under the extra "coin". Reading it here
        // checks the form's output without handing it to Main.
        assertEquals("Thaler", ((CoinItem) shadowOf(form).getResultIntent().getParcelableExtra("coin")).name);
        // The blank year and mass are accepted, and the year comes back as 0.
        assertEquals(0, ((CoinItem) shadowOf(form).getResultIntent().getParcelableExtra("coin")).year);

        main.findViewById(R.id.fab_add).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        CoinEditFormActivity other = Robolectric.buildActivity(CoinEditFormActivity.class, started).setup().get();
        ((TextView) other.findViewById(R.id.editCoinName)).setText("Ducat");
        // Pressing home still discards a typed name; the cancelled result is what Main would
        // receive.
        shadowOf(other).clickMenuItem(android.R.id.home);
        assertTrue(other.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }

    @Test
    public void job4EditTheCheckedCoin() throws Exception {
        long thaler = coin("Thaler", "1700");
        long ducat = coin("Ducat", "1650");
        Main main = startMain();
        check(main, ducat);
        // With exactly one coin checked, edit item 102 becomes visible, unlike with two coins in
        // job1.
        assertTrue(coins(main).actionMode.getMenu().findItem(102).isVisible());
        action(main, 102);
        CoinEditFormActivity form = saveForm(main, "Gold ducat");
        // A form opened for an existing coin titles itself with menu_edit. Its save updates
        // Ducat's row in place instead of adding a new one, so both ids stay the same.
        assertEquals(form.getString(R.string.menu_edit), ((TextView) form.findViewById(R.id.title)).getText().toString());
        assertEquals(thaler + ",Thaler;" + ducat + ",Gold ducat;", query("SELECT _id, name FROM coin ORDER BY _id"));
    }

    @Test
    public void job4AnotherCountryBlanksTheOldCountrysUnit() throws Exception {
        long austria = insert("country", "name", "Austria");
        long ruritania = insert("country", "name", "Ruritania");
        long florin = insert("munit", "name", "Florin", "country", String.valueOf(austria));
        long thaler = insert("coin", "name", "Thaler", "name_", "THALER", "country", String.valueOf(austria),
                "munit", String.valueOf(florin));
        Main main = startMain();
        check(main, thaler);
        action(main, 102);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        CoinEditFormActivity form = Robolectric.buildActivity(CoinEditFormActivity.class, started).setup().get();
        // The form starts with the coin's stored unit, which belongs to Austria.
        assertEquals("Florin", ((TextView) form.findViewById(R.id.btnEditCoinMunit)).getText().toString());
        form.findViewById(R.id.btnEditCoinCountry).performClick();
        idle();
        ListView countries = dialog(form, "get_country_view").findViewById(android.R.id.list);
        // The position is looked up by id because two countries are listed and this test does not
        // fix their order.
        countries.performItemClick(null, position(countries, ruritania), ruritania);
        idle();
        // Picking a country that the unit does not belong to empties the unit field.
        assertEquals("", ((TextView) form.findViewById(R.id.btnEditCoinMunit)).getText().toString());
        shadowOf(form).clickMenuItem(R.id.action_save);
        shadowOf(main).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();
        // munit is saved as 0 after being blanked, not left as Florin's id.
        assertEquals(ruritania + ",0;", query("SELECT country, munit FROM coin"));
    }

    @Test
    public void job4SeriesOfAnotherCountryBlanksTheRuler() throws Exception {
        long austria = insert("country", "name", "Austria", "description", "");
        long ruritania = insert("country", "name", "Ruritania", "description", "");
        long leopold = insert("ruler", "name", "Leopold", "country", String.valueOf(austria));
        long crowns = insert("series", "name", "Crowns", "country", String.valueOf(ruritania));
        long thaler = insert("coin", "name", "Thaler", "name_", "THALER", "ruler", String.valueOf(leopold));
        // The form field set is replaced for this test alone, before Main starts.
        prefs().edit().putStringSet("coin_fields", new HashSet<>(Arrays.asList("46", "47"))).commit();
        Main main = startMain();
        check(main, thaler);
        action(main, 102);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        CoinEditFormActivity form = Robolectric.buildActivity(CoinEditFormActivity.class, started).setup().get();
        // The coin starts with a ruler but no series or country.
        assertEquals("Leopold", ((TextView) form.findViewById(R.id.btnEditCoinRuler)).getText().toString());
        form.findViewById(R.id.btnEditCoinSeries).performClick();
        idle();
        ListView series = dialog(form, "get_series_view").findViewById(android.R.id.list);
        // Crowns belongs to Ruritania, so picking it both sets the coin's country and clears the
        // Austrian ruler.
        series.performItemClick(null, position(series, crowns), crowns);
        idle();
        assertEquals("", ((TextView) form.findViewById(R.id.btnEditCoinRuler)).getText().toString());
        shadowOf(form).clickMenuItem(R.id.action_save);
        shadowOf(main).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();
        // The saved row holds Ruritania taken from the series, the series id, and no ruler, read
        // as 0 through IFNULL.
        assertEquals(ruritania + "," + crowns + ",0;", query("SELECT country, series, IFNULL(ruler, 0) FROM coin"));
    }

    @Test
    public void job5CopyTheCheckedCoin() throws Exception {
        coin("Thaler", "1700");
        long ducat = coin("Ducat", "1650");
        Main main = startMain();
        check(main, ducat);
        // Item 2004 copies the checked coin. Passing null as the name saves the prefilled form
        // unchanged.
        action(main, 2004);
        CoinEditFormActivity form = saveForm(main, null);
        // The copy form titles itself menu_new, and its save inserts a third row with Ducat's name
        // and year instead of updating the source row.
        assertEquals(form.getString(R.string.menu_new), ((TextView) form.findViewById(R.id.title)).getText().toString());
        assertEquals("Thaler,1700;Ducat,1650;Ducat,1650;", query("SELECT name, year FROM coin ORDER BY _id"));
        assertEquals(3, list(main).getCount());
    }

    @Test
    public void job6DeleteRemovesRowsAndPhotoFiles() throws Exception {
        long thaler = coin("Thaler", "1700");
        long ducat = coin("Ducat", "1650");
        long kept = coin("Groat", "1500");
        // Each coin gets two empty files named by FileUtils.nameWithId with the prefixes o and r.
        // That way deletion can be checked for the checked coins' files while Groat's stay.
        File dir = FileUtils.getPhotoDir(context());
        for (long id : new long[] {thaler, ducat, kept}) {
            new FileOutputStream(new File(dir, FileUtils.nameWithId("o", id) + ".jpg")).close();
            new FileOutputStream(new File(dir, FileUtils.nameWithId("r", id) + ".jpg")).close();
        }
        Main main = startMain();
        check(main, thaler, ducat);
        action(main, 101);
        // The confirmation shown under delete_row must be accepted before anything is removed.
        ok(dialog(main, "delete_row"));
        assertEquals("Groat;", query("SELECT name FROM coin"));
        assertEquals(1, list(main).getCount());
        // These names are spelled o_ and r_ plus the id, so the checks rely on nameWithId
        // producing that form.
        assertFalse(new File(dir, "o_" + thaler + ".jpg").exists());
        assertFalse(new File(dir, "r_" + ducat + ".jpg").exists());
        assertTrue(new File(dir, "o_" + kept + ".jpg").exists());
    }

    @Test
    public void job7ChangeGroupSetsTheCountryOfTheCheckedCoins() throws Exception {
        long country = insert("country", "name", "Ruritania");
        long thaler = coin("Thaler", "1700");
        long ducat = coin("Ducat", "1650");
        long groat = coin("Groat", "1500");
        Main main = startMain();
        check(main, thaler, ducat);
        action(main, 2007);
        // Item 2007 opens the group-change dialog under the tag edit_row.
        AlertDialog group = dialog(main, "edit_row");
        ok(group);
        assertTrue("OK does nothing with no box ticked", group.isShowing());

        group.findViewById(R.id.btnEditCountry).performClick();
        idle();
        ListView countries = dialog(main, "get_country_view").findViewById(android.R.id.list);
        countries.performItemClick(null, 0, country);
        idle();
        ((CheckBox) group.findViewById(R.id.checkCountry)).setChecked(true);
        // Only the country box is ticked, so only that column changes. The dialog closes, and a
        // change_group confirmation follows.
        ok(group);
        assertFalse(group.isShowing());
        ok(dialog(main, "change_group"));
        // Groat was not checked and keeps no country, read as 0.
        assertEquals(thaler + "," + country + ";" + ducat + "," + country + ";" + groat + ",0;",
                query("SELECT _id, IFNULL(country, 0) FROM coin ORDER BY _id"));
    }

    @Test
    public void job7LimitedModeAllowsOnlyTheCountry() throws Exception {
        long thaler = coin("Thaler", "1700");
        Main main = startMain();
        check(main, thaler);
        action(main, 2007);
        AlertDialog group = dialog(main, "edit_row");
        // Without the paid state, each of these boxes refuses to tick and opens an info dialog
        // with info_limited_message. The dialog is dismissed before the next box is tried.
        for (int box : new int[] {R.id.checkAlbum, R.id.checkCategory, R.id.checkStatus, R.id.checkMetal, R.id.checkCatalog}) {
            CheckBox check = group.findViewById(box);
            check.performClick();
            idle();
            assertFalse(check.isChecked());
            AlertDialog info = dialog(main, "info");
            assertTrue(texts(info.getWindow().getDecorView()).contains(main.getString(R.string.info_limited_message)));
            info.dismiss();
            idle();
        }
    }

    @Test
    public void job7PremiumChangesTheAlbum() throws Exception {
        // The paid flag is static and shared with other tests, so the finally block resets it even
        // when an assertion fails.
        BillingHelper.setPaidForTest(true);
        try {
            long album = insert("album", "name", "Europe");
            long thaler = coin("Thaler", "1700");
            long ducat = coin("Ducat", "1650");
            Main main = startMain();
            check(main, thaler, ducat);
            action(main, 2007);
            AlertDialog group = dialog(main, "edit_row");
            group.findViewById(R.id.btnEditAlbum).performClick();
            idle();
            ListView albums = dialog(main, "get_album_view").findViewById(android.R.id.list);
            albums.performItemClick(null, 0, album);
            idle();
            CheckBox box = group.findViewById(R.id.checkAlbum);
            // Unlike in limited mode, the album box ticks when clicked.
            box.performClick();
            assertTrue(box.isChecked());
            ok(group);
            ok(dialog(main, "change_group"));
            assertEquals(album + ";" + album + ";", query("SELECT album FROM coin ORDER BY _id"));
        } finally {
            BillingHelper.setPaidForTest(false);
        }
    }

    @Test
    public void job8MovePhotoFilesOfTheCheckedCoins() throws Exception {
        // Both folders live under the app's files directory, and the photos start in old.
        File from = new File(context().getFilesDir(), "old");
        File to = new File(context().getFilesDir(), "new");
        from.mkdirs();
        to.mkdirs();
        long thaler = coin("Thaler", "1700");
        long ducat = coin("Ducat", "1650");
        for (long id : new long[] {thaler, ducat}) {
            File obverse = new File(from, "o_" + id + ".jpg");
            // The reverse file ends in .tmp while the expected moved name ends in .jpg, so the
            // move is checked to rename files as well as relocate them.
            File reverse = new File(from, "r_" + id + ".tmp");
            new FileOutputStream(obverse).close();
            new FileOutputStream(reverse).close();
            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.put("obverse", obverse.getPath());
            values.put("reverse", reverse.getPath());
            // Photo paths are written through Database.updateRow, with _id in the values to pick
            // the row.
            Database.getInstance(context()).updateRow("coin", values);
        }
        Main main = startMain();
        check(main, thaler, ducat);
        action(main, 2009);
        AlertDialog path = dialog(main, "edit_row");
        ((TextView) path.findViewById(R.id.editPath)).setText(to.getPath());
        ((CheckBox) path.findViewById(R.id.checkDeleteFile)).setChecked(true);
        // OK on the path dialog leads to a change_path confirmation. With delete-file ticked, the
        // old files must be gone afterwards.
        ok(path);
        ok(dialog(main, "change_path"));
        String expected = "";
        for (long id : new long[] {thaler, ducat}) {
            // Stored paths become absolute paths in the new folder, named o_ or r_ plus the id
            // with .jpg.
            expected += new File(to, "o_" + id + ".jpg").getAbsolutePath() + "," + new File(to, "r_" + id + ".jpg").getAbsolutePath() + ";";
            assertTrue(new File(to, "r_" + id + ".jpg").exists());
            assertFalse(new File(from, "r_" + id + ".tmp").exists());
        }
        assertEquals(expected, query("SELECT obverse, reverse FROM coin ORDER BY _id"));
    }

    @Test
    public void job8KeepsLinksAndFilesOtherCoinsUse() throws Exception {
        File from = new File(context().getFilesDir(), "old");
        File to = new File(context().getFilesDir(), "new");
        from.mkdirs();
        to.mkdirs();
        File shared = new File(from, "shared.jpg");
        new FileOutputStream(shared).close();
        // The reverse is a link, marked by reverse_is_link, and must be stored unchanged by the
        // move.
        String link = "http://example.com/r.jpg";
        long thaler = insert("coin", "name", "Thaler", "obverse", shared.getPath(), "reverse", link, "reverse_is_link", "1");
        // Ducat uses the same obverse file, so that file must survive even though delete-file is
        // ticked.
        long ducat = insert("coin", "name", "Ducat", "obverse", shared.getPath());
        Main main = startMain();
        check(main, thaler);
        action(main, 2009);
        AlertDialog path = dialog(main, "edit_row");
        // The path field starts at the default photos path from Preferences.
        assertEquals(Preferences.getInstance().defaultPhotosPath, ((TextView) path.findViewById(R.id.editPath)).getText().toString());
        ((TextView) path.findViewById(R.id.editPath)).setText(to.getPath());
        ((CheckBox) path.findViewById(R.id.checkDeleteFile)).setChecked(true);
        ok(path);
        ok(dialog(main, "change_path"));
        // Thaler's obverse now points at the copy in new and its link is kept. Ducat still points
        // at the old file, and its reverse is null.
        assertEquals(new File(to, "shared.jpg").getAbsolutePath() + "," + link + ";" + shared.getPath() + ",null;",
                query("SELECT obverse, reverse FROM coin ORDER BY _id"));
        assertTrue("still used by " + ducat, shared.exists());
    }
}
