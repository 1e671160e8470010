/*
 * Drives the albums tab of Main the way a user does, then checks both the screen and the database.
 * seed writes two albums with coins and a filter each straight into the database, and it must run
 * before startMain so that Main loads those rows. openAlbums, cell, tap and cellMenu find a grid
 * cell by its album name and act on it. AppJobsTest calls openAlbums and cellMenu too, which is
 * why they are static.
 */
package com.lormetix.coincollectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

/** Jobs 23-24: browse and switch albums; add, rename and delete albums. */
public class AlbumJobsTest extends AppTest {

    /**
     * Set only by seed; count reads through it, so count works only after seed has run.
     */
    private Database db;
    /**
     * Ids of the seeded albums, kept so later SQL can check that a rename keeps the same row and
     * that a delete removes exactly that row.
     */
    private long euro;
    private long dollars;

    /** Two albums with coins and a saved filter each. */
    private void seed() {
        db = Database.getInstance(context());
        euro = insert("album", "name", "Euro");
        dollars = insert("album", "name", "Dollars");
        // Three coins in all: two in Euro and one in Dollars. So the unfiltered coin list shows 3
        // rows and the Euro list shows 2.
        insert("coin", "name", "Cent", "album", euro);
        insert("coin", "name", "Mark", "album", euro);
        insert("coin", "name", "Dime", "album", dollars);
        insert("filter", "name", "Gold", "album", euro);
        insert("filter", "name", "Silver", "album", dollars);
    }

    /**
     * Counts the rows a query returns and closes the cursor itself, so callers pass plain SQL and
     * get a number back.
     */
    private int count(String sql) {
        Cursor c = db.rawQuery(sql);
        int n = c.getCount();
        c.close();
        return n;
    }

    static GridView openAlbums(Main main) {
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Tab index 1 is the albums grid. idle lets the fragment change finish before
        // current(main) looks up the shown fragment.
        tabs.getTabAt(1).select();
        idle();
        return current(main).getView().findViewById(R.id.gridview);
    }

    private static View cell(GridView grid, String name) {
        // The grid is measured and laid out at a fixed 640 by 2000 pixels so that its adapter
        // creates child views. Without a layout pass getChildCount stays 0, and a cell placed
        // below 2000 pixels is never found.
        grid.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 640, 2000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            // Cells are matched by their albumName text, and the first match wins.
            if (name.equals(((TextView) child.findViewById(R.id.albumName)).getText().toString())) return child;
        }
        throw new AssertionError("no cell " + name + " in " + texts(grid));
    }

    private static void tap(GridView grid, String name) {
        View child = cell(grid, name);
        // getPositionForView turns the laid-out child back into its adapter position, so the click
        // carries the position and id that a real tap would.
        int position = grid.getPositionForView(child);
        grid.performItemClick(child, position, grid.getItemIdAtPosition(position));
        idle();
    }

    /** Opens a cell's menu (its tool icon) and taps the entry with the given text. */
    @SuppressWarnings("unchecked")
    static void cellMenu(GridView grid, String name, String entry) throws Exception {
        cell(grid, name).findViewById(R.id.albumFunc).performClick();
        idle();
        // Reads the window manager's list of root views by reflection. The last root added is
        // taken to be the popup menu that the tool icon has just opened.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(global);
        ListView list = find(roots.get(roots.size() - 1), ListView.class);
        assertNotNull(list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are compared through String.valueOf of each adapter item, so an item's
            // toString must equal the menu text passed in.
            if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // Uses getChildAt(i) as the row view, which assumes every entry is laid out with
                // child index equal to its position.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    private static void enterName(String name) {
        // The name dialog has to be the latest dialog shown. If it is not an AlertDialog,
        // latestAlert returns null and the next call throws.
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.editName)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static int coinRows(Main main) {
        // android.R.id.list inside the fragment currently shown is the coin list, so this counts
        // the coins that the screen lists.
        return ((ListView) current(main).getView().findViewById(android.R.id.list)).getCount();
    }

    @Test
    public void browseAndSwitchAlbum() {
        seed();
        Main main = startMain();
        // Right after start no album is chosen, so all 3 seeded coins are listed.
        assertEquals(3, coinRows(main));
        GridView grid = openAlbums(main);
        // Three cells: Euro, Dollars and one labelled menu_coins that stands for all coins. The
        // cell call fails the test if that last cell is missing.
        assertEquals(3, grid.getCount());
        cell(grid, main.getString(R.string.menu_coins));

        tap(grid, "Euro");
        assertTrue(current(main) instanceof CoinListFragment2);
        assertEquals(2, coinRows(main));
        assertTrue(texts(main.findViewById(R.id.toolbar)).contains("Euro"));
        Spinner filters = current(main).getView().findViewById(R.id.filterSelectSpinner);
        StringBuilder names = new StringBuilder();
        // Joins the spinner's filter names with ';' so that one string can show Gold, Euro's
        // filter, present and Silver, Dollars' filter, absent.
        for (int i = 0; i < filters.getCount(); i++) names.append(filters.getItemAtPosition(i)).append(';');
        assertTrue(names.toString(), names.toString().contains("Gold"));
        assertFalse(names.toString(), names.toString().contains("Silver"));

        // Tapping the all-coins cell brings the list back to all 3 coins.
        tap(openAlbums(main), main.getString(R.string.menu_coins));
        assertEquals(3, coinRows(main));
    }

    @Test
    public void addRenameDeleteAlbums() throws Exception {
        seed();
        Main main = startMain();
        tap(openAlbums(main), "Euro");
        // Euro was picked just before, so it is the default album here, which the rename check
        // further down depends on.
        GridView grid = openAlbums(main);

        shadowOf(main).clickMenuItem(R.id.action_add);
        idle();
        enterName("Crowns");
        assertEquals(1, count("SELECT _id FROM album WHERE name='Crowns'"));
        // The new cell appears in the same grid object without reopening the tab, so the grid must
        // refresh itself after an insert.
        cell(grid, "Crowns");

        cellMenu(grid, "Euro", main.getString(R.string.menu_edit));
        enterName("Euros");
        assertEquals(1, count("SELECT _id FROM album WHERE name='Euros' AND _id=" + euro));
        // Renaming the album that is currently chosen also updates the name stored as the default
        // album.
        assertEquals("Euros", Preferences.getInstance().getAlbumDefault().name);

        cellMenu(grid, "Euros", main.getString(R.string.menu_delete));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, count("SELECT _id FROM album WHERE _id=" + euro));
        // After the delete, Euro's two coins stay in the table with a null album, Euro's Gold
        // filter is gone, and Dollars' coin and Silver filter are untouched.
        assertEquals(2, count("SELECT _id FROM coin WHERE album IS NULL"));
        assertEquals(1, count("SELECT _id FROM coin WHERE album=" + dollars));
        assertEquals(0, count("SELECT _id FROM filter WHERE name='Gold'"));
        assertEquals(1, count("SELECT _id FROM filter WHERE name='Silver'"));
        // The default album's rowId falls back to 0 because the chosen album was deleted.
        assertEquals(0, Preferences.getInstance().getAlbumDefault().rowId);
        // Three cells remain: Crowns, Dollars and the all-coins cell.
        assertEquals(3, grid.getCount());
    }

    @Test
    public void blankAlbumNameIsRefused() {
        seed();
        Main main = startMain();
        openAlbums(main);
        shadowOf(main).clickMenuItem(R.id.action_add);
        idle();
        // A name of only spaces counts as blank. The toast shows invalid_name filled with
        // text_coin_album, the dialog stays open, and the table still holds only the 2 seeded
        // albums.
        enterName("   ");
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals(main.getString(R.string.invalid_name, main.getString(R.string.text_coin_album)),
                ((TextView) toast.findViewById(R.id.textToast)).getText().toString());
        assertTrue(latestAlert().isShowing());
        assertEquals(2, count("SELECT _id FROM album"));
    }
}
