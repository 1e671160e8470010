/*
 * Shows database rows in a list, loading a Cursor in the background through CatalogCursorLoader
 * and swapping it into the adapter held in the package-visible adapter field. Long-press
 * multi-select goes through SelectionModeCallback, which hides the toolbar and floating menu,
 * shows a tappable counter, and shows or hides the registered single-item menu entries by how many
 * rows are checked. The loader is keyed by loaderId. A CheckedItemRegistry flag for that id asks
 * for one reload the next time the view is created, and selectItemOnLoad forces a reload and
 * scrolls to a row when it finishes. query, loaderId and adapter are read by onViewCreated and the
 * loader callbacks, so they need values before the view is created.
 */
package com.lormetix.coincollectionmanager;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.CursorAdapter;

import com.lormetix.common.CheckedItem;
import com.lormetix.common.CheckedItemRegistry;

import java.util.ArrayList;
import java.util.List;

import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

public class CoinListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    final CheckedItemRegistry eventBus;
    final Preferences settings;
    final Database catalogDb;
    /**
     * Ids of action-mode menu entries meant for a single checked row. updateActionMode shows them
     * at one checked row and hides them at two or more.
     */
    private final List<Integer> menuItemIds = new ArrayList<>();
    /**
     * Returned by setupActionModeView as the answer to whether the action mode may start; when
     * false, updateActionMode also does nothing.
     */
    private boolean actionModeEnabled = true;
    String query;
    int loaderId;
    ActionMode actionMode;
    CursorAdapter adapter;
    private ListView listView;
    private TextView counterView;
    /**
     * Row id to scroll to when the next load finishes; -1 means none. onLoadFinished resets it
     * after one use.
     */
    private long pendingSelectId = -1;

    {
        catalogDb = Database.getInstance(getActivity());
        eventBus = CheckedItemRegistry.getInstance();
        settings = Preferences.getInstance();
    }

    private long[] getCheckedItemIds() {
        return listView.getCheckedItemIds();
    }

    /**
     * If every row is checked, finishing the action mode clears the modal selection. Otherwise
     * each row is checked, which fires onItemCheckedStateChanged and updates the counter. For
     * example, 3 of 5 checked becomes 5 of 5, and a second tap ends the mode.
     */
    private void toggleSelectAll() {
        if (listView.getCheckedItemCount() == listView.getCount()) // deselect all
            actionMode.finish();
        else // select all
            for (int i = 0; i < listView.getCount(); i++)
                listView.setItemChecked(i, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps query, loaderId, pendingSelectId and the menu id list
        // across configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    /**
     * Duplicate ids are ignored. If a mode is running, visibility is recomputed at once so the new
     * id takes effect without a check change.
     */
    void addMenuItemId(int id) {
        if (!menuItemIds.contains(id))
            menuItemIds.add(id);

        // refresh menu item visibility of the running action mode
        if (actionMode != null)
            updateActionMode(actionMode, 0, 0, true);
    }

    /**
     * Gives a stable row id only when exactly one row is checked. For zero or several checked rows
     * it gives -1.
     */
    public long getSingleCheckedItemId() {
        if (listView.getCheckedItemCount() == 1)
            return listView.getCheckedItemIds()[0];
        else
            return -1;
    }

    public int getSingleCheckedPosition() {
        int checkedPosition = -1;
        if (listView.getCheckedItemCount() == 1) {
            // The sparse array can keep false entries for positions that were unchecked, so it is
            // scanned for the first true value. For example, {2:false, 4:true} gives 4.
            final SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
            for (int i = 0, size = checkedItems.size(); i < size; i++) {
                if (checkedItems.valueAt(i))
                    return checkedItems.keyAt(i);
            }
        }

        return checkedPosition;
    }

    /**
     * Same ids as getCheckedItemIds, as a boxed copy made by boxLongs.
     */
    Long[] getCheckedItemIdsBoxed() {
        return boxLongs(listView.getCheckedItemIds());
    }

    void clearActionMode() {
        actionMode = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.catalog, container, false);
    }

    // reloads the list and selects the item when the loader finishes
    void selectItemOnLoad(long id) {
        // If no loader is registered yet, only the id is stored, and it is applied when the first
        // load started in onViewCreated finishes.
        Loader loader = LoaderManager.getInstance(this).getLoader(loaderId);
        if (loader != null)
            loader.forceLoad();
        pendingSelectId = id;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getActivity();
        listView = view.findViewById(android.R.id.list);

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The empty view is added to the list's parent, so the ListView can swap it in while the
        // adapter has no rows; the LinearLayout params fit that parent.
        View emptyView = layoutInflater.inflate(R.layout.empty_list, null, false);
        ((ViewGroup) listView.getParent()).addView(emptyView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setEmptyView(emptyView);

        listView.setAdapter(adapter);
        // In modal multiple choice, a long press starts an ActionMode that is driven by
        // SelectionModeCallback.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new SelectionModeCallback());

        // init the loader; the list is updated when loading finishes
        LoaderManager.LoaderCallbacks<Cursor> callback = this;
        final LoaderManager loaderManager = LoaderManager.getInstance(this);
        Loader cLoader = (Loader) loaderManager.getLoader(loaderId);
        // A loader is created only when none is registered under loaderId.
        if (cLoader == null)
            loaderManager.initLoader(loaderId, null, callback);

        // register the loader id so the list can be reloaded on demand
        eventBus.register(new CheckedItem(loaderId));
        // The flag is cleared before restartLoader is called, so each raised flag gives a single reload.
        if (eventBus.isChecked(loaderId)) {
            eventBus.setChecked(loaderId, false);
            loaderManager.restartLoader(loaderId, null, callback);
        }
    }

    boolean isIdChecked(long id) {
        long[] allCoinIds = getCheckedItemIds();
        for (long idd : allCoinIds) {
            if (idd == id)
                return true;
        }

        return false;
    }

    private Long[] boxLongs(long[] primitives) {
        Long[] boxed = new Long[primitives.length];
        for (int i = 0; i < boxed.length; i++)
            boxed[i] = primitives[i];
        return boxed;
    }

    /**
     * Called from onCreateActionMode. It stores the mode so updateActionMode and addMenuItemId can
     * reach it. The counter starts at the current checked count, and tapping the counter runs
     * toggleSelectAll.
     */
    boolean setupActionModeView(ActionMode mode, Menu menu) {
        Activity activity = getActivity();
        if (activity == null) {
            return actionModeEnabled;
        }

        // Inflate a custom view that shows the counter
        actionMode = mode;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mode.setCustomView(inflater.inflate(R.layout.action_mode_custom_view, null));
        counterView = mode.getCustomView().findViewById(R.id.tvCounter);
        counterView.setText(String.valueOf(listView.getCheckedItemCount()));

        final LinearLayout counterContainer = mode.getCustomView().findViewById(R.id.actionmodeCounter);
        counterContainer.setOnClickListener(v -> toggleSelectAll());

        return actionModeEnabled;
    }

    /**
     * Returns early once clearActionMode has dropped the mode, so a finished mode is never
     * touched.
     */
    void updateActionMode(ActionMode mode, int position, long id, boolean checked) {
        if (!actionModeEnabled || actionMode == null)
            return;

        int itemCount = listView.getCheckedItemCount();
        updateCounter(mode, itemCount);

        // single-item actions are only shown while exactly one item is checked
        Menu menu = actionMode.getMenu();
        for (Integer menuItemId : menuItemIds) {
            MenuItem menuItem = menu.findItem(menuItemId);
            // At zero checked rows visibility is left as it is; the modal list ends the mode when
            // its last row is unchecked.
            if (itemCount == 1) {
                if (!menuItem.isVisible())
                    menuItem.setVisible(true);
            } else if (itemCount > 1) {
                if (menuItem.isVisible())
                    menuItem.setVisible(false);
            }
        }
    }

    /**
     * At zero only the subtitle is cleared and the counter keeps its last text; otherwise the
     * counter shows the count, e.g. "3".
     */
    private void updateCounter(ActionMode mode, int count) {
        if (count == 0) {
            mode.setSubtitle(null);
        } else {
            counterView.setText(String.valueOf(count));
        }
    }

    /**
     * Returns false in this class, so every action click counts as not handled.
     */
    boolean handleActionItem(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader captures the current query, so a changed query takes effect only when a new
        // loader is created, e.g. through restartLoader.
        return new CatalogCursorLoader(getActivity(), query);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands back the old cursor without closing it; the loader manages cursor
        // lifetimes.
        adapter.swapCursor(data);

        // scroll to pending row
        if (pendingSelectId >= 0) {
            Cursor dataCursor = adapter.getCursor();
            // A negative position means the id is not in the new data, so no scroll happens. The
            // pending id is cleared either way, so a later reload will not jump.
            int position = catalogDb.findRowPosition(dataCursor, pendingSelectId);
            if (position >= 0)
                listView.setSelection(position);

            pendingSelectId = -1;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases the cursor.
        adapter.swapCursor(null);
    }

    /**
     * Runs on a background thread. The query string names a table for Database.findTable, and that
     * table's SQL is run raw, so CursorLoader's URI fields are not used.
     */
    static class CatalogCursorLoader extends CursorLoader {
        private final String query;
        Database database;

        CatalogCursorLoader(Context context, String query) {
            super(context);
            this.query = query;
            database = Database.getInstance(context);
        }

        @Override
        public Cursor loadInBackground() {
            String sql = database.findTable(query).getSql();
            return database.rawQuery(sql);
        }
    }

    private class SelectionModeCallback implements AbsListView.MultiChoiceModeListener {
        /**
         * Records whether the floating menu was showing when the mode began, so it is restored
         * only if this callback hid it.
         */
        private boolean fabWasVisible = false;

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return handleActionItem(mode, item);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Activity activity = getActivity();
            if (activity != null) {
                // The action mode bar takes the toolbar's place while rows are selected.
                activity.findViewById(R.id.toolbar).setVisibility(View.GONE);

                final FloatingActionsMenu fab_main = activity.findViewById(R.id.fab);
                if (fab_main != null) {
                    fabWasVisible = (fab_main.getVisibility() == View.VISIBLE);
                    if (fabWasVisible) {
                        // Collapsed before hiding so it does not come back expanded.
                        if (fab_main.isExpanded())
                            fab_main.collapse();
                        fab_main.setVisibility(View.GONE);
                    }
                }
            }

            // The returned value decides whether the action mode starts.
            return setupActionModeView(mode, menu);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Activity activity = getActivity();
            if (activity == null)
                return;

            // Clearing the stored mode stops later updateActionMode and addMenuItemId calls from
            // touching the finished mode.
            clearActionMode();
            activity.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);

            final View fab = activity.findViewById(R.id.fab);
            if (fab != null && fabWasVisible)
                fab.setVisibility(View.VISIBLE);
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            updateActionMode(mode, position, id, checked);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu is not changed here; updateActionMode handles
            // visibility on each check change.
            return false;
        }
    }
}
