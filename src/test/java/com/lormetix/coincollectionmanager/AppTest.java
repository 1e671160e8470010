package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/**
 * Base of the app's tests: each starts from fresh app singletons and reaches its screens from
 * Main, as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetSingletons() throws Exception {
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
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing()) consent.dismiss();
        idle();
        return controller.get();
    }

    /** Runs the main looper while background tasks and loaders finish. */
    static void idle() {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    /** All visible text under a view, a line each. */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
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
}
