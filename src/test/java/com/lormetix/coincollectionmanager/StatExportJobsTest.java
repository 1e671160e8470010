/*
 * Covers statistics, Excel export of the statistics, of the coin list and of one coin, sharing and
 * printing. Three coins in two countries are seeded, and @Before sets the print and share fields
 * and the price precision. statistics walks Main's two statistics dialogs into a built
 * StatActivity. The two rows overloads flatten the on-screen table and the exported sheet into the
 * same "cell|" lines so they can be compared. savedSheet opens the file named in the saved dialog.
 * For printing, three Robolectric shadows stand in for PrintManager.print and PdfDocument's native
 * calls. PrintHost keeps the app's adapter, PdfPage collects page canvases and PdfWriter writes a
 * one-page text PDF. The test then calls layout and write as the system print screen would.
 */
package com.lormetix.coincollectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.android.billingstub.BillingHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import jxl.Sheet;
import jxl.Workbook;

/** Jobs 17-22: statistics, Excel export of the statistics, the list and one coin, share and print. */
public class StatExportJobsTest extends AppTest {

    /**
     * The key is matched against GroupItem.key when a spinner is set to group by country.
     */
    private static final String COUNTRY = CountryTable.buildCountryKey("name");

    /** The user's settings: optional field price (26); print & share fields name, country, price;
     *  one decimal for prices in statistics. */
    @Before
    public void chooseSettings() throws Exception {
        // commit writes synchronously, so every test's Main starts with these settings.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putStringSet("coin_fields", new HashSet<>(Arrays.asList("26")))
                .putStringSet("fields2print", new HashSet<>(Arrays.asList("0@@@27@@@1", "1@@@29@@@1", "2@@@26@@@1")))
                .putString("statistics_precision_price", "1")
                .commit();
    }

    /** Crown (Ruritania, 10), Thaler (Freedonia, 30), Penny (Ruritania, 20). */
    private static long[] addCoins() {
        Database db = Database.getInstance(context());
        // The countries are inserted first, so their row ids can go into the coins' country
        // column.
        long ruritania = db.insertRow("country", values("name", "Ruritania"));
        long freedonia = db.insertRow("country", values("name", "Freedonia"));
        // Returns the ids in the order Crown, Thaler, Penny; tests use index 0 for the Crown and
        // index 1 for the Thaler.
        return new long[] {addCoin(db, "Crown", 1900, ruritania, 10), addCoin(db, "Thaler", 1910, freedonia, 30),
                addCoin(db, "Penny", 1920, ruritania, 20)};
    }

    private static long addCoin(Database db, String name, int year, long country, double price) {
        ContentValues coin = values("name", name);
        // Upper-cased with Locale.ROOT, so the result does not depend on the default locale.
        coin.put("name_", name.toUpperCase(Locale.ROOT));
        coin.put("year", year);
        coin.put("country", country);
        coin.put("price", price);
        return db.insertRow("coin", coin);
    }

    private static ContentValues values(String key, String value) {
        ContentValues v = new ContentValues();
        v.put(key, value);
        return v;
    }

    /** Photo files of a coin, as the photo screen stores them. */
    private static void addPhotos(long coin) throws IOException {
        ContentValues photos = new ContentValues();
        // The coin id goes into the values under _id, and updateRow is given no other id.
        photos.put("_id", coin);
        for (String side : new String[] {"obverse", "reverse"}) {
            // Named obverse<id>.jpg and reverse<id>.jpg. The share test checks these names in the
            // content URIs, and the print test checks them in the page's description.
            File file = new File(context().getFilesDir(), side + coin + ".jpg");
            // A real 200×160 JPEG is written with ImageIO, so the app has photo files to load.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(200, 160,
                    java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file);
            photos.put(side, file.getAbsolutePath());
        }
        Database.getInstance(context()).updateRow("coin", photos);
    }

    /** The rows offered by ExcelExportDialog. */
    private static String choices(AlertDialog dialog) {
        ListView list = dialog.findViewById(android.R.id.list);
        // populateItems creates the rows so texts can read them without a layout pass.
        shadowOf(list).populateItems();
        return texts(list).trim();
    }

    private static void pick(AlertDialog groups, int spinnerId, String key) {
        Spinner spinner = groups.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Matches on GroupItem.key, not on the label. With no match the spinner keeps its
            // default; with several matches the last one wins.
            if (((GroupItem) spinner.getItemAtPosition(i)).key.equals(key)) spinner.setSelection(i);
        }
    }

    /** Taps a box of the price row in the statistics fields dialog. */
    private static void tickPrice(AlertDialog fields, int boxId) {
        ListView list = fields.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("price".equals(((TextView) row.findViewById(R.id.statFieldName)).getText().toString())) {
                row.findViewById(boxId).performClick();
                // Lets the click's effects run before the next box is tapped.
                idle();
            }
        }
    }

    /** fab_stat, the grouping (level 1, level 2 keys or null), the price boxes, then the started StatActivity. */
    private static StatActivity statistics(Main main, String level1, String level2, int... priceBoxes) {
        main.findViewById(R.id.fab_stat).performClick();
        idle();
        AlertDialog groups = dialog(main, "stat_view1");
        // A null level leaves its spinner at the default.
        if (level1 != null) pick(groups, R.id.spinnerGroup11, level1);
        if (level2 != null) pick(groups, R.id.spinnerGroup21, level2);
        ok(groups);
        AlertDialog fields = dialog(main, "stat_view2");
        for (int box : priceBoxes) tickPrice(fields, box);
        ok(fields);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(StatActivity.class.getName(), started.getComponent().getClassName());
        StatActivity stat = Robolectric.buildActivity(StatActivity.class, started).setup().get();
        idle();
        return stat;
    }

    private static TextView cell(TableLayout table, int row, int col) {
        // Each cell is a ViewGroup that wraps its TextView as child 0.
        return (TextView) ((ViewGroup) ((ViewGroup) table.getChildAt(row)).getChildAt(col)).getChildAt(0);
    }

    /** The table's rows, cells trimmed and joined with "|". */
    private static String rows(TableLayout table) {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < table.getChildCount(); r++) {
            for (int c = 0; c < ((ViewGroup) table.getChildAt(r)).getChildCount(); c++) {
                // Two-line cells are joined into one line, so table and sheet give identical
                // strings. Every cell ends with '|' and every row ends with a newline.
                sb.append(cell(table, r, c).getText().toString().trim().replace(" \n ", " ")).append('|');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** The sheet's rows in the same form. */
    private static String rows(Sheet sheet) {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < sheet.getRows(); r++) {
            for (jxl.Cell cell : sheet.getRow(r)) sb.append(cell.getContents().trim().replace(" \n ", " ")).append('|');
            sb.append('\n');
        }
        return sb.toString();
    }

    @Test
    public void job17StatisticsGroupedByCountryWithPrecisionAndZoom() {
        addCoins();
        StatActivity stat = statistics(startMain(), COUNTRY, null, R.id.checkSum);
        TableLayout table = stat.findViewById(R.id.statTable);
        assertEquals("Group 1|sum Value|Count|\nFreedonia|30.0|1|\nRuritania|30.0|2|\n2|60.0|3|\n", rows(table));
        shadowOf(stat).clickMenuItem(R.id.action_zoom_in);
        // Zoom in makes the factor 1.2, so 14 becomes 16.8. Two zoom outs go 1.0 then 0.8, so each
        // step is 0.2 and 14 × 0.8 = 11.2. Zoom off restores 14.
        assertEquals(14f * 1.2f, cell(table, 1, 1).getTextSize(), 0.01f);
        shadowOf(stat).clickMenuItem(R.id.action_zoom_out);
        shadowOf(stat).clickMenuItem(R.id.action_zoom_out);
        assertEquals(14f * 0.8f, cell(table, 1, 1).getTextSize(), 0.01f);
        shadowOf(stat).clickMenuItem(R.id.action_zoom_off);
        assertEquals(14f, cell(table, 0, 0).getTextSize(), 0.01f);
    }

    @Test
    public void job17LimitedModeRefusesMinMaxAndLevel2AloneBecomesLevel1() {
        addCoins();
        Main main = startMain();
        StatActivity stat = statistics(main, null, "year", R.id.checkMin, R.id.checkMax);
        // Without premium, ticking min and max brings up the limited-mode info dialog instead of
        // those columns.
        assertEquals(main.getString(R.string.info_limited_message), message(dialog(main, "info")));
        // The statString preference is left as an empty string.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("statString", null));
        // No field chosen: the years as level 1 and the counts only.
        assertEquals("Group 1|Count|\n1900|1|\n1910|1|\n1920|1|\n3|3|\n", rows((TableLayout) stat.findViewById(R.id.statTable)));
    }

    @Test
    public void job17PremiumGivesMinMaxAverageOverTwoLevels() {
        // Each country's subtotal row shows, in the second column, how many year groups it has: 1
        // or 2. Ruritania's average is (10 + 20) / 2 = 15. The last row covers 2 countries, 3
        // years, an average of 60 / 3 = 20, a minimum of 10, a maximum of 30 and 3 coins.
        addCoins();
        BillingHelper.setPaidForTest(true);
        try {
            StatActivity stat = statistics(startMain(), COUNTRY, "year", R.id.checkAvg, R.id.checkMin, R.id.checkMax);
            assertEquals("Group 1|Group 2|avg Value|min Value|max Value|Count|\n"
                    + "Freedonia|1910|30.0|30.0|30.0|1|\nFreedonia|1|30.0|30.0|30.0|1|\n"
                    + "Ruritania|1900|10.0|10.0|10.0|1|\nRuritania|1920|20.0|20.0|20.0|1|\nRuritania|2|15.0|10.0|20.0|2|\n"
                    + "2|3|20.0|10.0|30.0|3|\n", rows((TableLayout) stat.findViewById(R.id.statTable)));
        } finally {
            // The paid flag is static, so it is cleared even if an assert fails.
            BillingHelper.setPaidForTest(false);
        }
    }

    /** The .xls named in the "saved to file" dialog; its Open button starts a viewer on a content URI. */
    private static Sheet savedSheet(FragmentActivity activity) throws Exception {
        // The saved dialog's message is the saved_to_file text, a space and the file path, which
        // is cut out below.
        AlertDialog saved = dialog(activity, "excel");
        String prefix = activity.getString(R.string.saved_to_file) + " ";
        assertTrue(message(saved), message(saved).startsWith(prefix));
        File file = new File(message(saved).substring(prefix.length()));
        assertTrue(file.getName().endsWith(".xls"));
        // OK on this dialog is the Open button; it must start a viewer on a URI of the app's
        // provider.
        ok(saved);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The viewer gets a content URI of the app's provider authority, not the file path.
        assertEquals("com.lormetix.coincollectionmanager.provider", open.getData().getAuthority());
        return Workbook.getWorkbook(file).getSheet(0);
    }

    @Test
    public void job18StatisticsExportedToExcel() throws Exception {
        addCoins();
        StatActivity stat = statistics(startMain(), COUNTRY, "year", R.id.checkSum);
        shadowOf(stat).clickMenuItem(R.id.action_excel);
        idle();
        // From the statistics screen the choice dialog offers only the statistics.
        assertEquals(stat.getString(R.string.menu_statistics), choices(dialog(stat, "excel")));
        // The choice dialog is confirmed here. The saved dialog uses the same "excel" tag and is
        // read by savedSheet.
        ok(dialog(stat, "excel"));
        String table = rows((TableLayout) stat.findViewById(R.id.statTable));
        assertTrue(table, table.endsWith("\n2|3|60.0|3|\n"));
        // The sheet must match the screen cell for cell, including the total row 2|3|60.0|3.
        assertEquals(table, rows(savedSheet(stat)));
    }

    @Test
    public void job19CoinListExportedToExcel() throws Exception {
        addCoins();
        Main main = startMain();
        main.findViewById(R.id.fab_excel).performClick();
        idle();
        Spinner filters = current(main).getView().findViewById(R.id.filterSelectSpinner);
        // The selected filter is both the one offered for export and the name of the sheet.
        String filter = filters.getSelectedItem().toString();
        assertEquals(filter, choices(dialog(main, "excel")));
        ok(dialog(main, "excel"));
        Sheet sheet = savedSheet(main);
        assertEquals(filter, sheet.getName());
        // In the list's order, with the enabled price column.
        ListView list = current(main).getView().findViewById(android.R.id.list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) names.append(Database.getStringColumn((Cursor) list.getItemAtPosition(i), "name")).append(',');
        // The list is ordered by name, so Penny (1920) comes before Thaler (1910). The sheet has a
        // numbered first column and price values without the currency.
        assertEquals("Crown,Penny,Thaler,", names.toString());
        assertEquals("|Name|Year|Country|Condition|Album|Value|\n1|Crown|1900|Ruritania|||10|\n"
                + "2|Penny|1920|Ruritania|||20|\n3|Thaler|1910|Freedonia|||30|\n", rows(sheet));
    }

    private static CoinDetailActivity openCoin(Main main, long id) {
        ListView list = current(main).getView().findViewById(android.R.id.list);
        // Measuring and laying out the list makes it create child rows. Only rows that fit into
        // the 480×1600 area become children that can be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches on the item id, which is the row id insertRow returned.
            if (list.getItemIdAtPosition(i) == id) list.performItemClick(list.getChildAt(i), i, id);
        }
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CoinDetailActivity.class.getName(), started.getComponent().getClassName());
        CoinDetailActivity detail = Robolectric.buildActivity(CoinDetailActivity.class, started).setup().get();
        idle();
        return detail;
    }

    @Test
    public void job20OneCoinExportedToExcel() throws Exception {
        long thaler = addCoins()[1];
        CoinDetailActivity detail = openCoin(startMain(), thaler);
        shadowOf(detail).clickMenuItem(R.id.action_excel);
        idle();
        // A single coin is offered and named as name, year and country.
        assertEquals("Thaler 1910, Freedonia", choices(dialog(detail, "excel")));
        ok(dialog(detail, "excel"));
        Sheet sheet = savedSheet(detail);
        assertEquals("Thaler 1910, Freedonia", sheet.getName());
        // One label|value row per field, and the price keeps its currency here: "30 $".
        assertEquals("Name|Thaler|\nYear|1910|\nCountry|Freedonia|\nCondition||\nAlbum||\nValue|30 $|\n", rows(sheet));
    }

    @Test
    public void job21ShareCoinAsTextOrWithPhotos() throws Exception {
        long[] coins = addCoins();
        addPhotos(coins[0]);
        Main main = startMain();
        CoinDetailActivity thaler = openCoin(main, coins[1]);
        shadowOf(thaler).clickMenuItem(R.id.action_share);
        idle();
        AlertDialog share = dialog(thaler, "share_dialog");
        // The Thaler has no photos, so share1 is hidden.
        assertEquals(View.GONE, share.findViewById(R.id.share1).getVisibility());
        ((CheckBox) share.findViewById(R.id.check3)).setChecked(false);
        ok(share);
        // With check3 unticked, OK leaves the dialog open and starts nothing.
        assertTrue(share.isShowing());
        assertNull(shadowOf(thaler).getNextStartedActivity());
        ((CheckBox) share.findViewById(R.id.check3)).setChecked(true);
        ok(share);
        assertFalse(share.isShowing());
        // The started intent is a chooser; the send intent is taken from its EXTRA_INTENT. The
        // text is the three print fields set in @Before.
        Intent send = shadowOf(thaler).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Name: Thaler\nCountry: Freedonia\nValue: 30 $\n", send.getStringExtra(Intent.EXTRA_TEXT));

        CoinDetailActivity crown = openCoin(main, coins[0]);
        shadowOf(crown).clickMenuItem(R.id.action_share);
        idle();
        ok(dialog(crown, "share_dialog"));
        send = shadowOf(crown).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The Crown has both photos, so a multiple send carries two content URIs under the
        // provider's files path.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> photos = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.lormetix.coincollectionmanager.provider/files/obverse" + coins[0] + ".jpg,"
                + "content://com.lormetix.coincollectionmanager.provider/files/reverse" + coins[0] + ".jpg",
                android.text.TextUtils.join(",", photos));
        // The reverse unticked: the obverse alone goes.
        shadowOf(crown).clickMenuItem(R.id.action_share);
        idle();
        share = dialog(crown, "share_dialog");
        ((CheckBox) share.findViewById(R.id.check2)).setChecked(false);
        ok(share);
        send = shadowOf(crown).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the obverse URI from the earlier send is left.
        assertEquals(Arrays.asList(photos.get(0)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    /** The system print screen's part: keeps the adapter the app hands to PrintManager.print. */
    @Implements(PrintManager.class)
    public static class PrintHost {
        /**
         * Overwritten on each print call and never reset, so each test reads the last call.
         * Returning null means the app gets no PrintJob.
         */
        static PrintDocumentAdapter adapter;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes printAttributes) {
            adapter = documentAdapter;
            attributes = printAttributes;
            return null;
        }
    }

    /** The platform's PDF writer (native code): pages are recorded canvases, written out as a PDF of their text. */
    @Implements(PdfDocument.class)
    public static class PdfWriter {
        static final List<Canvas> pages = new ArrayList<>();
        static final List<Canvas> backings = new ArrayList<>();
        static int width, height;

        @Implementation
        protected long nativeCreateDocument() {
            // pages is cleared for every new document, so a write covers only that document's
            // pages.
            pages.clear();
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long doc, int w, int h, int left, int top, int right, int bottom) {
            // The last page started decides the MediaBox and where the text starts, for example
            // 595×841 on A4.
            width = w;
            height = h;
            // each page draws on a canvas of its own, as the native writer gives it
            Canvas backing = new Canvas();
            backings.add(backing);
            // The platform builds the page's canvas from the returned handle, so this gives back
            // the handle of a fresh Canvas.
            return ReflectionHelpers.getField(backing, "mNativeCanvasWrapper");
        }

        @Implementation
        protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
            // PDF text operators: 12-point F1 starting at x 40, y = height − 40, for example 801
            // on A4, with 14 points of leading. Each string is followed by ', which moves to the
            // next line and shows it.
            StringBuilder text = new StringBuilder("BT /F1 12 Tf 40 " + (height - 40) + " Td 14 TL");
            for (Canvas page : pages) {
                ShadowLegacyCanvas canvas = Shadow.extract(page);
                for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
                    // Parentheses and backslashes are dropped, because they would end or escape a
                    // PDF string literal.
                    text.append(" (").append(canvas.getDrawnTextEvent(i).text.toString().replaceAll("[()\\\\]", "")).append(") '");
                }
            }
            // Objects 1 to 5 in order: catalog, page tree, the single page, its content stream and
            // the font. The text of all recorded pages goes onto that one page.
            String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                    "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Contents 4 0 R"
                            + " /Resources << /Font << /F1 5 0 R >> >> >>",
                    "<< /Length " + (text.length() + 3) + " >>\nstream\n" + text + " ET\nendstream",
                    "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
            StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
            for (int i = 0; i < objects.length; i++) {
                // An object's xref offset is the body length before it is appended, padded to 10
                // digits. The first object sits at 9, the length of "%PDF-1.4\n".
                xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
                pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
            }
            // startxref equals the body length, because the xref table follows directly after the
            // body. ISO_8859_1 writes one byte per char, so char counts equal byte offsets.
            out.write((pdf + xref.toString() + "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + pdf.length()
                    + "\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /** Keeps each page's canvas as the app takes it to draw on. */
    @Implements(className = "android.graphics.pdf.PdfDocument$Page")
    public static class PdfPage {
        @RealObject
        Object page;

        @Implementation
        protected Canvas getCanvas() {
            // The real Page's mCanvas is recorded once, however often the app asks for it.
            Canvas canvas = ReflectionHelpers.getField(page, "mCanvas");
            if (canvas != null && !PdfWriter.pages.contains(canvas)) PdfWriter.pages.add(canvas);
            return canvas;
        }
    }

    @Test
    @Config(shadows = {PrintHost.class, PdfWriter.class, PdfPage.class})
    public void job22PrintCoinIntoAPdf() throws Exception {
        long thaler = addCoins()[1];
        addPhotos(thaler);
        CoinDetailActivity detail = openCoin(startMain(), thaler);
        shadowOf(detail).clickMenuItem(R.id.action_print);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, PrintHost.attributes.getMediaSize());
        // As the print screen does: full attributes, a layout pass, then a write into a file; on A4, then on A5.
        PrintAttributes.MediaSize[] papers = {PrintHost.attributes.getMediaSize(), PrintAttributes.MediaSize.ISO_A5};
        String[] mediaBoxes = {"/MediaBox [0 0 595 841]", "/MediaBox [0 0 419 595]"};
        for (int p = 0; p < papers.length; p++) {
            PrintAttributes host = new PrintAttributes.Builder().setMediaSize(papers[p])
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS).setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300)).build();
            final PrintDocumentInfo[] info = new PrintDocumentInfo[1];
            // info[0] is read right after, so this relies on the adapter calling onLayoutFinished
            // before onLayout returns.
            PrintHost.adapter.onLayout(null, host, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo documentInfo, boolean changed) {
                    info[0] = documentInfo;
                }
            }, null);
            assertEquals(1, info[0].getPageCount());
            File pdf = new File(detail.getCacheDir(), "coin.pdf");
            final PageRange[][] written = new PageRange[1][];
            // MODE_TRUNCATE stops the A5 write from leaving bytes of the longer A4 file at the
            // end.
            ParcelFileDescriptor out = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
            PrintHost.adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, out, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            written[0] = pages;
                        }
                    });
            // Fails if the adapter did not report the write as finished before onWrite returned.
            assertNotNull(written[0]);
            String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
            assertTrue(content, content.startsWith("%PDF-") && content.contains("(Thaler 1910, Freedonia)")
                    && content.contains(mediaBoxes[p]));
        }
        // The page: both photos, and a label and a value box for each of the three print fields.
        ShadowLegacyCanvas page = Shadow.extract(PdfWriter.pages.get(0));
        // The canvas description lists the bitmaps drawn on it, and photos decoded from files
        // carry their file names. pages holds the last document, the A5 one.
        assertTrue(page.getDescription().contains("obverse" + thaler) && page.getDescription().contains("reverse" + thaler));
        assertEquals(6, page.getRectPaintHistoryCount());
    }

    @Test
    public void exportsWithoutAViewerSayNoApp() throws Exception {
        addCoins();
        Main main = startMain();
        // With checkActivities on, starting an intent that no activity resolves fails, as it would
        // on a device without a viewer.
        shadowOf(main.getApplication()).checkActivities(true);
        main.findViewById(R.id.fab_excel).performClick();
        idle();
        ok(dialog(main, "excel"));
        // The first OK confirms the choice and the second is Open on the saved dialog, which
        // shares the tag. That Open finds no viewer, so the info dialog appears.
        ok(dialog(main, "excel"));
        assertEquals(main.getString(R.string.dialog_no_app_message), message(dialog(main, "info")));
    }

    @Test
    public void shareAndPrintFabsWithoutALoadedCoinDoNothing() {
        addCoins();
        Main main = startMain();
        // Right after start no coin is open, so neither the share nor the print button opens a
        // dialog or starts anything.
        main.findViewById(R.id.fab_share).performClick();
        main.findViewById(R.id.fab_print).performClick();
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("share_dialog"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
