/*
 * Drives the coin list's filter panel: saved filters picked from its spinner, the filter editor
 * and its value dialogs for each field type, naming, moving and deleting filters, the quick-filter
 * drawer and the sort dialog. Each test seeds rows through insert and the coin helper, then starts
 * Main. It acts on views and on dialogs found by tag, then checks the listed coin names and, where
 * filters get stored, the filter and filter_field tables. ListViews are measured and laid out by
 * hand because their rows exist as child views only after layout. idle runs after each step so
 * dialogs and list reloads settle before the next one.
 */
package com.lormetix.coincollectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.android.billingstub.BillingHelper;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Filter and sort jobs 12-16: saved filters, the filter editor, filter names, quick filter, sort. */
public class FilterJobsTest extends AppTest {

    /**
     * Builds the key/value pairs that insert takes: name, an upper-case copy in name_, then year,
     * followed by any extra pairs. For coin("Thaler", 1800, "country", ru), copyOf pads the six
     * fixed entries to eight slots and arraycopy fills the last two with "country" and ru.
     */
    private static void coin(String name, int year, Object... kv) {
        Object[] all = Arrays.copyOf(new Object[] {"name", name, "name_", name.toUpperCase(), "year", year},
                6 + kv.length);
        System.arraycopy(kv, 0, all, 6, kv.length);
        insert("coin", all);
    }

    /** Thaler 1800, Ducat 1900 and Crown 1950; Thaler and Crown from Ruritania. */
    private static void threeCoins() {
        long ru = insert("country", "name", "Ruritania");
        coin("Thaler", 1800, "country", ru);
        coin("Ducat", 1900);
        coin("Crown", 1950, "country", ru);
    }

    /**
     * Stores the values as the coin_fields preference set; commit writes at once, so Main reads
     * them when it starts.
     */
    private static void enableFields(String... columnIndexes) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putStringSet("coin_fields", new HashSet<>(Arrays.asList(columnIndexes))).commit();
    }

    /**
     * A ListView only creates child views for rows after measure and layout. An exact 480 by 6000
     * pixel size lets every row of these short lists appear, so getChildCount and getChildAt reach
     * all of them.
     */
    private static ListView laidOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 6000);
        return list;
    }

    private static View panel(Main main) {
        return current(main).getView();
    }

    /** The names of the listed coins, in list order. */
    private static String names(Main main) {
        // Each item is the adapter's Cursor moved to that row, so names come from the query result
        // rather than from row views.
        ListView list = panel(main).findViewById(android.R.id.list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            Cursor c = (Cursor) list.getItemAtPosition(i);
            sb.append(c.getString(c.getColumnIndexOrThrow("name"))).append(';');
        }
        return sb.toString();
    }

    private static String countText(Main main) {
        return ((TextView) panel(main).findViewById(R.id.filterCountRows)).getText().toString();
    }

    private static Spinner spinner(Main main) {
        return panel(main).findViewById(R.id.filterSelectSpinner);
    }

    /** Opens the filter panel's popup and taps the entry with the given title (0: none); returns its entries. */
    private static String popup(Main main, int title) throws Exception {
        panel(main).findViewById(R.id.filterFunc).performClick();
        idle();
        // The popup menu has no fragment tag to look it up by. Instead, WindowManagerGlobal's
        // private mViews list is read by reflection, and its last entry, the newest window, is
        // searched for the menu's ListView.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field f = global.getClass().getDeclaredField("mViews");
        f.setAccessible(true);
        List<View> views = (List<View>) f.get(global);
        ListView menu = find(views.get(views.size() - 1), ListView.class);
        laidOut(menu);
        // With title 0 the entries are only returned and none is tapped.
        if (title == 0) return texts(menu);
        String wanted = main.getString(title);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (texts(menu.getChildAt(i)).contains(wanted)) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                idle();
                return wanted;
            }
        }
        // The failure message lists the entries found, so a changed menu string is easy to spot.
        throw new AssertionError("no popup entry " + wanted + " in " + texts(menu));
    }

    /** Taps the row of a dialog's list that shows text. */
    private static void tapRow(AlertDialog d, String text) {
        // A row matches when its text contains the wanted text anywhere; the first match is
        // tapped.
        ListView list = laidOut(d.findViewById(android.R.id.list));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** In a date filter editor: "≥", a date picked in the calendar, OK. */
    private static void sinceNewYear2020(Main main, AlertDialog date) {
        ((Spinner) date.findViewById(R.id.editFilterCondition1)).setSelection(5);
        // Tapping the value opens the date picker fragment tagged get_date_view. Its DatePicker
        // takes a zero-based month, so 0 is January.
        date.findViewById(R.id.editFilterValue1).performClick();
        idle();
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("get_date_view");
        android.app.DatePickerDialog calendar = (android.app.DatePickerDialog) picker.getDialog();
        calendar.getDatePicker().updateDate(2020, 0, 1);
        calendar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ok(date);
    }

    /** In the filter editor, taps the value button of the row labelled label. */
    private static void tapField(Main main, String label) {
        // The label must equal the row's filterLabel text exactly; then that row's filterValue
        // button is tapped.
        ListView list = laidOut(dialog(main, "coin_filter_view").findViewById(android.R.id.list));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.filterLabel)).getText().toString())) {
                row.findViewById(R.id.filterValue).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no filter row " + label + " in " + texts(list));
    }

    @Test
    public void selectSavedFilterShowsMatchingCoins() throws Exception {
        threeCoins();
        // album 0 puts this filter in the list shown at start. The filter of album 7 below must
        // stay out, which leaves the spinner two entries: position 0, which shows all three coins
        // again, and Later.
        long later = insert("filter", "album", 0, "name", "Later", "is_new", 0);
        // type1 5 is the condition index the editors below show as "≥". With value1 1900, Crown
        // (1950) and Ducat (1900) pass and Thaler (1800) is dropped.
        insert("filter_field", "filter_id", later, "field_name", "year", "value1", "1900", "value2", "",
                "type1", 5, "type2", 0);
        insert("filter", "album", 7, "name", "Other album", "is_new", 0);
        Main main = startMain();
        Spinner spinner = spinner(main);
        assertEquals(2, spinner.getCount());
        assertEquals("Crown;Ducat;Thaler;", names(main));
        spinner.setSelection(1);
        idle();
        assertEquals("Later", spinner.getSelectedItem().toString());
        assertEquals("Crown;Ducat;", names(main));
        // filterCountRows shows how many coins the current filter lists.
        assertEquals("2", countText(main));
        spinner.setSelection(0);
        idle();
        assertEquals("3", countText(main));
    }

    @Test
    public void createFilterWithEachEditorThenSaveAndEditIt() throws Exception {
        enableFields("23");
        long ru = insert("country", "name", "Ruritania");
        long bought2021 = 1623700000000L;
        // Groat alone has no buy_date and Cob alone no country, so each of them fails exactly one
        // of the four conditions set below.
        coin("Crown", 1950, "country", ru, "buy_date", bought2021);
        coin("Thaler", 1800, "country", ru, "buy_date", bought2021);
        coin("Dalder", 1960, "country", ru, "buy_date", bought2021);
        coin("Cob", 1960, "buy_date", bought2021);
        coin("Groat", 1960, "country", ru);
        Main main = startMain();
        popup(main, R.string.new_filter_title);
        AlertDialog editor = dialog(main, "coin_filter_view");

        tapField(main, main.getString(R.string.text_coin_name));
        AlertDialog text = dialog(main, "get_filter_string_view");
        ((Spinner) text.findViewById(R.id.editFilterCondition)).setSelection(2);
        ((TextView) text.findViewById(R.id.editFilterValue)).setText("d");
        ok(text);

        tapField(main, main.getString(R.string.text_coin_year));
        AlertDialog num = dialog(main, "get_filter_num_view");
        ((Spinner) num.findViewById(R.id.editFilterCondition1)).setSelection(5);
        ((TextView) num.findViewById(R.id.editFilterValue1)).setText("1850");
        ok(num);

        tapField(main, main.getString(R.string.text_coin_buy_date));
        sinceNewYear2020(main, dialog(main, "get_filter_date_view"));

        // The limited mode picks a single country from CountryDialog.
        tapField(main, main.getString(R.string.text_coin_country));
        AlertDialog ref = dialog(main, "get_filter_catalog_view");
        ref.findViewById(R.id.editFilterValue).performClick();
        idle();
        tapRow(dialog(main, "get_country_view"), "Ruritania");
        ok(ref);
        String rows = texts(laidOut(editor.findViewById(android.R.id.list)));
        // The editor's rows show each condition in words before the filter is applied.
        assertTrue(rows, rows.contains("does not start with d%") && rows.contains("≥ 1850")
                && rows.contains("= Ruritania") && rows.contains("≥ Jan 1, 2020"));
        ok(editor);
        // Of the five coins, Dalder fails "does not start with d", Thaler fails ≥ 1850, Groat has
        // no buy date and Cob no country, so only Crown remains.
        assertEquals("Crown;", names(main));
        assertEquals(main.getString(R.string.filter_unnamed), spinner(main).getSelectedItem().toString());
        // A filter that has been edited but not named is applied without being stored: the filter
        // table stays empty until the filter gets a name.
        assertEquals("", query("SELECT * FROM filter"));

        // Renaming stores the new filter with its four conditions.
        popup(main, R.string.menu_edit_filter_title);
        AlertDialog name = dialog(main, "editFilterTitle");
        ((TextView) name.findViewById(R.id.editFilterName)).setText("Crowns");
        ok(name);
        assertEquals("1,0,Crowns,0;", query("SELECT * FROM filter"));
        // There is one filter_field row for each condition, with type1 holding the condition index
        // chosen in its editor.
        assertEquals("buy_date,5;country,1;name,2;year,5;",
                query("SELECT field_name, type1 FROM filter_field ORDER BY field_name"));

        // Editing the saved filter updates its rows.
        popup(main, R.string.edit_filter_title);
        tapField(main, main.getString(R.string.text_coin_year));
        num = dialog(main, "get_filter_num_view");
        ((TextView) num.findViewById(R.id.editFilterValue1)).setText("1700");
        ok(num);
        // The saved filter's year condition now allows 1700 and later, so Thaler, 1800, joins
        // Crown again.
        ok(dialog(main, "coin_filter_view"));
        assertEquals("Crown;Thaler;", names(main));
        // The year row is updated in place, so there is still only one.
        assertEquals("1700;", query("SELECT value1 FROM filter_field WHERE field_name='year'"));
    }

    /** Thaler, Ducat and Crown, each with its own country, ruler, region, metal, category and place. */
    private static void referencedCoins() {
        enableFields("4", "5", "20", "45", "47");
        String[][] refs = {{"Thaler", "Ruritania", "Otto", "Alps", "Electrum", "Crowns", "Safe"},
                {"Ducat", "Borduria", "Karl", "Coast", "Billon", "Ducats", "Box"},
                {"Crown", "Syldavia", "Lothar", "Plain", "Potin", "Pennies", "Bank"}};
        for (String[] r : refs) {
            long country = insert("country", "name", r[1], "description", "");
            coin(r[0], 1800, "country", country,
                    "ruler", insert("ruler", "name", r[2], "description", "", "country", country),
                    "region", insert("region", "name", r[3], "country", country),
                    "metal", insert("metal", "name", r[4], "short_name", r[4].substring(0, 2)),
                    "category", insert("category", "name", r[5]), "place", insert("place", "name", r[6]));
        }
    }

    /** A new filter on a reference row: picks the entries in its picker; returns "value=listed coins". */
    private static String refFilter(Main main, boolean paid, int label, String pickerTag, String... picked)
            throws Exception {
        // Each call starts a new filter with only this one reference condition, so the coins
        // listed depend on this picker alone.
        popup(main, R.string.new_filter_title);
        tapField(main, main.getString(label));
        AlertDialog ref = dialog(main, "get_filter_catalog_view");
        ref.findViewById(R.id.editFilterValue).performClick();
        idle();
        AlertDialog picker = dialog(main, pickerTag);
        for (String name : picked) tapRow(picker, name);
        // Only the multi-select pickers of the full version are confirmed; the limited-mode picker
        // gets no confirmation.
        if (paid) ok(picker);
        // The value button shows the picked names joined by commas, such as Karl,Otto, and this
        // text forms the first half of the returned string.
        String value = ((TextView) ref.findViewById(R.id.editFilterValue)).getText().toString();
        ok(ref);
        ok(dialog(main, "coin_filter_view"));
        return value + "=" + names(main);
    }

    @Test
    public void limitedModePicksOneRuler() throws Exception {
        referencedCoins();
        // Karl is Ducat's ruler only, so Ducat alone is listed.
        assertEquals("Karl=Ducat;", refFilter(startMain(), false, R.string.text_coin_ruler, "get_ruler_view", "Karl"));
    }

    @Test
    public void fullVersionPicksSeveralEntriesInEachReferencePicker() throws Exception {
        // Paid mode is switched on for this test only and switched off in finally, so later tests
        // start in limited mode even if an assertion here fails.
        BillingHelper.setPaidForTest(true);
        try {
            referencedCoins();
            Main main = startMain();
            // Each pair of picks matches Ducat's and Thaler's own entries, so Crown is left out
            // every time.
            assertEquals("Karl,Otto=Ducat;Thaler;",
                    refFilter(main, true, R.string.text_coin_ruler, "get_rulers_view", "Karl", "Otto"));
            assertEquals("Borduria,Ruritania=Ducat;Thaler;",
                    refFilter(main, true, R.string.text_coin_country, "get_countries_view", "Borduria", "Ruritania"));
            assertEquals("Alps,Coast=Ducat;Thaler;",
                    refFilter(main, true, R.string.text_coin_region, "get_regions_view", "Alps", "Coast"));
            assertEquals("Billon (Bi),Electrum (El)=Ducat;Thaler;",
                    refFilter(main, true, R.string.text_coin_metal, "get_metal_view", "Billon", "Electrum"));
            assertEquals("Crowns,Ducats=Ducat;Thaler;",
                    refFilter(main, true, R.string.text_coin_category, "get_category_view", "Crowns", "Ducats"));
            assertEquals("Box,Safe=Ducat;Thaler;",
                    refFilter(main, true, R.string.text_coin_place, "get_places_view", "Box", "Safe"));
        } finally {
            BillingHelper.setPaidForTest(false);
        }
    }

    @Test
    public void editorsResetEmptyValuesAndKeepValuelessConditions() throws Exception {
        threeCoins();
        Main main = startMain();
        popup(main, R.string.new_filter_title);
        AlertDialog editor = dialog(main, "coin_filter_view");
        tapField(main, main.getString(R.string.text_coin_name));
        AlertDialog text = dialog(main, "get_filter_string_view");
        ((Spinner) text.findViewById(R.id.editFilterCondition)).setSelection(1);
        // The text condition is confirmed without any value typed.
        ok(text);

        tapField(main, main.getString(R.string.text_coin_year));
        AlertDialog num = dialog(main, "get_filter_num_view");
        Spinner first = num.findViewById(R.id.editFilterCondition1);
        Spinner second = num.findViewById(R.id.editFilterCondition2);
        first.setSelection(5);
        idle();
        // The second year condition is enabled while the first is at index 5, and disabled again
        // once index 8 is chosen.
        assertTrue(second.isEnabled());
        first.setSelection(8);
        idle();
        assertFalse(second.isEnabled());
        ok(num);

        tapField(main, main.getString(R.string.text_coin_country));
        AlertDialog ref = dialog(main, "get_filter_catalog_view");
        ((Spinner) ref.findViewById(R.id.editFilterCondition)).setSelection(3);
        // The country and album conditions are also confirmed without a picked value.
        ok(ref);
        tapField(main, main.getString(R.string.text_coin_album));
        ref = dialog(main, "get_filter_catalog_view");
        ((Spinner) ref.findViewById(R.id.editFilterCondition)).setSelection(1);
        ok(ref);
        String rows = texts(laidOut(editor.findViewById(android.R.id.list)));
        // Conditions left without the value they need are dropped from the editor's rows.
        // Conditions that take no value, "is empty" and "is not empty", stay.
        assertFalse(rows, rows.contains("starts with") || rows.contains("in list"));
        assertTrue(rows, rows.contains("is not empty") && rows.contains("is empty"));
        ok(editor);
        // Ducat, the only one of the three coins without a country, is what remains.
        assertEquals("Ducat;", names(main));
    }

    @Test
    public void renameMoveAndDeleteFilters() throws Exception {
        threeCoins();
        long gold = insert("album", "name", "Gold");
        for (String name : new String[] {"Early", "Late", "Mid"}) {
            long id = insert("filter", "album", 0, "name", name, "is_new", 0);
            // Only Late gets a filter_field row, so deleting Late must also delete that row.
            if (name.equals("Late")) insert("filter_field", "filter_id", id, "field_name", "name", "type1", 1);
        }
        // Gold already holds a filter named Mid, so moving the other Mid there must clash by name.
        long goldMid = insert("filter", "album", gold, "name", "Mid", "is_new", 0);
        insert("filter_field", "filter_id", goldMid, "field_name", "year", "value1", "1", "value2", "",
                "type1", 5, "type2", 0);
        Main main = startMain();
        Spinner spinner = spinner(main);
        // With no saved filter selected, the popup offers neither rename nor delete.
        String entries = popup(main, 0);
        assertFalse(entries, entries.contains(main.getString(R.string.menu_edit_filter_title))
                || entries.contains(main.getString(R.string.menu_delete_filter)));

        // Position 1 is Early, the filter that gets renamed below.
        spinner.setSelection(1);
        idle();
        popup(main, R.string.menu_edit_filter_title);
        AlertDialog name = dialog(main, "editFilterTitle");
        TextView edit = name.findViewById(R.id.editFilterName);
        // A name of spaces only is refused with filter_name_empty.
        edit.setText("  ");
        ok(name);
        assertEquals(main.getString(R.string.filter_name_empty), toast());
        // LATE clashes with Late although the case differs. The dialog stays open for another try.
        edit.setText("LATE");
        ok(name);
        assertEquals(main.getString(R.string.filter_name_exists), toast());
        assertTrue(name.isShowing());
        edit.setText("Early coins");
        ok(name);
        assertEquals("Early coins,0;Late,0;Mid,0;Mid," + gold + ";",
                query("SELECT name, album FROM filter ORDER BY name, album"));

        // Position 3 is Mid. Gold already has a Mid, so the move is refused with an info dialog
        // and nothing is stored.
        spinner.setSelection(3);
        idle();
        popup(main, R.string.menu_change_filter_album);
        tapRow(dialog(main, "editFilterAlbum"), "Gold");
        assertTrue(texts(dialog(main, "info").getWindow().getDecorView()).contains(main.getString(R.string.filter_name_exists)));
        // Position 1 is Early coins again. Moving it to Gold takes it out of this album's spinner,
        // which leaves three entries.
        spinner.setSelection(1);
        idle();
        popup(main, R.string.menu_change_filter_album);
        tapRow(dialog(main, "editFilterAlbum"), "Gold");
        assertEquals(3, spinner.getCount());

        spinner.setSelection(1);
        idle();
        assertEquals("Late", spinner.getSelectedItem().toString());
        // Delete removes Late. Delete all then clears this album's remaining filters, so only the
        // spinner's first entry is left, while both Gold filters and goldMid's condition survive.
        popup(main, R.string.menu_delete_filter);
        ok(dialog(main, "deleteFilter"));
        popup(main, R.string.menu_delete_all_filters);
        ok(dialog(main, "deleteAllFilters"));
        assertEquals(1, spinner.getCount());
        assertEquals("Early coins," + gold + ";Mid," + gold + ";", query("SELECT name, album FROM filter ORDER BY name"));
        assertEquals(goldMid + ";", query("SELECT filter_id FROM filter_field"));
    }

    @Test
    public void quickFilterDrawerNarrowsAndRestoresTheList() throws Exception {
        // quick_fields decides which field rows the drawer builds; here there is one, labelled
        // with the buy date.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putStringSet("quick_fields", new HashSet<>(Arrays.asList("23"))).commit();
        coin("Thaler", 1800, "buy_date", 1560000000000L);
        coin("Ducat", 1900);
        coin("Crown", 1950, "buy_date", 1623700000000L);
        Main main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_quick_filter);
        idle();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        View drawerView = main.findViewById(R.id.quick_filter_navigation_view);
        // The drawer slides open over time, so it must settle before its visibility is checked.
        settle(drawer);
        assertTrue(drawer.isDrawerVisible(drawerView));
        ViewGroup fields = main.findViewById(R.id.quick_filter_container);
        assertEquals(1, fields.getChildCount());
        assertTrue(texts(fields).contains(main.getString(R.string.text_coin_buy_date)));
        fields.getChildAt(0).findViewById(R.id.filterValue).performClick();
        idle();
        // The quick filter's date dialog has the same condition and value views as the editor's,
        // so the same helper fills it.
        sinceNewYear2020(main, dialog(main, "quick_filter_field"));
        assertTrue(texts(fields), texts(fields).contains("≥ Jan 1, 2020"));
        // Done applies the condition and closes the drawer. Only Crown's buy date passes, and
        // Ducat has none.
        main.findViewById(R.id.doneFunc).performClick();
        idle();
        assertEquals("Crown;", names(main));
        settle(drawer);
        assertFalse(drawer.isDrawerVisible(drawerView));
        // Clear drops the condition, restores the full list and empties the field's text.
        main.findViewById(R.id.clearFunc).performClick();
        idle();
        assertEquals("Crown;Ducat;Thaler;", names(main));
        assertFalse(texts(fields).contains("2020"));
    }

    @Test
    public void sortLevelsApplyAndAreKept() throws Exception {
        threeCoins();
        // Angel and Ducat both have 1900, so the name level decides their order.
        coin("Angel", 1900);
        Main main = startMain();
        main.findViewById(R.id.fab_sort).performClick();
        idle();
        AlertDialog sort = dialog(main, "sort_view");
        // Level 1 is set to "none": the levels collapse.
        ((Spinner) sort.findViewById(R.id.spinnerSort1)).setSelection(0);
        // With level 1 empty, levels 2, 4 and 5 move up to 1, 2 and 3 when saved, and the unused
        // level 3 leaves no gap.
        select(sort, R.id.spinnerSort2, "A1.year");
        // Tapping the level's arrow turns it to descending, which is stored as DESC.
        sort.findViewById(R.id.imageSort2).performClick();
        select(sort, R.id.spinnerSort4, "A1.name");
        select(sort, R.id.spinnerSort5, "A1.year");
        ok(sort);
        // Descending year puts Crown (1950) first, then Angel before Ducat by name at 1900, then
        // Thaler (1800).
        assertEquals("Crown;Angel;Ducat;Thaler;", names(main));
        assertEquals("A1.year DESC,A1.name,A1.year", PreferenceManager.getDefaultSharedPreferences(context())
                .getString("coinSortOrder", ""));

        main.findViewById(R.id.fab_sort).performClick();
        idle();
        sort = dialog(main, "sort_view");
        // On reopening, the collapsed order is shown from level 1.
        assertEquals("A1.year", ((SortItem) ((Spinner) sort.findViewById(R.id.spinnerSort1)).getSelectedItem()).getColumn());
        // Tag "1" on the first arrow carries the descending direction that was set on level 2
        // before the collapse.
        assertEquals("1", sort.findViewById(R.id.imageSort1).getTag());
    }

    /** The drawer slides as the screen draws: advance the clock and let it settle. */
    private static void settle(DrawerLayout drawer) {
        // idleFor advances the main looper's clock by a second so the slide's posted steps run
        // out. computeScroll then applies the final drag position, so isDrawerVisible reads the
        // settled state.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        drawer.computeScroll();
    }

    private static void select(AlertDialog d, int spinnerId, String column) {
        Spinner spinner = d.findViewById(spinnerId);
        // Every matching item is selected in turn, so the last one wins. With no match, the
        // spinner keeps its current selection.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (column.equals(((SortItem) spinner.getItemAtPosition(i)).getColumn())) spinner.setSelection(i);
        }
    }
}
