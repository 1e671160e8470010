/*
 * Covers the app-wide screens: the ad consent question at first start, the paid state, About, the
 * new-version note, and the file chooser used by the album picture screen and by Settings. launch
 * differs from startMain in that it leaves the consent dialog open, and dialogs are looked up
 * through their DialogFragment tags. Robolectric does not run activities that another activity
 * starts, so each test takes the next started intent and builds the target activity from it. The
 * paid state is a static switch in BillingHelper, set back to false in a finally block so later
 * tests run as the free version.
 */
package com.lormetix.coincollectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.android.billingstub.BillingHelper;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** Jobs 54-58: ad consent, premium purchase, About, the new-version note, the file chooser. */
public class AppJobsTest extends AppTest {

    /** Launches Main as the launcher does, leaving its first-start dialogs open. */
    private static Main launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context(), Main.class.getName());
        // setup takes Main through create, start and resume. idle then lets the dialog fragments
        // that were posted during start actually show.
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        idle();
        return main;
    }

    private static Dialog dialogOrNull(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null when no fragment has that tag, so tests can assert that a dialog was not
        // shown.
        return fragment == null ? null : fragment.getDialog();
    }

    private static String loadedUrl(Dialog dialog) {
        // Takes the first WebView in the dialog's window. The shadow records the URL passed to it
        // rather than loading any page.
        return shadowOf(find(dialog.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    private static AboutActivity openAbout(Main main) {
        shadowOf(main).clickMenuItem(R.id.action_about);
        // About is reached only through the intent that Main's menu started, so it is built from
        // that intent.
        return Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void consentQuestionStoresTheAnswerAndListsProviders() {
        Main main = launch();
        Dialog consent = dialogOrNull(main, "consent_query_view");
        assertTrue(consent.isShowing());

        consent.findViewById(R.id.tv_learn_more).performClick();
        idle();
        Dialog more = dialogOrNull(main, "consent_query_more_view");
        ListView providers = more.findViewById(android.R.id.list);
        // Exactly one provider is listed. Tapping it starts a view intent for that provider's
        // privacy page.
        assertEquals(1, providers.getCount());
        View row = providers.getAdapter().getView(0, null, providers);
        assertTrue(texts(row).contains("Google"));
        providers.performItemClick(row, 0, 0);
        assertEquals("https://policies.google.com/privacy", shadowOf(main).getNextStartedActivity().getDataString());
        more.dismiss();

        // Answering No stores NON_PERSONALIZED both in ConsentInformation and in the app's
        // Preferences.
        consent.findViewById(R.id.btn_consent_no).performClick();
        idle();
        assertFalse(consent.isShowing());
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(main).getConsentStatus());
        assertEquals(ConsentStatus.NON_PERSONALIZED, Preferences.getInstance().consentStatus);
        // A second launch in the same test keeps the stored answer, so the question is not asked
        // again.
        assertNull(dialogOrNull(launch(), "consent_query_view"));

        // resetConsent clears the stored answer, so the next launch asks again, this time answered
        // with Yes.
        new ConsentManager(main).resetConsent();
        Main again = launch();
        dialogOrNull(again, "consent_query_view").findViewById(R.id.btn_consent_yes).performClick();
        idle();
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(again).getConsentStatus());
        assertEquals(ConsentStatus.PERSONALIZED, Preferences.getInstance().consentStatus);
    }

    @Test
    public void payButtonLeavesTheAppLimited() {
        Main main = launch();
        Dialog consent = dialogOrNull(main, "consent_query_view");
        // The pay button closes the question without finishing Main. Since nothing was bought,
        // hints stay on and About keeps its thanks text hidden.
        consent.findViewById(R.id.btn_pay).performClick();
        idle();
        assertFalse(consent.isShowing());
        assertFalse(main.isFinishing());
        assertTrue(Preferences.getInstance().showHints);
        assertEquals(View.GONE, openAbout(main).findViewById(R.id.thanksText).getVisibility());
    }

    @Test
    public void premiumSkipsTheConsentQuestionAndShowsTheThanks() {
        // In the paid state the consent question is never shown, hints are off and About shows the
        // thanks text.
        BillingHelper.setPaidForTest(true);
        try {
            Main main = launch();
            assertNull(dialogOrNull(main, "consent_query_view"));
            assertFalse(Preferences.getInstance().showHints);
            assertEquals(View.VISIBLE, openAbout(main).findViewById(R.id.thanksText).getVisibility());
        } finally {
            BillingHelper.setPaidForTest(false);
        }
    }

    @Test
    public void aboutShowsVersionRatingLicencesAndLinks() throws Exception {
        AboutActivity about = openAbout(startMain());
        assertEquals("1.0", ((TextView) about.findViewById(R.id.versionEditText)).getText().toString());

        about.findViewById(R.id.rateBtn).performClick();
        idle();
        AlertDialog rate = latestAlert();
        assertTrue(texts(rate.getWindow().getDecorView()).contains(about.getString(R.string.about_rate)));
        // Confirming the rate dialog starts a store intent for the app's own package and leaves
        // About open.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=" + about.getPackageName(),
                shadowOf(about).getNextStartedActivity().getDataString());
        assertFalse(about.isFinishing());

        about.findViewById(R.id.otherLib).performClick();
        idle();
        // The licences dialog loads the bundled licenses.html. Reading one byte from the asset
        // checks that the file exists and is not empty.
        assertEquals("file:///android_asset/licenses.html", loadedUrl(dialogOrNull(about, "licences")));
        try (InputStream in = about.getAssets().open("licenses.html")) {
            assertTrue(in.read() >= 0);
        }

        // Privacy starts a plain ACTION_VIEW intent, and other apps opens the all_apps_url string
        // resource.
        about.findViewById(R.id.privacy).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
        about.findViewById(R.id.otherApps).performClick();
        assertEquals(about.getString(R.string.all_apps_url), shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void newVersionNoteShowsOnceAfterAnUpdate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
        // On a first launch no note is shown and last_version is recorded as 1, so a further
        // launch shows nothing either.
        assertNull(dialogOrNull(launch(), "new_version"));
        assertEquals(1, prefs.getLong("last_version", -1));
        assertNull(dialogOrNull(launch(), "new_version"));

        // Setting last_version back to 0 makes the app see an update: the note shows once, then
        // the stored value moves on and the next launch shows nothing.
        prefs.edit().putLong("last_version", 0).commit();
        Dialog note = dialogOrNull(launch(), "new_version");
        assertEquals("file:///android_asset/new_version.html", loadedUrl(note));
        assertNull(dialogOrNull(launch(), "new_version"));

        prefs.edit().putLong("last_version", 0).commit();
        // With themeMode 2 the note loads the new_version_b.html page instead.
        Preferences.getInstance().themeMode = 2;
        assertEquals("file:///android_asset/new_version_b.html", loadedUrl(dialogOrNull(launch(), "new_version")));
    }
    /**
     * Writes size zero bytes, so only the file's length matters to the chooser's size column.
     */
    private static File file(File dir, String name, int size) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    /** The chooser's rows as "name|size" lines. */
    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Builds every row through the adapter with no recycled view, so rows that are not
            // laid out are read too. Folder rows have an empty size.
            View row = list.getAdapter().getView(i, null, list);
            sb.append(((TextView) row.findViewById(R.id.textFileName)).getText()).append('|')
                    .append(((TextView) row.findViewById(R.id.textFileSize)).getText()).append('\n');
        }
        return sb.toString();
    }

    private static void tapRow(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.textFileName)).getText().toString())) {
                // Passes the position as the item id as well.
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(list));
    }

    @Test
    public void fileChooserListsFoldersAndPicturesAndPicksAFolder() throws Exception {
        // Grants the storage permission, registers an activity that answers ACTION_PICK for
        // images, and creates pics holding an empty folder, two pictures and a text file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.content.ComponentName gallery = new android.content.ComponentName("com.example.gallery", "Pick");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_PICK);
        filter.addDataType("image/*");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(gallery, filter);
        File pics = new File(Environment.getExternalStorageDirectory(), "pics");
        new File(pics, "old").mkdirs();
        File coin = file(pics, "coin.jpg", 2048);
        file(pics, "back.png", 10);
        file(pics, "notes.txt", 10);
        // Stores pics as the photo path setting, so the chooser opens there.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("default_photos_path", pics.getPath()).commit();
        Database db = Database.getInstance(context());
        android.content.ContentValues album = new android.content.ContentValues();
        album.put("name", "Euro");
        long albumId = db.insertRow("album", album);

        // Files of the picture types, with their size, from the album picture screen.
        Main main = startMain();
        // The picture entry in Euro's cell menu starts PhotoActivity for a result, and the test
        // builds that activity from the recorded intent.
        AlbumJobsTest.cellMenu(AlbumJobsTest.openAlbums(main), "Euro", main.getString(R.string.picture));
        Intent photoIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, photoIntent).setup().get();
        photo.findViewById(R.id.action_image_gallery).performClick();
        idle();
        ListView list = dialogOrNull(photo, "tag").findViewById(android.R.id.list);
        // Expected listing: ".." first, then folders, then pictures sorted by name. The .txt file
        // is left out and folders show no size; 2048 bytes show as 2.0 KB and 10 bytes as 10 B.
        assertEquals("..|\nold|\nback.png|10 B\ncoin.jpg|2.0 KB\n", rows(list));
        tapRow(list, "old");
        // old is empty, so only the ".." row remains inside it.
        assertEquals("..|\n", rows(list));
        tapRow(list, "..");
        // Picking a picture closes the chooser.
        tapRow(list, "coin.jpg");
        assertNull(dialogOrNull(photo, "tag"));
        // Going home and confirming ends PhotoActivity with a result. Robolectric does not pass
        // results back, so receiveResult hands the result to Main, which stores the picture's path
        // in the album's img column.
        shadowOf(photo).clickMenuItem(android.R.id.home);
        idle();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(main).receiveResult(photoIntent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        idle();
        android.database.Cursor c = db.rawQuery("SELECT img FROM album WHERE _id=" + albumId);
        assertTrue(c.moveToFirst());
        assertEquals(coin.getPath(), c.getString(0));
        c.close();

        // Folder-select mode from Settings: no files, OK returns the folder shown.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        SettingsFragment prefs = (SettingsFragment) settings.getSupportFragmentManager().findFragmentByTag("Settings");
        prefs.findPreference("default_photos_path").performClick();
        idle();
        AlertDialog folders = (AlertDialog) dialogOrNull(settings, "tag");
        list = folders.findViewById(android.R.id.list);
        // Opened from Settings, the chooser starts at the saved pics folder and lists folders
        // only.
        assertEquals("..|\nold|\n", rows(list));
        tapRow(list, "old");
        // After opening old, OK saves old's path both in the setting and in the preference
        // summary.
        folders.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String chosen = new File(pics, "old").getPath();
        assertEquals(chosen, PreferenceManager.getDefaultSharedPreferences(context()).getString("default_photos_path", ""));
        assertEquals(chosen, String.valueOf(prefs.findPreference("default_photos_path").getSummary()));
    }

    @Test
    public void fileChooserFallsBackToStorageForAFileStartPath() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File pics = new File(Environment.getExternalStorageDirectory(), "pics");
        pics.mkdirs();
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("default_photos_path", file(pics, "coin.jpg", 10).getPath()).commit();
        Main main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        ((SettingsFragment) settings.getSupportFragmentManager().findFragmentByTag("Settings"))
                .findPreference("default_photos_path").performClick();
        idle();
        ListView list = dialogOrNull(settings, "tag").findViewById(android.R.id.list);
        // The chooser falls back to the external storage root: pics is listed there and no ".."
        // row is offered.
        assertTrue(rows(list), rows(list).contains("pics|"));
        assertFalse(rows(list), rows(list).contains(".."));
    }

    @Test
    public void aboutLinksWithoutABrowserKeepTheScreen() {
        AboutActivity about = openAbout(startMain());
        // checkActivities(true) makes startActivity throw when no activity matches the intent.
        // Both links must handle that without finishing About.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findViewById(R.id.privacy).performClick();
        about.findViewById(R.id.otherApps).performClick();
        assertFalse(about.isFinishing());
    }
}
