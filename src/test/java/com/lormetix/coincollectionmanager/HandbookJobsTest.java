/*
 * Exercises the handbook lists reached from Main's handbooks menu. It covers opening each list,
 * adding, editing, moving and deleting entries, importing countries, narrowing country-bound lists
 * by a working country, and quick-adding places and regions from the coin form. Tests start Main
 * with every optional coin field on and open a list through the handbooks dialog. They fill add
 * and edit dialogs through save, and run list actions through act, which checks rows and fires an
 * action-mode item by id. Results are read back with SQL through query and id, where a removed or
 * renamed entry gives id 0.
 */
package com.lormetix.coincollectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 25-40: the handbook lists opened from Main's menu, and quick-add from the coin form. */
public class HandbookJobsTest extends AppTest {

    @Test
    public void job25HandbooksListOpensEachList() {
        Main main = start();
        shadowOf(main).clickMenuItem(R.id.action_handbooks);
        idle();
        ListView handbooks = latestAlert().findViewById(android.R.id.list);
        assertEquals(12, handbooks.getCount());
        for (int i = 0; i < 12; i++) {
            // The handbooks dialog is reopened before every entry after the first. Each row view
            // is built from the adapter to read the tag text that the opened fragment must carry.
            if (i > 0) {
                shadowOf(main).clickMenuItem(R.id.action_handbooks);
                idle();
                handbooks = latestAlert().findViewById(android.R.id.list);
            }
            View row = handbooks.getAdapter().getView(i, null, handbooks);
            String tag = ((TextView) row.findViewById(R.id.textId)).getText().toString();
            handbooks.performItemClick(row, i, i);
            idle();
            assertEquals(tag, current(main).getTag());
            assertTrue(tag, current(main) instanceof CoinListFragment);
        }
    }

    @Test
    public void job26CountriesAddEditDelete() {
        Main main = start();
        Fragment list = open(main, R.string.menu_countries);
        add(main, R.id.editName, "Ruritania", R.id.editDescription, "Kingdom");
        add(main, R.id.editName, "Freedonia");
        assertEquals("Freedonia|;Ruritania|Kingdom;", query("SELECT name, description FROM country ORDER BY name", "|"));
        long id = id("country", "Ruritania");
        // The working country is a shared object held by Preferences. Copying Ruritania into it
        // shows that a rename reaches it and a delete clears its id.
        CountryItem working = Preferences.getInstance().getCountry();
        working.copyFrom(new CountryItem(id, "Ruritania", "Kingdom"));
        act(list, 102, "Ruritania");
        save(R.id.editName, "Ruritania Major");
        assertEquals("Ruritania Major", working.name);
        // A coin and a mint now refer to Ruritania Major, so deleting it must warn and then null
        // both references.
        insert("coin", "name", "Crown", "country", id);
        insert("mint", "name", "Royal Mint", "country_id", id);
        // Both rows are checked, so a single action deletes the two countries together.
        act(list, 101, "Ruritania Major", "Freedonia");
        assertTrue(alertText().contains(main.getString(R.string.info_delete_message)));
        ok(latestAlert());
        assertEquals("", query("SELECT * FROM country", "|"));
        assertEquals("Crown|null;", query("SELECT name, country FROM coin", "|"));
        assertEquals("Royal Mint|null;", query("SELECT name, country_id FROM mint", "|"));
        assertEquals(0, working.id);
    }

    @Test
    public void job27ImportCountriesFromTheShippedFile() {
        Main main = start();
        open(main, R.string.menu_countries);
        add(main, R.id.editName, "France");
        shadowOf(main).clickMenuItem(R.id.action_import);
        idle();
        ListView rows = latestAlert().findViewById(android.R.id.list);
        int count = rows.getCount();
        assertTrue(count > 5);
        for (int i = 0; i < count; i++) {
            CountryItem item = (CountryItem) rows.getItemAtPosition(i);
            // Every row from the shipped file is marked dirty except France, which is already
            // stored.
            assertEquals(item.name, !item.name.equals("France"), item.dirty);
            // Tapping Australia clears its mark, so it is not imported.
            if (item.name.equals("Australia")) rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
        }
        ok(latestAlert());
        // France plus the count - 1 other rows, less Australia, makes count - 1 rows.
        assertEquals(count - 1, Integer.parseInt(query("SELECT count(*) FROM country", "|").replace(";", "")));
        assertEquals("", query("SELECT name FROM country WHERE name = 'Australia'", "|"));
        assertEquals("France;", query("SELECT name FROM country WHERE name = 'France'", "|"));
    }

    @Test
    public void job28WorkingCountryNarrowsTheListsAndIsTheDefault() {
        Main main = start();
        long ru = insert("country", "name", "Ruritania", "description", "");
        long fr = insert("country", "name", "Freedonia", "description", "");
        insert("mint", "name", "Royal Mint", "country_id", ru);
        insert("mint", "name", "Free Mint", "country_id", fr);
        Fragment list = open(main, R.string.menu_mints);
        assertEquals(2, listView(list).getCount());
        shadowOf(main).clickMenuItem(R.id.action_country);
        idle();
        AlertDialog picker = latestAlert();
        ((TextView) picker.findViewById(R.id.filterText)).setText("Rur");
        idle();
        ListView countries = picker.findViewById(android.R.id.list);
        assertEquals(1, countries.getCount());
        countries.performItemClick(null, 0, ru);
        idle();
        // With a working country set, only that country's mint is listed.
        assertEquals(1, listView(list).getCount());
        assertTrue(texts(main.findViewById(R.id.toolbar)).contains("Ruritania"));
        shadowOf(main).clickMenuItem(R.id.action_add);
        idle();
        // A new mint defaults to the working country.
        assertEquals("Ruritania", ((TextView) latestAlert().findViewById(R.id.btnCountry)).getText().toString());
        save(R.id.editName, "Old Mint");
        assertEquals(ru + ";", query("SELECT country_id FROM mint WHERE name = 'Old Mint'", "|"));
        shadowOf(main).clickMenuItem(R.id.action_country);
        idle();
        // Confirming the picker without a choice brings all three mints back into the list.
        ok(latestAlert());
        assertEquals(3, listView(list).getCount());
    }

    @Test
    public void job29ConditionsAddEditMoveDelete() {
        Main main = start();
        Fragment list = open(main, R.string.menu_safeties);
        // The safety table already holds F, VF, XF and UNC in position order, and new entries go
        // to the end.
        add(main, R.id.editShortName, "AU", R.id.editName, "About uncirculated");
        add(main, R.id.editShortName, "PR", R.id.editName, "Proof");
        assertEquals("F;VF;XF;UNC;AU;PR;", query("SELECT name FROM safety ORDER BY position", "|"));
        act(list, 102, "AU");
        save(R.id.editShortName, "AUNC");
        // Action 2005 shifts PR from last to fifth place, ahead of AUNC.
        act(list, 2005, "PR");
        assertEquals("F;VF;XF;UNC;PR;AUNC;", query("SELECT name FROM safety ORDER BY position", "|"));
        // Action 2006 shifts F one place down, behind VF.
        act(list, 2006, "F");
        assertEquals("VF;F;XF;UNC;PR;AUNC;", query("SELECT name FROM safety ORDER BY position", "|"));
        deleteReferenced(main, list, "safety", "safety", "AUNC", "PR");
    }

    @Test
    public void job30Categories() {
        crud(R.string.menu_categories, "category", "category", R.id.editName);
    }

    @Test
    public void job31Metals() {
        crud(R.string.menu_metals, "metal", "metal", R.id.editMetalName);
    }

    @Test
    public void job32Places() {
        crud(R.string.menu_places, "place", "place", R.id.editName);
    }

    @Test
    public void job33Statuses() {
        crud(R.string.menu_status, "status", "status", R.id.editName);
    }

    @Test
    public void job34MonetaryUnits() {
        // munit, region, series and ruler keep the country in a country column, while mint keeps
        // it in country_id.
        crudBound(R.string.menu_munits, "munit", "country");
    }

    @Test
    public void job35Mints() {
        crudBound(R.string.menu_mints, "mint", "country_id");
    }

    @Test
    public void job36Regions() {
        crudBound(R.string.menu_regions, "region", "country");
    }

    @Test
    public void job37Series() {
        crudBound(R.string.menu_series, "series", "country");
    }

    @Test
    public void job38Rulers() {
        crudBound(R.string.menu_rulers, "ruler", "country");
    }

    @Test
    public void job39Catalogues() {
        crud(R.string.menu_catalogs, "catalog", "catalog", R.id.editName);
    }

    @Test
    public void job40QuickAddFromTheCoinForm() {
        Main main = start();
        long ru = insert("country", "name", "Ruritania", "description", "");
        // The working country is set before the form opens, so the quick-added regions are bound
        // to it.
        Preferences.getInstance().getCountry().copyFrom(new CountryItem(ru, "Ruritania", ""));
        main.findViewById(R.id.fab_add).performClick();
        // The form is started for a result. Robolectric only records that intent, so the activity
        // is built from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        CoinEditFormActivity form = Robolectric.buildActivity(CoinEditFormActivity.class, intent).setup().get();
        idle();
        quickAdd(form, R.id.btnEditCoinPlace, "place", "Safe", "Drawer");
        assertEquals("Drawer;Safe;", query("SELECT name FROM place ORDER BY name", "|"));
        quickAdd(form, R.id.btnEditCoinRegion, "region", "North", "South");
        assertEquals("North|" + ru + ";South|" + ru + ";", query("SELECT name, country FROM region ORDER BY name", "|"));
        ((TextView) form.findViewById(R.id.editCoinName)).setText("Crown");
        shadowOf(form).clickMenuItem(R.id.action_save);
        // The form's result intent is handed back to Main by hand, and Main then stores the coin.
        shadowOf(main).receiveResult(intent, android.app.Activity.RESULT_OK, shadowOf(form).getResultIntent());
        idle();
        assertEquals("Crown|" + id("place", "Drawer") + "|" + id("region", "South") + ";",
                query("SELECT name, place, region FROM coin", "|"));
    }

    @Test
    public void blankNamesAndMissingFileAreReported() {
        Main main = start();
        open(main, R.string.menu_countries);
        // A name of spaces only is refused with a toast naming the field. The dialog stays open
        // and nothing is stored.
        add(main, R.id.editName, "   ");
        assertEquals(main.getString(R.string.invalid_name, main.getString(R.string.text_name)), toast());
        assertTrue(latestAlert().isShowing());
        assertEquals("", query("SELECT * FROM country", "|"));
        latestAlert().dismiss();

        // A file that is not a workbook is written as country.xls in the app directory, so the
        // import shows an empty list with its empty view.
        java.io.File file = com.lormetix.common.FileUtils.getFileInAppDir(main, "country.xls");
        try (java.io.FileWriter writer = new java.io.FileWriter(file)) {
            writer.write("not a workbook");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        shadowOf(main).clickMenuItem(R.id.action_import);
        idle();
        ListView rows = latestAlert().findViewById(android.R.id.list);
        assertEquals(0, rows.getCount());
        assertEquals(View.VISIBLE, rows.getEmptyView().getVisibility());
        latestAlert().dismiss();

        open(main, R.string.menu_catalogs);
        add(main, R.id.editName, " ");
        assertEquals(main.getString(R.string.invalid_name, main.getString(R.string.text_name)), toast());
        assertTrue(latestAlert().isShowing());
        latestAlert().dismiss();

        // No working country is set here, so the munit is refused with the country message, and
        // neither table gains a row.
        open(main, R.string.menu_munits);
        add(main, R.id.editName, "Crown");
        assertEquals(main.getString(R.string.invalid_name, main.getString(R.string.text_coin_country)), toast());
        assertEquals("", query("SELECT * FROM munit", "|") + query("SELECT * FROM catalog", "|"));
    }

    // Adds two entries, edits one, deletes the other, then the one a coin refers to (warned).
    private void crud(int label, String table, String coinColumn, int nameId) {
        Main main = start();
        Fragment list = open(main, label);
        crudIn(main, list, table, coinColumn, nameId);
    }

    private void crudIn(Main main, Fragment list, String table, String coinColumn, int nameId) {
        add(main, nameId, "Alpha");
        add(main, nameId, "Beta");
        // id gives 0 for a missing name, so both entries must exist after the two adds.
        assertTrue(id(table, "Alpha") > 0 && id(table, "Beta") > 0);
        act(list, 102, "Alpha");
        save(nameId, "Gamma");
        // The rename leaves no row named Alpha.
        assertEquals(0, id(table, "Alpha"));
        deleteReferenced(main, list, table, coinColumn, "Gamma", "Beta");
    }

    private void deleteReferenced(Main main, Fragment list, String table, String coinColumn, String a, String b) {
        // Only a gets a coin pointing to it. Deleting b passes without the reference warning;
        // deleting a shows the warning and then nulls the coin's column.
        long coin = insert("coin", "name", "Crown", coinColumn, id(table, a));
        act(list, 101, b);
        assertFalse(alertText().contains(main.getString(R.string.info_delete_message)));
        ok(latestAlert());
        assertEquals(0, id(table, b));
        act(list, 101, a);
        assertTrue(alertText().contains(main.getString(R.string.info_delete_message)));
        ok(latestAlert());
        assertEquals(0, id(table, a));
        assertEquals("null;", query("SELECT " + coinColumn + " FROM coin WHERE _id = " + coin, "|"));
    }

    // The same for a country-bound list: the working country is the default, and change group
    // moves the checked entries to another country.
    private void crudBound(int label, String table, String countryColumn) {
        Main main = start();
        long ru = insert("country", "name", "Ruritania", "description", "");
        long fr = insert("country", "name", "Freedonia", "description", "");
        Fragment list = open(main, label);
        shadowOf(main).clickMenuItem(R.id.action_country);
        idle();
        ListView countries = latestAlert().findViewById(android.R.id.list);
        // The working country is picked at position 1 with Ruritania's id, so both new entries are
        // bound to Ruritania.
        countries.performItemClick(null, 1, ru);
        idle();
        add(main, R.id.editName, "Alpha");
        add(main, R.id.editName, "Beta");
        assertEquals(ru + ";" + ru + ";", query("SELECT " + countryColumn + " FROM " + table, "|"));
        // Action 2007 on the two checked rows opens a group dialog. A country picked there, then
        // the positive button and one more confirmation, moves both entries to Freedonia.
        act(list, 2007, "Alpha", "Beta");
        AlertDialog group = latestAlert();
        group.findViewById(R.id.btnEditCountry).performClick();
        idle();
        countries = latestAlert().findViewById(android.R.id.list);
        countries.performItemClick(null, 0, fr);
        idle();
        group.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ok(latestAlert());
        assertEquals(fr + ";" + fr + ";", query("SELECT " + countryColumn + " FROM " + table, "|"));
        // Confirming the country picker without a choice, as in job28, lists entries of every
        // country again before the edit.
        shadowOf(main).clickMenuItem(R.id.action_country);
        idle();
        ok(latestAlert());
        act(list, 102, "Alpha");
        save(R.id.editName, "Gamma");
        assertEquals("Beta;Gamma;", query("SELECT name FROM " + table + " ORDER BY name", "|"));
        // Coins name their reference column after the table itself, such as munit or ruler.
        deleteReferenced(main, list, table, table, "Gamma", "Beta");
    }

    // Opens a coin form picker, adds two entries with its New button and picks the second.
    private void quickAdd(CoinEditFormActivity form, int buttonId, String table, String first, String second) {
        form.findViewById(buttonId).performClick();
        idle();
        AlertDialog picker = latestAlert();
        for (String name : new String[] {first, second}) {
            // The picker's neutral button opens the add dialog, and each saved entry joins the
            // picker's list.
            picker.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            idle();
            save(R.id.editName, name);
        }
        ListView rows = picker.findViewById(android.R.id.list);
        assertEquals(2, rows.getCount());
        // Row order is not assumed: whichever position holds the second entry's id is picked.
        int pick = rows.getItemIdAtPosition(0) == id(table, second) ? 0 : 1;
        rows.performItemClick(rows.getAdapter().getView(pick, null, rows), pick, id(table, second));
        idle();
    }

    // Starts Main with every optional coin field switched on in the settings, so all lists show.
    private static Main start() {
        // Every value of the optional-fields array is switched on, so every handbook the menu can
        // offer has its field shown.
        java.util.Set<String> fields = new java.util.HashSet<>(java.util.Arrays.asList(
                context().getResources().getStringArray(R.array.coin_optional_fields_values)));
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putStringSet("coin_fields", fields).commit();
        return startMain();
    }

    private Fragment open(Main main, int labelRes) {
        shadowOf(main).clickMenuItem(R.id.action_handbooks);
        idle();
        ListView handbooks = latestAlert().findViewById(android.R.id.list);
        for (int i = 0; i < handbooks.getCount(); i++) {
            // Every row whose text equals the label is clicked; the loop does not stop at the
            // first match.
            if (handbooks.getItemAtPosition(i).toString().equals(main.getString(labelRes))) {
                handbooks.performItemClick(null, i, i);
            }
        }
        idle();
        return current(main);
    }

    private static ListView listView(Fragment list) {
        return list.getView().findViewById(android.R.id.list);
    }

    // Checks the rows with these names (long press, then more ticks) and runs an action mode item.
    private void act(Fragment list, int actionId, String... names) {
        // A running action mode is finished first, so earlier checks do not carry over. Checking
        // rows starts a new mode, whose menu then runs the action.
        if (((CoinListFragment) list).actionMode != null) ((CoinListFragment) list).actionMode.finish();
        ListView rows = listView(list);
        // The fragment's query field holds the table name, which id uses to find each row's id.
        String table = ((CoinListFragment) list).query;
        for (String name : names) {
            long id = id(table, name);
            for (int i = 0; i < rows.getCount(); i++) {
                if (rows.getItemIdAtPosition(i) == id) rows.setItemChecked(i, true);
            }
        }
        ((CoinListFragment) list).actionMode.getMenu().performIdentifierAction(actionId, 0);
        idle();
    }

    private void add(Main main, Object... idTexts) {
        shadowOf(main).clickMenuItem(R.id.action_add);
        idle();
        save(idTexts);
    }

    private void save(Object... idTexts) {
        AlertDialog dialog = latestAlert();
        // Arguments come in pairs of a view id and the text to put in it, and the positive button
        // is pressed after all are set.
        for (int i = 0; i < idTexts.length; i += 2) {
            ((TextView) dialog.findViewById((Integer) idTexts[i])).setText((String) idTexts[i + 1]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String alertText() {
        return texts(latestAlert().getWindow().getDecorView());
    }

    /**
     * Returns 0 when no row has this name, which the tests use to confirm a rename or delete.
     */
    private static long id(String table, String name) {
        String id = query("SELECT _id FROM " + table + " WHERE name = '" + name + "'", "|").replace(";", "");
        return id.isEmpty() ? 0 : Long.parseLong(id);
    }
}
