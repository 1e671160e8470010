/*
 * Robolectric tests of Main as it first starts. startMain() gives the activity and current(main)
 * its shown fragment. The tests check the two tabs, the empty coin list, the toolbar title and the
 * stored settings defaults, then switch tabs and press menu entries. Settings and About are
 * separate activities, so only the class of the started intent is checked. Handbooks and Account
 * show fragments, which are looked up by tag after idle().
 */
package com.lormetix.coincollectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Main, the launcher: its tabs, its coin list at first start, and the screens its menu opens. */
public class MainTest extends AppTest {

    @Test
    public void startShowsEmptyCoinListAndTabs() {
        Main main = startMain();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        // Tab 0, the coin list, is the one chosen at start.
        assertEquals(0, tabs.getSelectedTabPosition());
        assertTrue(current(main) instanceof CoinListFragment2);
        ListView list = current(main).getView().findViewById(android.R.id.list);
        assertEquals(0, list.getCount());
        assertTrue(texts(main.findViewById(R.id.toolbar)).contains(main.getString(R.string.app_name)));
        // The settings' defaults are in force from the first start.
        assertTrue(androidx.preference.PreferenceManager.getDefaultSharedPreferences(main).contains("coin_fields"));

        tabs.getTabAt(1).select();
        idle();
        assertTrue(current(main) instanceof AlbumFragment);
    }

    @Test
    public void menuEntriesOpenTheirScreens() {
        Main main = startMain();
        ShadowActivity shadow = shadowOf(main);
        shadow.clickMenuItem(R.id.action_settings);
        // Robolectric records started activities instead of running them. getNextStartedActivity
        // also consumes each intent, so every menu press is checked against its own intent.
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.action_handbooks);
        idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("handbooks"));
        shadow.clickMenuItem(R.id.action_account);
        idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("sign_in"));
    }
}
