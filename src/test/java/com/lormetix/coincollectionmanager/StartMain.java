/*
 * Launches Main with the launcher's intent and prints to standard output the texts its screen
 * shows, then the titles of the visible toolbar menu items. Last comes the text of a dialog, if
 * one is showing on top. print walks the view tree depth first, adding two spaces of indent per
 * level.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


/**
 * The start command (mvn test -Pstart): launches Main as Android's launcher would and prints what
 * its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {

    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.lormetix.coincollectionmanager", Main.class.getName());
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
        // Runs the work posted during start-up, such as fragments and dialogs, before anything is
        // printed.
        ShadowLooper.idleMainLooper();
        System.out.println("=== Main ===");
        print(main.getWindow().getDecorView(), "");
        Menu menu = ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        System.out.println("=== Menu ===");
        // The null check covers a toolbar that has no menu.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) System.out.println("  " + menu.getItem(i).getTitle());
        }
        // getLatestDialog can return a dialog that is already closed, so isShowing decides whether
        // it is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== Dialog on top ===");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    /**
     * Only TextViews with non-empty text are printed. A group that is skipped hides its whole
     * subtree, because its children are never visited.
     */
    static void print(View view, String indent) {
        // Hidden views and the zero-size detail pane of the one-pane mode are not on the screen.
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
