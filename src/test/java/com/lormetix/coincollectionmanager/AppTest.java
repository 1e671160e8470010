/*
 * Base class for the app's Robolectric tests. Before each test it nulls the app's singletons and
 * clears FileProvider's static cache by reflection, so that state from an earlier test in the same
 * process cannot carry over, and it marks external storage as mounted. Its static helpers start
 * Main, run the main looper, and read dialogs, toasts, view text and database rows, so subclasses
 * and other test classes can call them directly.
 */
package com.lormetix.coincollectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * Base of the app's tests: each starts from fresh app singletons and reaches its screens from
 * Main, as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetSingletons() throws Exception {
        // The field names must match the private static fields exactly. If one is renamed,
        // getDeclaredField throws and every test fails in setup.
        clearStatic(Database.class, "m_instance");
        clearStatic(Preferences.class, "instance");
        clearStatic(com.lormetix.common.CheckedItemRegistry.class, "instance");
        clearStatic(com.lormetix.common.AdConfig.class, "instance");
        clearStatic(com.google.ads.consent.ConsentInformation.class, "instance");
        // FileProvider keeps its roots statically, so those of an earlier test go; storage is mounted,
        // as on a device.
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // With a null target object, set writes the static field.
        field.set(null, null);
    }

    static android.content.Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches Main as the launcher does, and closes the first-start consent question. */
    static Main startMain() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context(), Main.class.getName());
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, launch).setup();
        idle();
        // The latest dialog is taken to be the consent question. Whatever is still showing gets
        // dismissed; when nothing was asked, as in the paid state, nothing happens.
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing()) consent.dismiss();
        idle();
        return controller.get();
    }

    /** Runs the main looper while background tasks and loaders finish. */
    static void idle() {
        // Thirty rounds of running the looper with 10 ms sleeps give background threads at least
        // about 300 ms to post their results. A task that runs longer may still be busy when idle
        // returns.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // On interrupt it returns without the final looper run.
                return;
            }
        }
        // The final run handles anything posted during the last sleep.
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the latest one is not an AlertDialog.
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    /** All visible text under a view, a line each. */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // GONE and INVISIBLE views are skipped along with everything under them.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped. Buttons and other TextView subclasses are included.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    static Fragment current(Main main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** The first view of the given type under a view (the view itself included), or null. */
    static <T> T find(View view, Class<T> type) {
        // Searches depth first, parent before children, in child order, so the first match in that
        // order is returned.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The AlertDialog of the DialogFragment shown under tag; fails when there is no such fragment. */
    static AlertDialog dialog(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        // Throws ClassCastException if the fragment's dialog is not an AlertDialog.
        return (AlertDialog) fragment.getDialog();
    }

    /** Taps a dialog's positive button and lets the app finish. */
    static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The message text of an AlertDialog. */
    static String message(AlertDialog dialog) {
        // android.R.id.message exists only in an AlertDialog that has a message, so this throws
        // for a dialog built from a custom view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The text of the latest toast (ToastUtil shows it in a custom view). */
    static String toast() {
        // Reads the toast's custom view through textToast, and throws when no toast has been
        // shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textToast)).getText().toString();
    }

    /** The app's default shared preferences. */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** Inserts a row into the app's database from key/value pairs (values as text); returns its id. */
    static long insert(String table, Object... pairs) {
        ContentValues values = new ContentValues();
        // Pairs are key, value in turn, and every value is stored as text through String.valueOf:
        // 1701 becomes "1701" and 21.0 becomes "21.0". An odd number of arguments throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return Database.getInstance(context()).insertRow(table, values);
    }

    /** The rows a query returns, columns joined by ",", each row ended by ";". */
    static String query(String sql) {
        return query(sql, ",");
    }

    /** The rows a query returns, columns joined by separator, each row ended by ";". */
    static String query(String sql, String separator) {
        StringBuilder sb = new StringBuilder();
        Cursor c = Database.getInstance(context()).rawQuery(sql);
        while (c.moveToNext()) {
            // For example, rows (1, a) and (2, b) give "1,a;2,b;". A null column appears as
            // "null".
            for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? separator : "").append(c.getString(i));
            sb.append(';');
        }
        c.close();
        return sb.toString();
    }

    /** Main's menu "Settings", with the storage permission granted or not; returns the settings screen's activity. */
    static SettingsActivity openSettings(Main main, boolean grant) {
        // The permission is granted before the menu click so that the settings screen already has
        // it. With false, nothing is granted here.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails when the Settings menu item started some other activity.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    /** The preference screen of a settings activity. */
    static SettingsFragment settingsFragment(FragmentActivity settings) {
        // "Settings" is the tag the settings fragment is found under.
        return (SettingsFragment) settings.getSupportFragmentManager().findFragmentByTag("Settings");
    }
}
