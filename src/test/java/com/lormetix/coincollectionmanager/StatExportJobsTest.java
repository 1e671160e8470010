package com.lormetix.coincollectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;

/** Jobs 17-22: statistics, Excel export of the statistics, the list and one coin, share and print. */
public class StatExportJobsTest extends AppTest {

    /** FileProvider keeps its roots in a static cache, which would still hold an earlier test's folders. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Two countries and three coins of the user's own. */
    private static long[] addCoins() {
        // The user's choice of optional fields (settings "coin_fields"): the price (26).
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putStringSet("coin_fields", new java.util.HashSet<>(java.util.Arrays.asList("26"))).commit();
        Database db = Database.getInstance(context());
        long ruritania = db.insertRow("country", values("name", "Ruritania"));
        long freedonia = db.insertRow("country", values("name", "Freedonia"));
        return new long[] {addCoin(db, "Crown", 1900, ruritania, 10), addCoin(db, "Thaler", 1910, freedonia, 30),
                addCoin(db, "Penny", 1920, ruritania, 20)};
    }

    private static long addCoin(Database db, String name, int year, long country, double price) {
        ContentValues coin = values("name", name);
        coin.put("name_", name.toUpperCase());
        coin.put("year", year);
        coin.put("country", country);
        coin.put("price", price);
        coin.put("duplicates", 1);
        return db.insertRow("coin", coin);
    }

    private static ContentValues values(String key, String value) {
        ContentValues v = new ContentValues();
        v.put(key, value);
        return v;
    }

    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens fab_stat, groups level 1 by country, ticks the sum of price, and returns the started screen. */
    private static StatActivity openStatistics(Main main, String groupKey, int checkId) {
        main.findViewById(R.id.fab_stat).performClick();
        idle();
        AlertDialog groups = dialog(main, "stat_view1");
        Spinner level1 = groups.findViewById(R.id.spinnerGroup11);
        for (int i = 0; i < level1.getCount(); i++) {
            if (((GroupItem) level1.getItemAtPosition(i)).key.equals(groupKey)) level1.setSelection(i);
        }
        ok(groups);
        AlertDialog fields = dialog(main, "stat_view2");
        tick(fields, "price", checkId);
        ok(fields);
        System.out.println("pref " + androidx.preference.PreferenceManager.getDefaultSharedPreferences(main).getAll());
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(StatActivity.class.getName(), started.getComponent().getClassName());
        StatActivity stat = Robolectric.buildActivity(StatActivity.class, started).setup().get();
        idle();
        return stat;
    }

    private static void tick(AlertDialog fields, String code, int checkId) {
        ListView list = fields.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        System.out.println("rows " + list.getChildCount() + " adapter " + list.getAdapter().getCount());
        for (int i = 0; i < list.getChildCount(); i++) System.out.println(texts(list.getChildAt(i)) + ((TextView) list.getChildAt(i).findViewById(R.id.statFieldName)).getText());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (code.equals(((TextView) row.findViewById(R.id.statFieldName)).getText().toString())) {
                row.findViewById(checkId).performClick();
            }
        }
    }

    @Test
    public void statisticsGroupByCountryWithSumsAndZoom() {
        addCoins();
        Main main = startMain();
        StatActivity stat = openStatistics(main, CountryTable.buildCountryKey("name"), R.id.checkSum);
        TableLayout table = stat.findViewById(R.id.statTable);
        String shown = texts(table);
        System.out.println(shown);
        assertTrue(shown, shown.contains("Ruritania"));
        assertTrue(shown, shown.contains("30.00"));
        assertTrue(shown, shown.contains("60.00"));
        shadowOf(stat).clickMenuItem(R.id.action_zoom_in);
        TextView cell = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) table.getChildAt(1)).getChildAt(0)).getChildAt(0);
        System.out.println("size " + cell.getTextSize());
    }

    /** The .xls named in the latest "saved to file" dialog, after checking its Open button starts a viewer. */
    private static Sheet savedSheet(FragmentActivity activity) throws Exception {
        AlertDialog saved = dialog(activity, "excel");
        String message = ((TextView) saved.findViewById(android.R.id.message)).getText().toString();
        String prefix = activity.getString(R.string.saved_to_file) + " ";
        assertTrue(message, message.startsWith(prefix));
        File file = new File(message.substring(prefix.length()));
        assertTrue(file.isFile());
        ok(saved);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        return Workbook.getWorkbook(file).getSheet(0);
    }

    private static String column(Sheet sheet, int col) {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < sheet.getRows(); r++) sb.append(sheet.getCell(col, r).getContents()).append('|');
        return sb.toString();
    }

    @Test
    public void statisticsExportToExcel() throws Exception {
        addCoins();
        StatActivity stat = openStatistics(startMain(), CountryTable.buildCountryKey("name"), R.id.checkSum);
        shadowOf(stat).clickMenuItem(R.id.action_excel);
        idle();
        ok(dialog(stat, "excel"));
        Sheet sheet = savedSheet(stat);
        System.out.println(column(sheet, 0) + "\n" + column(sheet, 1) + "\n" + column(sheet, 2));
    }

    @Test
    public void coinListExportToExcel() throws Exception {
        addCoins();
        Main main = startMain();
        main.findViewById(R.id.fab_excel).performClick();
        idle();
        ok(dialog(main, "excel"));
        Sheet sheet = savedSheet(main);
        System.out.println(sheet.getName() + "\n" + column(sheet, 0) + "\n" + column(sheet, 1) + "\n" + column(sheet, 2));
    }

    private static CoinDetailActivity openCoin(Main main, long id) {
        ListView list = current(main).getView().findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getItemIdAtPosition(i) == id) list.performItemClick(list.getChildAt(i), i, id);
        }
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CoinDetailActivity.class.getName(), started.getComponent().getClassName());
        CoinDetailActivity detail = Robolectric.buildActivity(CoinDetailActivity.class, started).setup().get();
        idle();
        return detail;
    }

    @Test
    public void oneCoinExportToExcel() throws Exception {
        long thaler = addCoins()[1];
        CoinDetailActivity detail = openCoin(startMain(), thaler);
        shadowOf(detail).clickMenuItem(R.id.action_excel);
        idle();
        ok(dialog(detail, "excel"));
        Sheet sheet = savedSheet(detail);
        System.out.println(sheet.getName() + "\n" + column(sheet, 0) + "\n" + column(sheet, 1));
    }

    @Test
    public void shareCoin() throws Exception {
        long thaler = addCoins()[1];
        CoinDetailActivity detail = openCoin(startMain(), thaler);
        shadowOf(detail).clickMenuItem(R.id.action_share);
        idle();
        AlertDialog share = dialog(detail, "share_dialog");
        System.out.println(texts(share.getWindow().getDecorView()));
        ((CheckBox) share.findViewById(R.id.check3)).setChecked(false);
        ok(share);
        assertTrue(share.isShowing());
        ((CheckBox) share.findViewById(R.id.check3)).setChecked(true);
        ok(share);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        System.out.println(chooser + " " + chooser.getExtras());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println(send + " " + send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
