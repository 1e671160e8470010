/*
 * Runs backups and restores from Settings against device storage and against a local Drive server
 * started for each test. makeCollection fills every table and the photo folder with two of each
 * and records the result as text. After a restore that text must match exactly; after a failed one
 * it must be unchanged. Every job goes through ask, which taps the preference, picks the DISK or
 * DRIVE row and confirms, and then waitForResult runs the looper until a message dialog shows.
 * Drive jobs first start a sign-in activity for a result, which signIn answers. stopDrive resets
 * the paid switch, stops the server and clears its URL property so nothing carries into the next
 * test.
 */
package com.lormetix.coincollectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingstub.BillingHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.drivestub.DriveStubServer;
import com.lormetix.common.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Settings -> Data: backups to the device and to Drive, restores, and the Google account. */
public class BackupJobsTest extends AppTest {

    /**
     * Row positions in the storage chooser list: the device first, Drive second.
     */
    private static final int DISK = 0;
    private static final int DRIVE = 1;
    /**
     * Stays null in tests that do not use Drive, so stopDrive checks for null.
     */
    private DriveStubServer drive;

    @After
    public void stopDrive() {
        BillingHelper.setPaidForTest(false);
        if (drive != null) drive.stop();
        System.clearProperty(DriveStubServer.ROOT_URL_PROPERTY);
    }

    @Test
    public void backupToDeviceWritesPrefsPhotosDatabaseAndStamp() throws Exception {
        Main main = startMain();
        makeCollection();
        File dir = new File(Environment.getExternalStorageDirectory(), "ccm/backup");
        // Plants a stale o_9.jpg in the backup folder to show that a backup clears the folder
        // before writing.
        assertTrue(dir.mkdirs() && new File(dir, "o_9.jpg").createNewFile());
        SettingsActivity settings = openSettings(main, true);
        backup(settings, DISK);
        assertFalse(new File(dir, "o_9.jpg").exists());
        assertEquals(settings.getString(R.string.backup_success, dir.toString()), message(latestAlert()));
        // Expected files: the settings XML, the collection's photo files, the database XML and the
        // stamp file v. The second coin has id 2, so its extra photo is d_2_1.jpg.
        for (String name : new String[] {"ccm_preferences.xml", "o_1.jpg", "r_2.jpg", "album_1.jpg", "d_2_1.jpg", "ccm_db.xml", "v"}) {
            assertTrue(name, new File(dir, name).isFile());
        }
        String xml = new String(Files.readAllBytes(new File(dir, "ccm_db.xml").toPath()), "UTF-8");
        assertTrue(xml.contains("Thaler") && xml.contains("Ducat") && xml.contains("Land 2"));
    }

    @Test
    public void restoreFromDeviceBringsBackRowsSettingsAndPhotos() throws Exception {
        // Restore needs the paid state; in the free version it only shows the limited notice.
        BillingHelper.setPaidForTest(true);
        Main main = startMain();
        makeCollection();
        SettingsActivity settings = openSettings(main, true);
        backup(settings, DISK);
        // The success dialog is closed so it cannot be taken for the restore's own result.
        ok(latestAlert());
        changeCollection();
        restore(settings, DISK);
        assertEquals(settings.getString(R.string.recovery_success), message(latestAlert()));
        ok(latestAlert());
        // Also checks that restore restarts Main.
        assertCollectionBack(settings);
    }

    @Test
    public void backupToDriveSignsInFirstAndUploadsTheZip() throws Exception {
        File store = startDrive();
        Main main = startMain();
        makeCollection();
        SettingsActivity settings = openSettings(main, true);
        ask(settings, "backup_button", DRIVE);
        // No account is signed in yet, so the Drive backup asks for sign-in first and continues by
        // itself once signIn answers.
        assertNull(GoogleSignIn.getLastSignedInAccount(settings));
        signIn(settings);
        assertEquals(settings.getString(R.string.backup_success_common), message(latestAlert()));
        String meta = "", entries = "";
        // The server keeps each file as a .json metadata file and a .bin content file. Entry names
        // are collected with a trailing space so that contains(name + " ") matches whole names
        // only.
        for (File f : store.listFiles()) {
            if (f.getName().endsWith(".json")) meta += new String(Files.readAllBytes(f.toPath()));
            if (!f.getName().endsWith(".bin")) continue;
            ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(f));
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) entries += e.getName() + " ";
            zip.close();
        }
        // Uploaded as coin_collection.zip in the appDataFolder space.
        assertTrue(meta, meta.contains("\"name\":\"coin_collection.zip\"") && meta.contains("\"appDataFolder\""));
        for (String name : new String[] {"ccm_preferences.xml", "o_1.jpg", "d_2_1.jpg", "ccm_db.xml", "v"}) {
            assertTrue(entries, entries.contains(name + " "));
        }
        // The local temp.zip is removed after the upload.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "ccm/temp.zip").exists());

        // A second backup replaces the first: the old file is deleted on the Drive replacement.
        ok(latestAlert());
        // Already signed in, so no sign-in activity is started and waiting for the result is
        // enough.
        ask(settings, "backup_button", DRIVE);
        waitForResult();
        assertEquals(settings.getString(R.string.backup_success_common), message(latestAlert()));
        // Only one metadata file is left after the second upload.
        assertEquals(1, store.listFiles((dir, name) -> name.endsWith(".json")).length);
    }

    @Test
    public void restoreFromDriveBringsBackTheCollection() throws Exception {
        BillingHelper.setPaidForTest(true);
        startDrive();
        Main main = startMain();
        makeCollection();
        SettingsActivity settings = openSettings(main, true);
        ask(settings, "backup_button", DRIVE);
        signIn(settings);
        ok(latestAlert());
        changeCollection();
        ask(settings, "recovery_button", DRIVE);
        waitForResult();
        assertEquals(settings.getString(R.string.recovery_success), message(latestAlert()));
        ok(latestAlert());
        assertCollectionBack(settings);
        // The Drive restore unpacks into ccm/temp and removes it afterwards.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "ccm/temp").exists());
    }

    @Test
    public void accountSignsInOutAndRevokesFromMainsMenu() {
        Main main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_account);
        idle();
        // The account menu shows the sign_in dialog, whose profile area stays hidden until an
        // account is signed in.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("sign_in");
        android.app.Dialog view = dialog.getDialog();
        assertEquals(View.GONE, view.findViewById(R.id.userProfile).getVisibility());
        // Signs in twice, ending once with logout and once with revoke. Both must bring back the
        // signed-out state.
        for (int button : new int[] {R.id.btnLogout, R.id.btnRevokeAccess}) {
            view.findViewById(R.id.btnLogin).performClick();
            signIn(main);
            assertEquals(View.VISIBLE, view.findViewById(R.id.userProfile).getVisibility());
            assertEquals(View.GONE, view.findViewById(R.id.btnLogin).getVisibility());
            String shown = texts(view.findViewById(R.id.userProfile));
            // The profile area shows the signed-in account's name and email address.
            assertTrue(shown, shown.contains("Local User") && shown.contains("user@localhost"));
            view.findViewById(button).performClick();
            idle();
            assertEquals(View.GONE, view.findViewById(R.id.userProfile).getVisibility());
            assertEquals(View.VISIBLE, view.findViewById(R.id.btnLogin).getVisibility());
            assertNull(GoogleSignIn.getLastSignedInAccount(main));
        }
    }

    @Test
    public void backupNeedsPermissionAndSignInAndReportsFailures() throws Exception {
        File store = startDrive();
        Main main = startMain();
        SettingsActivity settings = openSettings(main, false);
        settingsFragment(settings).findPreference("backup_button").performClick();
        idle();
        // Without the permission, the tap requests it with request code 103 and no storage chooser
        // opens.
        assertEquals(103, shadowOf(settings).getLastRequestedPermission().requestCode);
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("get_reservation_place_view"));

        // A fresh settings screen, this time with the permission granted.
        settings = openSettings(main, true);
        ask(settings, "backup_button", DRIVE);
        ShadowActivity.IntentForResult asked = shadowOf(settings).getNextStartedActivityForResult();
        // Cancelling sign-in leaves no account, shows no info dialog and uploads nothing.
        shadowOf(settings).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(GoogleSignIn.getLastSignedInAccount(settings));
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("info"));
        assertEquals(0, store.list().length);

        // With the server stopped, the upload fails and backup_error is shown.
        drive.stop();
        ask(settings, "backup_button", DRIVE);
        signIn(settings);
        assertEquals(settings.getString(R.string.backup_error), message(latestAlert()));
        ok(latestAlert());

        File ccm = new File(Environment.getExternalStorageDirectory(), "ccm");
        // Replaces the ccm folder with a plain file so the backup folder cannot be created. The
        // message then shows the backup folder's absolute path.
        FileUtils.deleteRecursive(ccm, false);
        assertTrue(ccm.createNewFile());
        backup(settings, DISK);
        assertEquals(new File(ccm, "backup").getAbsolutePath(), message(latestAlert()));
    }

    @Test
    public void restoreInFreeVersionOnlyShowsTheLimitedNotice() {
        Main main = startMain();
        SettingsActivity settings = openSettings(main, true);
        settingsFragment(settings).findPreference("recovery_button").performClick();
        idle();
        // The free version shows the limited notice and never offers the storage chooser.
        assertEquals(settings.getString(R.string.info_limited_message), message(latestAlert()));
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("get_reservation_place_view"));
    }

    @Test
    public void restoreRejectsMissingOrIncompleteBackupsAndKeepsTheData() throws Exception {
        BillingHelper.setPaidForTest(true);
        startDrive();
        Main main = startMain();
        makeCollection();
        File ccm = new File(Environment.getExternalStorageDirectory(), "ccm");
        SettingsActivity settings = openSettings(main, true);
        restore(settings, DISK);
        // With no backup folder at all, backup_not_found names that folder.
        assertEquals(settings.getString(R.string.backup_not_found, new File(ccm, "backup").toString()), message(latestAlert()));
        ok(latestAlert());

        assertTrue(new File(ccm, "backup").mkdirs());
        // A database XML with an empty root element and nothing else is not a valid backup.
        Files.write(new File(ccm, "backup/ccm_db.xml").toPath(), "<ccm_database/>".getBytes());
        settings = openSettings(main, true);
        restore(settings, DISK);
        assertEquals(settings.getString(R.string.backup_is_not_valid, new File(ccm, "backup").toString()), message(latestAlert()));
        ok(latestAlert());

        settings = openSettings(main, true);
        // Nothing has been uploaded to this test's fresh server, so the Drive restore reports the
        // temp folder as not found and the data stays unchanged.
        ask(settings, "recovery_button", DRIVE);
        signIn(settings);
        assertEquals(settings.getString(R.string.backup_not_found, new File(ccm, "temp").toString()), message(latestAlert()));
        assertEquals(collection, dump(Database.getInstance(context())) + photoFiles());
    }

    private File startDrive() throws Exception {
        // A new temp folder serves as the server's store, and the system property points the app
        // at the server's root URL.
        File store = Files.createTempDirectory("drive").toFile();
        drive = new DriveStubServer();
        drive.start(store);
        System.setProperty(DriveStubServer.ROOT_URL_PROPERTY, drive.getRootUrl());
        return store;
    }

    /** Hands the sign-in stand-in's answer back to the screen that asked, then waits for the task. */
    private static void signIn(Activity activity) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // The started activity must be the sign-in action. It is answered with RESULT_OK and an
        // empty intent, and the screen then carries on with its job.
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, asked.intent.getAction());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        waitForResult();
    }

    /** Each table's columns as one text, to compare before the backup and after the restore. */
    private static final String[] DUMP = {
        "SELECT _id, name, description FROM country", "SELECT _id, name, short_name FROM metal",
        "SELECT _id, name, country_id FROM mint", "SELECT _id, name, description, country FROM munit",
        "SELECT _id, name, country FROM region", "SELECT _id, name, country FROM series",
        "SELECT _id, name, description, country FROM ruler", "SELECT _id, name FROM category",
        "SELECT _id, name FROM place", "SELECT _id, name FROM status", "SELECT _id, name FROM catalog",
        "SELECT _id, name, name_long, position FROM safety", "SELECT _id, name, img FROM album",
        "SELECT _id, album, name, is_new FROM filter",
        "SELECT _id, filter_id, field_name, value1, value2, type1, type2 FROM filter_field",
        "SELECT _id, _coin_id, _file, _is_link, _comment FROM photo",
        "SELECT _id, name, year, price, obverse, reverse, country, munit, mint, region, series, ruler, "
            + "category, metal, place, safety, status, album, catalog FROM coin"};

    /**
     * The dump text plus photo files recorded by makeCollection, compared after every restore or
     * failed restore.
     */
    private String collection;

    /** Two of each reference row, two coins using them, their photo files and a setting. */
    private void makeCollection() throws Exception {
        Database db = Database.getInstance(context());
        File photos = FileUtils.getPhotoDir(context());
        // Runs twice on fresh tables, so each reference row gets id 1 or 2. That is why the coin's
        // munit to catalog columns are simply set to i.
        for (int i = 1; i <= 2; i++) {
            String n = String.valueOf(i);
            long country = insert("country", "name", "Land " + n, "description", "L" + n);
            insert("metal", "name", "Metal " + n, "short_name", "M" + n);
            insert("mint", "name", "Mint " + n, "country_id", country);
            insert("munit", "name", "Unit " + n, "description", "U" + n, "country", country);
            insert("region", "name", "Region " + n, "country", country);
            insert("series", "name", "Series " + n, "country", country);
            insert("ruler", "name", "Ruler " + n, "description", "R" + n, "country", country);
            for (String table : new String[] {"category", "place", "status", "catalog"}) {
                insert(table, "name", table + " " + n);
            }
            insert("safety", "name", "G" + n, "name_long", "Grade " + n, "position", i);
            // The album picture path points into the photo folder. A filter and one filter_field
            // row belong to each album.
            long album = insert("album", "name", "Album " + n, "img", new File(photos, "album_" + n + ".jpg").getPath());
            long filter = insert("filter", "album", album, "name", "Filter " + n, "is_new", 0);
            insert("filter_field", "filter_id", filter, "field_name", "year", "value1", "19" + n, "value2", "",
                    "type1", 1, "type2", 0);
            // The price is stored as text: 10.5 for the first coin and 21.0 for the second.
            long coin = insert("coin", "name", i == 1 ? "Thaler" : "Ducat", "year", 1700 + i, "price", 10.5 * i,
                    "obverse", new File(photos, "o_" + n + ".jpg").getPath(),
                    "reverse", new File(photos, "r_" + n + ".jpg").getPath(), "country", country, "munit", i,
                    "mint", i, "region", i, "series", i, "ruler", i, "category", i, "metal", i, "place", i,
                    "safety", i, "status", i, "album", album, "catalog", i);
            insert("photo", "_coin_id", coin, "_file", new File(photos, "d_" + coin + "_1.jpg").getPath(),
                    "_is_link", 0, "_comment", "extra " + n);
            for (String file : new String[] {"o_" + n, "r_" + n, "album_" + n, "d_" + coin + "_1"}) {
                // Each photo file holds its own base name as content, so photoFiles compares what
                // the files contain, not just their names.
                Files.write(new File(photos, file + ".jpg").toPath(), file.getBytes());
            }
        }
        // text_size "2" is the setting that a restore must bring back.
        prefs().edit().putString("text_size", "2").commit();
        collection = dump(db) + photoFiles();
    }

    /** Rows and photos wiped and replaced, a setting changed. */
    private void changeCollection() throws Exception {
        Database db = Database.getInstance(context());
        // Clears some tables, adds a different coin, empties the photo folder and changes
        // text_size. The assert makes sure the change shows in the dump, so a restore that does
        // nothing cannot pass.
        for (String table : new String[] {"coin", "country", "metal", "album", "photo"}) db.deleteAll(table);
        insert("coin", "name", "Stranger");
        for (File file : FileUtils.getPhotoDir(context()).listFiles()) file.delete();
        prefs().edit().putString("text_size", "0").commit();
        assertFalse(collection.equals(dump(db) + photoFiles()));
    }

    private void assertCollectionBack(Activity activity) throws Exception {
        assertEquals(collection, dump(Database.getInstance(context())) + photoFiles());
        assertEquals("2", prefs().getString("text_size", ""));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(Main.class.getName(), restart.getComponent().getClassName());
    }

    private static String dump(Database db) {
        StringBuilder sb = new StringBuilder();
        for (String sql : DUMP) {
            // Ordering by _id makes the text independent of row order. Null columns appear as
            // "null".
            Cursor c = db.rawQuery(sql + " ORDER BY _id");
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getString(i)).append('|');
                sb.append('\n');
            }
            c.close();
        }
        return sb.toString();
    }

    private static String photoFiles() throws Exception {
        StringBuilder sb = new StringBuilder();
        File[] files = FileUtils.getPhotoDir(context()).listFiles();
        // Sorted by name so the text does not depend on the order listFiles returns.
        java.util.Arrays.sort(files);
        for (File f : files) sb.append(f.getName()).append('=').append(new String(Files.readAllBytes(f.toPath()))).append('\n');
        return sb.toString();
    }

    /** backup_button, a storage row, then OK on the question; waits for the result. */
    private static void backup(SettingsActivity settings, int storage) {
        ask(settings, "backup_button", storage);
        waitForResult();
    }

    private static void restore(SettingsActivity settings, int storage) {
        ask(settings, "recovery_button", storage);
        waitForResult();
    }

    /** Taps the preference, the storage row and Yes on the question. */
    private static void ask(FragmentActivity settings, String key, int row) {
        settingsFragment(settings).findPreference(key).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("get_reservation_place_view");
        ListView list = dialog.getDialog().findViewById(android.R.id.list);
        // Clicks the row view from getView, passing the row index as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
        // Confirms the question. For Drive without an account, a sign-in activity is started next.
        ok(latestAlert());
    }

    /** Runs the looper until the task's result dialog shows. */
    private static void waitForResult() {
        // Up to 50 idle rounds. It returns once a showing AlertDialog has a message and otherwise
        // gives up silently, leaving the following assertions to fail.
        for (int i = 0; i < 50; i++) {
            idle();
            AlertDialog alert = latestAlert();
            if (alert != null && alert.isShowing() && alert.findViewById(android.R.id.message) != null) return;
        }
    }
}
