/*
 * Shows the coins of the current saved filter in a list, alongside a saved-filter spinner, a
 * quick-filter drawer, a floating action menu and a multi-select action mode. Most user actions
 * open a dialog. The dialog's listener starts a static AsyncTask that writes to catalogDb on a
 * background thread and then calls selectItemOnLoad to reload the list and move to a coin. Each
 * task reaches the fragment through a WeakReference and skips its work when that reference has
 * been cleared. currentId names the coin shown in the detail fragment when largeScreen and
 * autoBackup are set, and onLoadFinished calls syncDetailFragment after every load to keep that
 * pane in step. Rows show up to five configured fields through formatCellValue, and the Excel task
 * writes one header row and one row per coin, with columns gated by the same CoinFieldRegistry
 * flags.
 */
package com.lormetix.coincollectionmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;

import com.lormetix.common.AndroidUtils;
import com.lormetix.common.ConfirmDialogFragment;
import com.lormetix.common.DateUtils;
import com.lormetix.common.FileUtils;
import com.lormetix.common.ImageUtils;
import com.lormetix.common.OkDialogFragment;
import com.google.android.material.navigation.NavigationView;

import jxl.Workbook;
import jxl.WorkbookSettings;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;
import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

public class CoinListFragment2 extends CoinListFragment {

    /**
     * Static, so every instance of this fragment shares it. It holds the list position of the coin
     * last chosen in place, starts at INVALID_POSITION, and is written on a row click and in
     * syncDetailFragment.
     */
    private static int lastVisiblePosition = AdapterView.INVALID_POSITION;

    private DrawerLayout drawerLayout;
    private Spinner filterSpinner;
    private ArrayAdapter<FilterItem> filterAdapter;
    /**
     * Found in the activity by id in onViewCreated. It receives loadCoin calls for in-place
     * selection and handles share, print and single-coin Excel export.
     */
    private CoinDetailFragment detailFragment;
    private ListView listView2;
    /**
     * Id of the coin highlighted in the list and loaded in the detail fragment, with 0 meaning
     * none. Reloads after filter and sort changes pass it to selectItemOnLoad so the list returns
     * to the same coin. CoinSaveTask sets it to the saved row and DeleteCoinsTask resets it to 0.
     */
    private long currentId = 0;
    /**
     * Saved filters for the default album, read once in onCreate. Its item list backs
     * filterAdapter directly, so any change to it needs filterAdapter.notifyDataSetChanged before
     * the spinner shows it.
     */
    private FilterList filterManager;
    /**
     * The "coin" table object seen as a CoinFieldRegistry. setFilterItem on it changes which coins
     * the list query returns. findFieldByIndex supplies the five fields each row displays.
     */
    private CoinFieldRegistry coinSettings;
    /**
     * Photo directory that DeleteCoinsTask removes per-coin image files from when coins are
     * deleted.
     */
    private File picturesDir;
    /**
     * Shows the row count of the last load. onLoadFinished sets it and leaves it blank for an
     * empty result.
     */
    private TextView filterCountView;
    private NavigationView quickFilterView;
    /**
     * Lookup lists for rarity, form, obverse-to-reverse and edge values. formatCellValue and the
     * Excel export use them to turn the ids stored in a coin row into display text.
     */
    private RarityStore rarityAdapter;
    private FormList formAdapter;
    private ObvToRevTable obvToRevAdapter;
    private CoinEdgeList edgeAdapter;
    /**
     * The hosting activity as captured in onCreate. CoinCursorAdapter casts its own copy to
     * Activity to get a layout inflater.
     */
    private Context context;
    /**
     * Static empty callback. onDetach puts it back into callback, so the quick-filter buttons do
     * nothing while the fragment is detached instead of reaching the previous activity.
     */
    private static QuickFilterCallback noOpCallback = action -> {};
    private QuickFilterCallback callback = noOpCallback;

    /**
     * Must be implemented by the hosting activity, because onAttach casts the context to it. The
     * quick-filter panel reports action 1 for its clear button and 2 for its done button before
     * the list is reloaded.
     */
    interface QuickFilterCallback {
        void onQuickFilterAction (int actionId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host does not implement QuickFilterCallback, so every
        // activity that hosts this fragment must implement it.
        this.callback = (QuickFilterCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.callback = noOpCallback;
    }

    /**
     * Ends the action mode through the base class and then shows the filter panel again, which
     * setupActionModeView hid. The activity check covers an action mode that ends after the
     * fragment has been detached.
     */
    @Override
    void clearActionMode() {
        super.clearActionMode();
        if (getActivity() == null) return;
        // show filter panel
        View filterPanel = getActivity().findViewById(R.id.filterPanel);
        filterPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Prepares everything the list needs before any view exists. The adapter is created without a
     * cursor, the loader is keyed to the coin table's position, and coinSettings must be assigned
     * here because the adapter's first bindView reads its fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        context = activity;
        // The filter list is tied to the default album's rowId as it stands when the fragment is
        // created.
        filterManager = new FilterList(activity, settings.getAlbumDefault().rowId);
        adapter = new CoinCursorAdapter(context);
        query = "coin";
        loaderId = catalogDb.findTable("coin").getPosition();
        picturesDir =  FileUtils.getPhotoDir(context);
        // The same "coin" table object is cast so that filter and field settings can be read and
        // changed on it.
        coinSettings = (CoinFieldRegistry)catalogDb.findTable("coin");
        rarityAdapter = new RarityStore(context);
        formAdapter = new FormList(context);
        obvToRevAdapter = new ObvToRevTable(context);
        edgeAdapter = new CoinEdgeList(context);
    }

    /**
     * Adds the filter panel layout into the filterPanel container that the base class layout
     * provides. It inflates with attachToRoot false and then calls addView, so the panel takes its
     * layout parameters from that container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup coinListView2Group = result.findViewById(R.id.filterPanel);
        coinListView2Group.setVisibility(View.VISIBLE);
        View coinFilterPanelView = inflater.inflate(R.layout.coin_filter_panel_view,
                                                    coinListView2Group, false);
        coinListView2Group.addView(coinFilterPanelView);
        return result;
    }

    /**
     * Stores the spinner position under CURRENT_FILTER, the key onViewCreated reads back. The null
     * check covers a fragment whose view was never created.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (filterSpinner != null) {
            outState.putInt("CURRENT_FILTER", filterSpinner.getSelectedItemPosition());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Wires the list, the floating buttons, the filter spinner with its popup menu, and the
     * quick-filter drawer. It depends on activity views such as fab, drawer_layout and
     * quick_filter_navigation_view being present when the view is created.
     */
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity fa = getActivity();
        detailFragment = (CoinDetailFragment)fa.getSupportFragmentManager()
                .findFragmentById(R.id.detailFragment);
        listView2 = view.findViewById(android.R.id.list);
        // remove the divider line and keep a gap between rows
        listView2.setDivider(null);
        listView2.setDividerHeight(10);
        // Every floating button handler collapses this menu first, so the menu is closed when the
        // chosen screen or dialog appears.
        final FloatingActionsMenu menu = fa.findViewById(R.id.fab);
        listView2.setOnItemClickListener((parent, viewItem, position, id) -> {
            menu.collapse();
            // When largeScreen and autoBackup are both set, a click selects the row in place.
            // currentId and lastVisiblePosition change, rows rebind to move the highlight, and the
            // detail fragment loads the coin. Otherwise the row's Bundle opens CoinDetailActivity.
            if (Preferences.largeScreen && settings.autoBackup) {
                currentId = id;
                lastVisiblePosition = position;
                // change item background
                adapter.notifyDataSetChanged();
                detailFragment.loadCoin(id);
            }
            else {
                // go to detail activity
                Intent intent = new Intent(context, CoinDetailActivity.class);
                // The holder is the row view's tag set in getView. The Bundle on obverseArea comes
                // from bindView and carries the coin _id, both image paths with their link flags,
                // and the title and subtitle, which become the detail activity's extras.
                CoinRowHolder viewHolder = (CoinRowHolder)viewItem.getTag();
                Bundle extras = (Bundle)viewHolder.obverseArea.getTag();
                intent.putExtras(extras);
                startActivity(intent);
            }
        });
        // Add opens the edit form with isNew true and isCopy false, so the form gets _id 0 and its
        // result comes back to insertCoin.
        FloatingActionButton buttonAdd = fa.findViewById(R.id.fab_add);
        buttonAdd.setOnClickListener(view12 -> {
            menu.collapse();
            openEditForm(true, false);
        });
        FloatingActionButton buttonSort = fa.findViewById(R.id.fab_sort);
        buttonSort.setOnClickListener(view1 -> {
            menu.collapse();
            showSortDialog();
        });
        FloatingActionButton buttonStat = fa.findViewById(R.id.fab_stat);
        buttonStat.setOnClickListener(view1 -> {
            menu.collapse();
            showStatistics();
        });
        FloatingActionButton buttonExcel = fa.findViewById(R.id.fab_excel);
        buttonExcel.setOnClickListener(view1 -> {
            menu.collapse();
            exportExcel();
        });
        // Share and print act on whatever coin the detail fragment currently shows, not on the
        // list as a whole.
        FloatingActionButton buttonShare = fa.findViewById(R.id.fab_share);
        buttonShare.setOnClickListener(view1 -> {
            menu.collapse();
            shareCoins();
        });
        FloatingActionButton buttonPrint = fa.findViewById(R.id.fab_print);
        buttonPrint.setOnClickListener(view16 -> {
            menu.collapse();
            printCoins();
        });

        filterCountView = view.findViewById(R.id.filterCountRows);
        filterSpinner = view.findViewById(R.id.filterSelectSpinner);
        // The adapter wraps filterManager's own list, so additions, removals and renames in the
        // filter list appear after notifyDataSetChanged without a new adapter.
        filterAdapter = new ArrayAdapter<>(
                context, R.layout.spinner_item, filterManager.getItems());
        filterAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(filterAdapter);
        // Every reported spinner selection reapplies the filter through selectFilter. That
        // includes the setSelection calls made by the filter dialogs and the filter tasks, which
        // reloads the list around currentId.
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                FilterItem filterItem = (FilterItem)parent.getItemAtPosition(position);
                selectFilter(filterItem);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Selecting the saved position, or 0 when none was saved, on a new spinner applies that
        // filter through onItemSelected.
        int startFilterPos = savedInstanceState != null ?
                savedInstanceState.getInt("CURRENT_FILTER", 0) : 0;
        filterSpinner.setSelection(startFilterPos);

        // Builds the filter popup each time it is opened. "New filter" is always offered. Edit,
        // rename and delete appear only when the selected position is above 0, so the first filter
        // can't be edited from here. Change album is offered only for an item that is not isNew.
        // Delete all appears only when there is more than one filter.
        ImageView filterFunc = view.findViewById(R.id.filterFunc);
        filterFunc.setOnClickListener(view13 -> {
            PopupMenu popup = new PopupMenu(context, view13);
            MenuItem menuItem = popup.getMenu().add(R.string.new_filter_title);
            menuItem.setOnMenuItemClickListener(item -> {
                showFilterEditor(true);
                return true;
            });
            // The selection is read once to decide which items to offer. Each item handler reads
            // the spinner again when clicked and passes that position on.
            int currentPos = filterSpinner.getSelectedItemPosition();
            if (currentPos > 0) {
                menuItem = popup.getMenu().add(R.string.edit_filter_title);
                menuItem.setOnMenuItemClickListener(item -> {
                    showFilterEditor(false);
                    return true;
                });
                menuItem = popup.getMenu().add(R.string.menu_edit_filter_title);
                menuItem.setOnMenuItemClickListener(item -> {
                    showEditFilterName(filterSpinner.getSelectedItemPosition());
                    return true;
                });
                // getItem can return null, so the album item is added only for an existing,
                // non-new filter.
                FilterItem selectedItem = filterAdapter.getItem(currentPos);
                if (selectedItem != null && !selectedItem.isNew) {
                    menuItem = popup.getMenu().add(R.string.menu_change_filter_album);
                    menuItem.setOnMenuItemClickListener(item1 -> {
                        showEditFilterAlbum(filterSpinner.getSelectedItemPosition());
                        return true;
                    });
                }
                menuItem = popup.getMenu().add(R.string.menu_delete_filter);
                menuItem.setOnMenuItemClickListener(item -> {
                    confirmDeleteFilter(filterSpinner.getSelectedItemPosition());
                    return true;
                });
            }
            // With a single filter there is nothing for delete all to remove, so the item is
            // offered only above one entry.
            if (filterAdapter.getCount() > 1) {
                menuItem = popup.getMenu().add(R.string.menu_delete_all_filters);
                menuItem.setOnMenuItemClickListener(item -> {
                    deleteAllFilters();
                    return true;
                });
            }
            popup.show();
        });

        // The drawer and its navigation view belong to the activity. onOptionsItemSelected opens
        // the drawer on them.
        drawerLayout = fa.findViewById(R.id.drawer_layout);
        quickFilterView = fa.findViewById(R.id.quick_filter_navigation_view);

        View clearFunc = quickFilterView.findViewById(R.id.clearFunc);
        // The host is told first, with action 1. The spinner's current filter is then set on
        // coinSettings again and the list is reloaded around currentId, so the reload uses the
        // filter as it stands after the callback.
        clearFunc.setOnClickListener(view14 -> {
            callback.onQuickFilterAction(1);
            int currentPos = filterSpinner.getSelectedItemPosition();
            coinSettings.setFilterItem(filterManager.getItem(currentPos));
            selectItemOnLoad(currentId);
        });
        // обработчик кнопки "done" на панели быстрых настроек фильтра
        View doneFunc = quickFilterView.findViewById(R.id.doneFunc);
        doneFunc.setOnClickListener(view15 -> {
            // The same sequence as the clear button, except that the host receives action 2.
            callback.onQuickFilterAction(2);
            int currentPos = filterSpinner.getSelectedItemPosition();
            coinSettings.setFilterItem(filterManager.getItem(currentPos));
            selectItemOnLoad(currentId);
        });
    }

    /*
     * клик по кнопке на тулбаре
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the quick-filter toolbar item is handled here, by opening the drawer. Every other
        // item goes to the base class.
        int id = item.getItemId();
        if (id == R.id.action_quick_filter) {
            drawerLayout.openDrawer(quickFilterView);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The filter has to be set on coinSettings before selectItemOnLoad, because the reload builds
     * its query from that filter. currentId is passed so the list stays on the same coin when it
     * is still in the result.
     */
    private void selectFilter (FilterItem filterItem) {
        coinSettings.setFilterItem(filterItem);
        selectItemOnLoad(currentId);
    }

    /**
     * Called from onLoadFinished after every load, so the detail pane follows changes in the list
     * such as a new filter, a sort, a save or a delete.
     */
    private void syncDetailFragment() {
        // Acts only when largeScreen and autoBackup are both set and the list and adapter
        // exist. With no current coin it takes the id at the first visible position. With a
        // current coin it keeps it, unless the list is empty, in which case it drops to 0. The
        // detail fragment is then loaded with that id, including 0.
        if (!Preferences.largeScreen || !settings.autoBackup || listView2 == null ||
                adapter == null) return;
        FileUtils.logDebug("mCurrentId from update1=" + currentId);
        if (currentId <= 0) {
            lastVisiblePosition = listView2.getFirstVisiblePosition();
            // On an empty list the first visible position is 0, and CursorAdapter returns 0 for an
            // id it cannot reach, so currentId stays 0.
            currentId = adapter.getItemId(lastVisiblePosition);
        }
        else {
            // the list is empty, so nothing is selected
            if (adapter.getCount() == 0) currentId = 0;
        }
        FileUtils.logDebug("mCurrentId from update2=" + currentId);
        detailFragment.loadCoin(currentId);
    }

    /*
     * создает новый или редактирует существующий фильтр
     * true - создает
     * false - редактирует
     */
    private void showFilterEditor(boolean isNew) {
        if (getActivity() == null) return;
        FilterDialog dialog = new FilterDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_new", isNew);
        dialog.setArguments(bundle);
        int newPos = filterManager.findNewItemIndex();
        if (isNew && newPos>0) {
            dialog.reloadFilter(filterManager.getItem(newPos));
        }
        // Each saved filter is assigned the default album before filterManager stores it.
        dialog.filterChangeListener = item -> {
            item.albumId = settings.getAlbumDefault().rowId;
            filterManager.saveItem(item);
            if (isNew) {
                // Example: if findNewItemIndex gave -1 before the dialog, the index is looked up
                // again after saveItem. A result of 4 selects position 4, and a negative result
                // falls back to 0. If it gave 3, item 3 receives the edits and position 3 is
                // selected.
                if (newPos < 0) {
                    int savedPos = filterManager.findNewItemIndex();
                    if (savedPos < 0) savedPos = 0;
                    filterSpinner.setSelection(savedPos);
                }
                else {
                    filterManager.getItem(newPos).copyFrom(item);
                    filterSpinner.setSelection(newPos);
                }
            }
            else {
                // When editing, the changes are copied into the filter at the current spinner
                // position rather than replacing the list entry.
                FilterItem currFilter =
                        filterManager.getItem(filterSpinner.getSelectedItemPosition());
                currFilter.copyFrom(item);
            }
            // The dialog's own item is applied to coinSettings. The list entry above only receives
            // a copy, and notifyDataSetChanged redraws its name in the spinner.
            selectFilter(item);
            filterAdapter.notifyDataSetChanged();
        };
        dialog.show(getActivity().getSupportFragmentManager(), "coin_filter_view");
    }

    /*
     * диалог сортировки
     */
    private void showSortDialog() {
        if (getActivity() == null) return;
        CoinSortDialog dialog = new CoinSortDialog();
        // The list is reloaded only when the dialog reports a refresh. Closing the dialog without
        // changes leaves the current load as it is.
        dialog.contentListener = (requestCode, args) -> {
            boolean refresh = args.getBoolean("refresh");
            if (refresh) {
                selectItemOnLoad(currentId);
            }
        };
        dialog.show(getActivity().getSupportFragmentManager(), "sort_view");
    }

    /*
     * Сохраняет добавленную монету в базу,
     * загружает список и позиционируется на
     * добавленную монету
     */
    private void insertCoin (Bundle args) {
        CoinItem coin = args.getParcelable("coin");
        // Returns without saving when the result Bundle holds no coin.
        if (coin == null) return;
        Locale lc = Locale.getDefault();
        ContentValues values = new ContentValues();
        values.put("name", coin.name);
        // Example: a name "Thaler" is written to name as "Thaler" and to name_ as "THALER". The
        // text fields therefore must be non-null, since toUpperCase is called on each one that is
        // included.
        values.put("name_", coin.name.toUpperCase(lc));

        if (CoinFieldRegistry.descriptionShown) {
            values.put("description", coin.description);
            values.put("description_", coin.description.toUpperCase(lc));
        }

        if (CoinFieldRegistry.catalogNumShown) {
            values.put("catalog_num", coin.catalogNum);
            values.put("catalog_num_", coin.catalogNum.toUpperCase(lc));
        }

        if (CoinFieldRegistry.linkShown)
            values.put("link", coin.link);

        // Name, year, country, safety and album are written whatever the field flags say.
        values.put("year", coin.year);

        if (CoinFieldRegistry.charsShown) {
            values.put("chars", coin.chars);
            values.put("chars_", coin.chars.toUpperCase(lc));
        }

        if (CoinFieldRegistry.massShown) values.put("mass", coin.mass);

        if (CoinFieldRegistry.diameterShown) values.put("diameter", coin.diameter);

        if (CoinFieldRegistry.duplicatesShown)
            values.put("duplicates", coin.duplicates);

        if (CoinFieldRegistry.nominalShown) values.put("nominali", coin.nominal);

        if (CoinFieldRegistry.widthShown) values.put("width", coin.width);

        if (CoinFieldRegistry.heightShown) values.put("height", coin.height);

        if (CoinFieldRegistry.thicknessShown) values.put("thickness", coin.thickness);

        if (CoinFieldRegistry.circulationShown)
            values.put("circulation", coin.circulation);

        if (CoinFieldRegistry.sYearShown) {
            values.put("s_year", coin.sYear);
            values.put("s_year_", coin.sYear.toUpperCase(lc));
        }

        if (CoinFieldRegistry.fromYearShown) values.put("from_year", coin.fromYear);

        if (CoinFieldRegistry.toYearShown) values.put("to_year", coin.toYear);

        if (CoinFieldRegistry.metalProbeShown) {
            values.put("metal_probe",coin.metalProbe);
            values.put("metal_probe_", coin.metalProbe.toUpperCase(lc));
        }

        if (CoinFieldRegistry.edgeInscriptionShown) {
            values.put("edge_inscription", coin.edgeInscription);
            values.put("edge_inscription_", coin.edgeInscription.toUpperCase(lc));
        }

        if (CoinFieldRegistry.salePriceShown) values.put("sale_price", coin.salePrice);

        if (CoinFieldRegistry.buyPriceShown) values.put("buy_price", coin.buyPrice);

        if (CoinFieldRegistry.priceShown) values.put("price", coin.price);

        if (CoinFieldRegistry.buyDateShown) values.put("buy_date", coin.buyDate);

        if (CoinFieldRegistry.addDateShown) values.put("add_date", coin.addDate);

        if (CoinFieldRegistry.saleDateShown) values.put("sale_date",coin.saleDate);

        // The country, safety and album objects are dereferenced without checks, so the returned
        // coin must carry all three. The same holds for each lookup object whose flag below is
        // set.
        values.put("country", coin.country.id);

        if (CoinFieldRegistry.metalShown) values.put("metal", coin.metal.id);

        values.put("safety", coin.safety.rowId);

        values.put("album", coin.album.rowId);

        if (CoinFieldRegistry.placeShown) values.put("place", coin.place.id);

        if (CoinFieldRegistry.catalogShown) values.put("catalog", coin.catalog.rowId);

        if (CoinFieldRegistry.statusShown) values.put("status", coin.status.rowId);

        if (CoinFieldRegistry.categoryShown) values.put("category", coin.category.rowId);

        if (CoinFieldRegistry.mintShown) values.put("mint", coin.mint.id);

        if (CoinFieldRegistry.regionShown) values.put("region", coin.region.id);

        if (CoinFieldRegistry.seriesShown) values.put("series", coin.series.rowId);

        if (CoinFieldRegistry.rulerShown) values.put("ruler", coin.ruler.rowId);

        if (CoinFieldRegistry.munitShown) values.put("munit", coin.munit.id);

        if (CoinFieldRegistry.formShown) values.put("form", coin.form.id);

        if (CoinFieldRegistry.rarityShown) values.put("rarity", coin.rarity.id);

        if (CoinFieldRegistry.obvToRevShown)
            values.put("obv_to_rev", coin.obvToRev.id);

        if (CoinFieldRegistry.edgeShown) values.put("edge", coin.edge.id);

        // coin.id above 0 is also the test CoinSaveTask uses to choose updateRow over insertRow.
        // An existing coin therefore carries its _id in the values, and a new coin leaves the id
        // to the insert.
        if (coin.id > 0) values.put("_id", coin.id);

        // The write runs on a background thread. Afterwards the task reloads the list on the saved
        // row and makes it currentId.
        CoinSaveTask task = new CoinSaveTask(this, coin);
        task.execute(values);
    }

    /**
     * Asks for confirmation and then clears every saved filter on a background thread. The
     * listener ignores the dialog's args. When the task finishes it moves the spinner to position
     * 0 and refreshes it.
     */
    private void deleteAllFilters() {
        if (getActivity() == null) return;
        ConfirmDialogFragment deleteDialog = new ConfirmDialogFragment();
        deleteDialog.setContent(getResources().getString(R.string.menu_delete_all_filters),
                getResources().getString(R.string.shure_qry),
                AndroidUtils.getThemeResourceId(context, R.attr.warning_resource_src));
        deleteDialog.contentListener = (requestCode, args) -> {
            DeleteAllFiltersTask task = new DeleteAllFiltersTask(this);
            task.execute();
        };
        deleteDialog.show(getActivity().getSupportFragmentManager(), "deleteAllFilters");
    }

    /*
     * удаляет фильтр из списка сохраненных
     */
    private void confirmDeleteFilter(int position) {
        // The position is captured when the dialog opens, and the task removes that index. The
        // filter's name is shown as the question text.
        FilterItem item = filterAdapter.getItem(position);
        if (item == null) return;
        if (getActivity() == null) return;
        String filterName = item.name;
        ConfirmDialogFragment deleteDialog = new ConfirmDialogFragment();
        deleteDialog.setContent(getResources().getString(R.string.menu_delete_filter), filterName,
                AndroidUtils.getThemeResourceId(context, R.attr.warning_resource_src));
        deleteDialog.contentListener = (requestCode, args) -> {
            DeleteFilterTask task = new DeleteFilterTask(this);
            task.execute(position);
        };
        deleteDialog.show(getActivity().getSupportFragmentManager(), "deleteFilter");
    }

    /*
     * диалог редактирования наименования фильтра
     */
    private void showEditFilterName(int position) {
        if (getActivity() == null) return;
        EditDialogFragment dialog = new EditDialogFragment();
        dialog.setDialogTitle(getResources().getString(R.string.menu_edit_filter_title));
        Bundle bundle = new Bundle();
        bundle.putInt("customView", R.layout.edit_filter_name);
        FilterItem item = filterAdapter.getItem(position);
        String content = item == null || item.isNew ? "" : item.name;
        DialogField edFilterName = new DialogField("name",
                R.id.editFilterName, -1,
                getString(R.string.filter_name_empty), content) {
            @Override
            public boolean isValid() {
                return super.isValid() && !getValue().trim().isEmpty();
            }
            @Override
            public boolean isSubmittable() {
                return super.isSubmittable() && !filterManager.isNameTaken(getValue().trim(),
                        position);
            }
        };
        edFilterName.setTag(getString(R.string.filter_name_exists));
        dialog.addField(edFilterName);
        dialog.setArguments(bundle);
        dialog.secondaryListener = (dialogInterface, args) -> dialogInterface.dismiss();
        // renameItem returns the id of the renamed filter. Example: an id of 42 that indexOfId
        // finds at 3 selects position 3. An id of 0 or less, or an id that indexOfId can't find,
        // selects position 0.
        dialog.contentListener = (dialogInterface, args) -> {
            FilterItem currItem = filterManager.getItem(position);
            String name = dialog.getFieldValue("name");
            long newId = filterManager.renameItem(currItem, name, position);
            int newPos;
            if (newId>0) {
                newPos = filterManager.indexOfId(newId);
            }
            else newPos = 0;
            if (newPos>=0) {
                filterSpinner.setSelection(newPos);
            }
            else filterSpinner.setSelection(0);
            filterAdapter.notifyDataSetChanged();
            dialogInterface.dismiss();
        };
        dialog.show(getActivity().getSupportFragmentManager(), "editFilterTitle");
    }

    /**
     * The dialog can be cancelled only when the default album has a rowId above 0, and only then
     * is pickerListener set. That listener moves the filter to album 0. primaryListener moves it
     * to the album chosen in the dialog.
     */
    private void showEditFilterAlbum(int position) {
        if (getActivity() == null) return;
        AlbumPickerDialog dialog = new AlbumPickerDialog();
        dialog.setCancelable(settings.getAlbumDefault().rowId>0);
        if (settings.getAlbumDefault().rowId>0) {
            dialog.pickerListener = (requestCode, args) -> {
                FilterItem item = filterManager.getItem(position);
                // When applyCount succeeds, the first filter in the list is applied to
                // coinSettings directly and the spinner moves to position 0. When it fails, an OK
                // dialog shows the name-exists message.
                boolean success = filterManager.applyCount(item, 0, position, true);
                if (success) {
                    FilterItem item1 = filterManager.getItems().get(0);
                    coinSettings.setFilterItem(item1);
                }
                if (success) {
                    filterSpinner.setSelection(0);
                    filterAdapter.notifyDataSetChanged();
                } else {
                    if (getActivity() == null) return;
                    OkDialogFragment infoDialog = new OkDialogFragment();
                    infoDialog.setContentFromResources(
                            R.string.menu_change_filter_album, R.string.filter_name_exists,
                            AndroidUtils.getThemeResourceId(context, R.attr.warning_resource_src),
                            getResources());
                    infoDialog.show(getActivity().getSupportFragmentManager(), "info");
                }
            };
        }
        dialog.primaryListener = (requestCode, args) -> {
            AlbumItem album = args.getParcelable("album");
            // A result without an album parcel is ignored and the filter stays where it was.
            if (album != null) {
                FilterItem item = filterManager.getItem(position);
                boolean success = filterManager.applyCount(
                        item, album.rowId, position, true);
                if (success) {
                    FilterItem item1 = filterManager.getItems().get(0);
                    coinSettings.setFilterItem(item1);
                }
                if (success) {
                    filterSpinner.setSelection(0);
                    filterAdapter.notifyDataSetChanged();
                } else {
                    if (getActivity() == null) return;
                    OkDialogFragment infoDialog = new OkDialogFragment();
                    infoDialog.setContentFromResources(
                            R.string.menu_change_filter_album, R.string.filter_name_exists,
                            AndroidUtils.getThemeResourceId(context, R.attr.warning_resource_src),
                            getResources());
                    infoDialog.show(getActivity().getSupportFragmentManager(), "info");
                }
            }
        };
        // The activity is checked again just before showing, since the listeners above may have
        // been set up while the fragment was detaching.
        if (getActivity() == null) return;
        dialog.show(getActivity().getSupportFragmentManager(), "editFilterAlbum");
    }

    /**
     * Chains two dialogs. Confirming the group dialog opens the field selection dialog, and
     * confirming that one starts StatActivity. Neither listener reads its args.
     */
    private void showStatistics() {
        if (getActivity() == null) return;
        GroupSelectDialogFragment dialog1 = new GroupSelectDialogFragment();
        dialog1.contentListener = (requestCode, args) -> {
            SelectStatFieldsDialog dialog = new SelectStatFieldsDialog();
            dialog.dialogListener = (requestCode1, args1) -> {
                Intent intent = new Intent(getActivity(), StatActivity.class);
                startActivity(intent);
            };
            if (getActivity() == null) return;
            dialog.show(getActivity().getSupportFragmentManager(), "stat_view2");
        };
        if (getActivity() == null) return;
        dialog1.show(getActivity().getSupportFragmentManager(), "stat_view1");
    }

    /**
     * Offers the current filter's name as the first export choice. In the largeScreen and
     * autoBackup layout it adds a second choice for the selected row. The dialog returns the
     * chosen index under "value".
     */
    private void exportExcel() {
        if (getActivity() == null) return;
        FilterItem item = filterAdapter.getItem(filterSpinner.getSelectedItemPosition());
        if (item == null) return;
        Bundle args = new Bundle();
        String filterName = item.name;
        if (Preferences.largeScreen && settings.autoBackup) {
            args.putStringArray("string_array", new String[] {filterName,
                            getResources().getString(R.string.selected_row)});
        }
        else args.putStringArray("string_array", new String[] {filterName});
        ExcelExportDialog dialog = new ExcelExportDialog();
        dialog.setArguments(args);
        dialog.contentListener = (requestCode, args1) -> {
            Bundle data = args1;
            int pos = data.getInt("value");
            FileUtils.logDebug("position=" + pos);
            // Index 0 exports every coin of the current filter into a sheet named after the
            // filter. Index 1 asks the detail fragment to export its coin. Any other value does
            // nothing.
            if (pos == 0) {
                // export the filtered list
                ExcelExportTask task = new ExcelExportTask(CoinListFragment2.this);
                task.execute(filterName);
            }
            else if (pos == 1) {
                // export the selected coin
                detailFragment.exportExcel();
            }
        };
        dialog.show(getActivity().getSupportFragmentManager(), "excel");
    }

    /**
     * Tells the user where the workbook was saved. Its positive button, relabelled as open, passes
     * that same path to openFile.
     */
    private void showExportDialog(final String fileName) {
        if (getActivity() == null) return;
        ConfirmDialogFragment enDialog = new ConfirmDialogFragment();
        enDialog.setContent(getResources().getString(R.string.export_to_excel),
                getResources().getString(R.string.saved_to_file) + " " + fileName,
                AndroidUtils.getThemeResourceId(context, R.attr.excel_resource_src));
        enDialog.setPositiveButtonId(R.string.action_open);
        enDialog.contentListener = (requestCode, args) -> openFile(new File(fileName));
        enDialog.show(getActivity().getSupportFragmentManager(), "excel");
    }

    /*
     * открывает файл во внешнем приложении
     */
    private void openFile(File file) {
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        if (mimeType == null) {
            mimeType = "*/*";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(androidx.core.content.FileProvider.getUriForFile(context, "com.lormetix.coincollectionmanager.provider", file),
                    mimeType);
        }
        else intent.setDataAndType(Uri.fromFile(file), mimeType);
        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            if (getActivity() == null) return;
            OkDialogFragment infoDialog = new OkDialogFragment();
            infoDialog.setContentFromResources(
                    R.string.dialog_no_app_title, R.string.dialog_no_app_message,
                    AndroidUtils.getThemeResourceId(context, R.attr.warning_resource_src),
                    getResources());
            infoDialog.show(getActivity().getSupportFragmentManager(), "info");
        }
    }

    private void shareCoins () {
        detailFragment.shareCoin();
    }

    private void printCoins () {
        detailFragment.printCoin();
    }

    /**
     * After the base class updates the action mode, the rows are rebound so bindView redraws the
     * selected background for checked ids.
     */
    @Override
    public void updateActionMode(ActionMode actionMode, int groupSize, long id, boolean checked) {
        super.updateActionMode(actionMode, groupSize, id, checked);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean setupActionModeView(ActionMode mode, Menu menu) {
        // The five menu ids added here are the cases handleActionItem switches on. Edit and copy
        // are also registered through addMenuItemId. The filter panel is hidden for the life of
        // the action mode, and clearActionMode shows it again.
        if (super.setupActionModeView(mode, menu)) {
            if (getActivity() == null) return false;
            // инициализируем меню
            menu.add(0, 102, 0, R.string.menu_edit).setIcon(R.drawable.ic_content_edit_white_24dp);
            menu.add(0, 101, 0, R.string.menu_delete).setIcon(R.drawable.ic_action_delete_white_24dp);
            menu.add(0, 2004, 0, R.string.menu_copy).setIcon(R.drawable.ic_content_copy_white_24dp);
            menu.add(0, 2007, 0, R.string.change_group_dialog_title).setIcon(R.drawable.ic_action_assignment_white_24dp);
            menu.add(0, 2009, 0, R.string.menu_edit_path).setIcon(R.drawable.ic_action_folder_open_white_24dp);
            addMenuItemId(102);
            addMenuItemId(2004);
            // hide filter panel
            View filterPanel = getActivity().findViewById(R.id.filterPanel);
            filterPanel.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Обрабатывает нажатие кнопок на ActionMode
     * @param actionMode - данные панели
     * @param item - нажатая кнопка
     * @return boolean
     */
    @Override
    public boolean handleActionItem(ActionMode actionMode, MenuItem item) {
        switch (item.getItemId()) {
            case 102: {
                openEditForm(false, false);
                actionMode.finish();
                return true;
            }
            case 101: {
                deleteCheckedCoins();
                actionMode.finish();
                return true;
            }
            case 2004: {
                openEditForm(true, true);
                actionMode.finish();
                return true;
            }
            case 2007: {
                showBatchEditDialog();
                actionMode.finish();
                return true;
            }
            case 2009: {
                showEditRowDialog();
                actionMode.finish();
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /*
     * открывает форму редактирования монеты:
     * новая, существующая или копия отмеченной
     */
    private void openEditForm(boolean isNew, boolean isCopy) {
        Intent intent = new Intent(getActivity(), CoinEditFormActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isCopy", isCopy);
        // Example: the add button calls this with true and false, so _id is 0. Copy calls it with
        // true and true, so the checked id is sent with isCopy set.
        if (isNew && !isCopy) {
            bundle.putLong("_id", 0);
        }
        else bundle.putLong("_id", getSingleCheckedItemId());
        intent.putExtras(bundle);
        startActivityForResult(intent, 101);
    }

    /*
     * удаляет отмеченные монеты
     */
    private void deleteCheckedCoins() {
        if (getActivity() == null) return;
        ConfirmDialogFragment deleteDialog = new ConfirmDialogFragment();
        deleteDialog.setContentFromResources(R.string.menu_delete, R.string.shure_qry,
                AndroidUtils.getThemeResourceId(context, R.attr.warning_resource_src),
                getResources());
        // The checked ids are copied when the dialog is built. Confirming later still deletes the
        // coins that were checked, even though the action mode has already finished by then.
        Long[] checkedItems = getCheckedItemIdsBoxed();
        deleteDialog.contentListener = (requestCode, args) -> {
            DeleteCoinsTask task = new DeleteCoinsTask(this);
            task.execute(checkedItems);
        };
        deleteDialog.show(getActivity().getSupportFragmentManager(), "delete_row");
    }

    /**
     * The title shows how many coins will change, for example "Edit (3)".
     */
    private void showBatchEditDialog() {
        if (getActivity() == null) return;
        final Long[] checkedItems = getCheckedItemIdsBoxed();
        GroupEditDialog dialog4 = new GroupEditDialog();
        dialog4.setDialogTitle(getResources().getString(R.string.menu_edit)
                + " ("+checkedItems.length+")");
        // A column is written only when its companion flag key, the field name with a trailing
        // underscore, is true. Country and album are always offered. Status, category, metal and
        // catalog also require their CoinFieldRegistry flag.
        dialog4.contentListener = (requestCode, args) -> {
            Bundle data = args;
            ContentValues values = new ContentValues();
            if (data.getBoolean("country_"))
                values.put("country", data.getLong("country"));
            if (data.getBoolean("album_"))
                values.put("album", data.getLong("album"));

            if (CoinFieldRegistry.statusShown &&
                    data.getBoolean("status_"))
                values.put("status", data.getLong("status"));

            if (CoinFieldRegistry.categoryShown &&
                    data.getBoolean("category_"))
                values.put("category", data.getLong("category"));

            if (CoinFieldRegistry.metalShown &&
                    data.getBoolean("metal_"))
                values.put("metal", data.getLong("metal"));

            if (CoinFieldRegistry.catalogShown &&
                    data.getBoolean("catalog_"))
                values.put("catalog", data.getLong("catalog"));

            confirmChangeGroup(values, checkedItems);
        };
        dialog4.show(getActivity().getSupportFragmentManager(), "edit_row");
    }

    /**
     * Asks for a target directory and whether to delete the old files, then asks for confirmation
     * before ChangePathTask moves the images.
     */
    private void showEditRowDialog() {
        if (getActivity() == null) return;
        final Long[] checkedItems = getCheckedItemIdsBoxed();
        MigrationPathDialog dialog = new MigrationPathDialog();
        dialog.contentListener = (requestCode, args) -> {
            String newPath = args.getString(MigrationPathDialog.migrationPathKey);
            boolean deleteOld = args.getBoolean(
                    MigrationPathDialog.deleteAfterMigrationKey);
            confirmChangePath(newPath, deleteOld, checkedItems);
        };
        dialog.show(getActivity().getSupportFragmentManager(), "edit_row");
    }

    /**
     * The question is built from change_qry with the coin count. The ids go to the task twice: the
     * constructor copy sizes the progress and picks the coin to reselect, and the execute
     * arguments are the ones iterated.
     */
    private void confirmChangePath(final String newDir, final boolean deleteOld, final Long[] ids) {
        if (getActivity() == null) return;
        ConfirmDialogFragment changeDialog = new ConfirmDialogFragment();
        String qry = getResources().getString(R.string.change_qry,
                String.valueOf(ids.length),
                getResources().getString(R.string.shure_qry));
        changeDialog.setContent(getResources().getString(R.string.change_group_dialog_title), qry,
                AndroidUtils.getThemeResourceId(context, R.attr.warning_resource_src));
        changeDialog.contentListener = (requestCode, args) -> {
            ChangePathTask task = new ChangePathTask(this, ids, newDir, deleteOld);
            task.execute(ids);
        };
        changeDialog.show(getActivity().getSupportFragmentManager(), "change_path");
    }

    /*
     * true - another coin refers to the same image, else false
     */
    private boolean isPathUsedByOtherCoin(long coinId, final String obversePath) {
        String escapedPath = DatabaseUtils.sqlEscapeString(obversePath);
        String qry = "SELECT 1 FROM coin WHERE _id!=" + coinId +
                " AND (obverse=" + escapedPath +
                " OR reverse=" + escapedPath + ")" +
                " LIMIT 1";
        Cursor cursor = catalogDb.rawQuery(qry);
        boolean hasChild = cursor.moveToFirst();
        // The cursor is closed before returning, so the query does not hold on to resources.
        cursor.close();
        return hasChild;
    }

    /*
     * returns the new image path or an empty string if the image was not moved
     */
    private String moveImage(long coinId, final String fromPath, final String toDir,
                                  boolean deleteOld) {
        if (TextUtils.isEmpty(fromPath)) return "";
        File imageFile = new File(fromPath);
        if (!imageFile.exists()) return "";
        String fileName = imageFile.getName();
        String fromDir = imageFile.getParent();
        if (fromDir == null || fromDir.equalsIgnoreCase(toDir)) return "";
        String extension = FileUtils.getExtension(fileName);
        if (extension.equalsIgnoreCase("tmp")) {
            fileName = FileUtils.replaceExtension(fileName, "jpg");
        }
        File toFile = new File(toDir, fileName);
        if (toFile.exists()) {
            // delete previous image
            FileUtils.deleteFile(toFile);
        }
        try {
            FileUtils.copyFile(imageFile, toFile);
            // Before the old file is removed, the copy must exist. The source is deleted only when
            // deleteOld is set and isPathUsedByOtherCoin finds no other coin using it, so a shared
            // image stays in place.
            if (!toFile.exists()) return "";
            if (deleteOld && !isPathUsedByOtherCoin(coinId, fromPath)) {
                FileUtils.deleteFile(imageFile);
            }
            return toFile.getAbsolutePath();
        }
        catch (IOException e) {e.printStackTrace();}
        return "";
    }

    /**
     * Shows the same count question as confirmChangePath. On confirmation UpdateGroupTask writes
     * the prepared values to every id.
     */
    private void confirmChangeGroup(final ContentValues values, final Long[] ids) {
        if (getActivity() == null) return;
        ConfirmDialogFragment changeDialog = new ConfirmDialogFragment();
        String qry = getResources().getString(R.string.change_qry,
                String.valueOf(ids.length),
                getResources().getString(R.string.shure_qry));
        changeDialog.setContent(getResources().getString(R.string.change_group_dialog_title), qry,
                AndroidUtils.getThemeResourceId(context, R.attr.warning_resource_src));
        changeDialog.contentListener = (requestCode, args) -> {
            UpdateGroupTask task = new UpdateGroupTask(this, values, ids);
            task.execute(ids);
        };
        changeDialog.show(getActivity().getSupportFragmentManager(), "change_group");
    }

    /**
     * Results other than RESULT_OK, and results without extras, are ignored. Code 101 comes from
     * the edit form and saves the coin. Code 102 comes from PhotosActivity and saves the photo
     * list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;
        Bundle formData = data.getExtras();
        if (formData == null) return;
        switch (requestCode) {
            case 101: {
                insertCoin(formData);
                break;
            }
            case 102: {
                PhotoSaveTask photoTask = new PhotoSaveTask(this, formData);
                photoTask.execute();
                break;
            }
        }
    }

    /**
     * A null cursor counts as 0 rows. An empty result leaves the counter blank instead of showing
     * 0. syncDetailFragment runs after every load so the detail pane matches the new list.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);
        int countRows = cursor !=null ? cursor.getCount() : 0;
        if (filterCountView!=null) {
            if (countRows > 0) {
                filterCountView.setText(String.valueOf(countRows));
            }
            else filterCountView.setText("");
        }

        syncDetailFragment();
    }

    /*
     * кастомтзация формата вывода
     * can return non string value
     */
    private CharSequence formatCellValue (Cursor cur, FilterField field) {
        // A row slot with no configured field shows empty text.
        if (field == null) return "";
        if (field.isSpecialType()) {
            FieldType2 fType = field.fieldType;
            if (fType == FieldType2.ftCountry) {
                CountryItem item = new CountryItem(0,
                        Database.getStringColumn(cur, CountryTable.buildCountryKey("name")),
                        Database.getStringColumn(cur, CountryTable.buildCountryKey("description")));

                return item.toString();
            }
            else if (fType == FieldType2.ftCategory) {
                return Database.getStringColumn(cur, CategoryTable.categoryKey("name"));
            }
            else if (fType == FieldType2.ftMetal) {
                MetalItem item = new MetalItem(0,
                        Database.getStringColumn(cur, MetalTable.prefixKey("name")),
                        Database.getStringColumn(cur, MetalTable.prefixKey("short_name")));
                return item.toString();
            }
            else if (fType == FieldType2.ftMint) {
                return Database.getStringColumn(cur, MintList.mintKey("name"));
            }
            else if (fType == FieldType2.ftRegion) {
                return Database.getStringColumn(cur, RegionTable.regionKey("name"));
            }
            else if (fType == FieldType2.ftSeries) {
                return Database.getStringColumn(cur, SeriesTable.withSeriesPrefix("name"));
            }
            else if (fType == FieldType2.ftMunit) {
                return Database.getStringColumn(cur, MunitTable.munitColumn("name"));
            }
            else if (fType == FieldType2.ftRuler) {
                return Database.getStringColumn(cur, RulerTable.prefixedName("name"));
            }
            else if (fType == FieldType2.ftPlace) {
                return Database.getStringColumn(cur, PlaceTable.placeKey("name"));
            }
            else if (fType == FieldType2.ftCatalog) {
                return Database.getStringColumn(cur, CatalogTable.tableNameFor("name"));
            }
            else if (fType == FieldType2.ftSafety) {
                SafetyItem item = new SafetyItem(0,
                        Database.getStringColumn(cur, SafetyTable.safetyKey("name")),
                        Database.getStringColumn(cur, SafetyTable.safetyKey("name_long")));
                return item.toString();
            }
            else if (fType == FieldType2.ftAlbum) {
                AlbumItem item = new AlbumItem(0,
                        Database.getStringColumn(cur, AlbumTable.toAlbumKey("name")),
                        Database.getStringColumn(cur, AlbumTable.toAlbumKey("img")));
                return item.toString();
            }
            else if (fType == FieldType2.ftStatus) {
                return Database.getStringColumn(cur, StatusTable.toStatusKey("name"));
            }
            else if (fType == FieldType2.ftRarity) {
                return rarityAdapter.findById(Database.getLongColumn(cur, "rarity"))
                        .toString();
            }
            else if (fType == FieldType2.ftEdge) {
                return edgeAdapter.findEdgeOrNew(Database.getIntColumn(cur, "edge"))
                        .toString();
            }
            else if (fType == FieldType2.ftForm) {
                return formAdapter.findById(Database.getIntColumn(cur, "form"))
                        .toString();
            }
            else if (fType == FieldType2.ftObvToRev) {
                return obvToRevAdapter.findById(Database.getIntColumn(cur, "obv_to_rev"))
                        .toString();
            }
            // A lookup type not listed above shows empty text.
            return "";
        }
        else {
            if (field.name.equalsIgnoreCase("from_year") ||
                field.name.equalsIgnoreCase("to_year"))
                return Preferences.formatSignedInt(Database.getIntColumn(cur, field.name));
            // Both year fields show the same value. Free-form s_year text wins when its flag is
            // set and it is not empty. Otherwise the numeric year is formatted as a signed number.
            if (field.name.equalsIgnoreCase("year") ||
                field.name.equalsIgnoreCase("s_year")) {
                // free form year has higher priority
                String yearValue = Database.getStringColumn(cur, "s_year");
                if (CoinFieldRegistry.sYearShown && !TextUtils.isEmpty(yearValue)) {
                    return yearValue;
                }
                return Preferences.formatSignedInt(Database.getIntColumn(cur, "year"));
            }
            if (field.name.equalsIgnoreCase("mass")) {
				return Preferences.formatMass(Database.getDoubleColumn(cur, field.name));
            }
            if (field.name.equalsIgnoreCase("width") ||
                field.name.equalsIgnoreCase("height") ||
                field.name.equalsIgnoreCase("thickness") ||
                field.name.equalsIgnoreCase("diameter")) {
                return Preferences.formatLength(Database.getDoubleColumn(cur, field.name));
            }
            // Any other field of the date type is read as a Date and formatted through DateUtils.
            if (field.fieldType == FieldType2.ftDate) {
                java.util.Date value = Database.getDateColumn(cur, field.name);
                return DateUtils.formatDate(value);
            }
            if (field.name.equalsIgnoreCase("duplicates")) {
                return Preferences.formatPieceCount(Database.getStringColumn(cur, field.name));
            }
            if (field.name.equalsIgnoreCase("price")
                    || field.name.equalsIgnoreCase("buy_price")
                    || field.name.equalsIgnoreCase("sale_price")) {
                return Preferences.formatPrice(Database.getDoubleColumn(cur, field.name));
            }
            // For name or link, the field's own text is wrapped in an anchor only when the trimmed
            // link column is a valid URL according to URLUtil. Otherwise the text is returned
            // unchanged.
            if (field.name.equalsIgnoreCase("name")
                    || field.name.equalsIgnoreCase("link")) {
                String linkValue = Database.getStringColumn(cur, "link")
                        .trim();
                if (linkValue.length()>0 && URLUtil.isValidUrl(linkValue)) {
                    return AndroidUtils.fromHtml("<a href=\"" + linkValue + "\">" +
                            Database.getStringColumn(cur, field.name) + "</a>");
                }
                return Database.getStringColumn(cur, field.name);
            }
            // A combined title from name, year, s_year and chars, taken as the first part of
            // joinDescription with an empty country. It is linked under the same URL rule as the
            // name.
            if (field.name.equalsIgnoreCase("virtual1")) {
                // name, chars, year, s_year, link
                String coinName = Database.getStringColumn(cur,
                        "name");
                String chars = Database.getStringColumn(cur,
                        "chars");
                String years = Database.getStringColumn(cur,
                        "s_year");
                int year = Database.getIntColumn(cur,
                        "year");
                String link = Database.getStringColumn(cur,
                        "link").trim();
                String text = Preferences.joinDescription(
                        coinName, year, years, chars, "")[0];
                if (link.length() >0 && URLUtil.isValidUrl(link)) {
                    return AndroidUtils.fromHtml("<a href=\"" + link + "\">" + text
                            + "</a>");
                }
                return text;
            }
            // Catalog name and catalog number joined by formatWithParen.
            if (field.name.equalsIgnoreCase("virtual2")) {
                // catalog, catalog_num
                String catalog = Database.getStringColumn(cur,
                        CatalogTable.tableNameFor("name"));
                String catalogNum = Database.getStringColumn(cur,
                        "catalog_num");
                return Preferences.formatWithParen(catalog, catalogNum);
            }
            // Catalog number and safety name joined by joinNonEmpty.
            if (field.name.equalsIgnoreCase("virtual3")) {
                // safety, catalog_num
                String catalogNum = Database.getStringColumn(cur,
                        "catalog_num");
                String safety = Database.getStringColumn(cur,
                        SafetyTable.safetyKey("name"));
                return Preferences.joinNonEmpty(catalogNum, safety);
            }
            // Image path columns are shown as stored, without conversion.
            if (field.name.equalsIgnoreCase("virtual4")) {
                return Database.getStringColumn(cur,
                        "obverse");
            }
            if (field.name.equalsIgnoreCase("virtual5")) {
                return Database.getStringColumn(cur,
                        "reverse");
            }
            // Any other field shows its column text unformatted.
            return Database.getStringColumn(cur, field.name);
        }
    }

    /**
     * start_page is 1 for the obverse area and 2 for the reverse area. Request code 102 sends the
     * edited photo list to PhotoSaveTask.
     */
    private void openPhotos (Bundle args, int pageOnStart) {
        Intent intent = new Intent(getActivity(), PhotosActivity.class);
        intent.putExtras(args);
        intent.putExtra("start_page", pageOnStart);
        startActivityForResult(intent, 102);
    }

    /**
     * Starts without a cursor. Column indexes and the five display fields are looked up on the
     * first bind and reused for every later cursor, so each query must return these columns at the
     * same positions.
     */
    private class CoinCursorAdapter extends CursorAdapter {
        private int idIndex;
        boolean indexesReady = false;
        private int nameIndex;
        private int yearIndex;
        private int sYearIndex;
        private int countryNameIndex;
        private int countryDescIndex;
        private int charsIndex;
        private FilterField attr1Field;
        private FilterField attr2Field;
        private FilterField attr3Field;
        private FilterField attr4Field;
        private FilterField attr5Field;
        private Context context;
        private int obverseIndex;
        private int obverseLinkIndex;
        private int reverseIndex;
        private int reverseLinkIndex;
        private Resources resources;

        CoinCursorAdapter(Context context) {
            super(context, null, 0);
            this.context = context;
            this.resources = context.getResources();
        }

        /**
         * getView inflates every row itself before calling super.getView, so CursorAdapter only
         * binds and never reaches this method.
         */
        @Override
        public View newView (Context context, Cursor cur, ViewGroup parent) {
            // this method is never used
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Two view types by parity make the ListView recycle even rows only into even positions,
         * keeping alternating layouts apart. Example: position 4 gives type 0 and position 7 gives
         * type 1.
         */
        @Override
        public int getItemViewType(int position) {
            return position % 2 == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // The layout is chosen only when a row is first inflated, and recycled views keep it.
            // A change to columnCount, largeScreen, autoBackup or showDescription therefore shows
            // only on rows inflated afterwards.
            if (view == null) {
                boolean largeScreen = Preferences.largeScreen;
                int layoutType = largeScreen && !settings.autoBackup ? 0 : 1;
                int layoutId;
                int columnCount = settings.columnCount;
                // A columnCount of 1 always uses coin_row_view and 2 always uses
                // coin_row_view_even; any other count alternates the two by parity. The _l
                // variants are used when layoutType is 0, which happens only when largeScreen
                // is set and autoBackup is not.
                switch (columnCount) {
                    case 1:
                        if (layoutType==0) layoutId = R.layout.coin_row_view_l;
                        else layoutId = R.layout.coin_row_view;
                        break;
                    case 2:
                        if (layoutType==0) layoutId = R.layout.coin_row_view_even_l;
                        else layoutId = R.layout.coin_row_view_even;
                        break;
                    default:
                        int viewType = getItemViewType(position);
                        if (viewType==0) {
                            if (layoutType != 0) {
                                layoutId = R.layout.coin_row_view;
                            }
                            else {
                                layoutId = R.layout.coin_row_view_l;
                            }
                        }
                        else {
                            if (layoutType==0) layoutId = R.layout.coin_row_view_even_l;
                            else layoutId = R.layout.coin_row_view_even;
                        }
                        break;
                }
                // Inflating with a null parent means the root's layout parameters from the XML are
                // not applied.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(layoutId, null);
                CoinRowHolder holder = new CoinRowHolder();
                holder.idView = view.findViewById(R.id.coinId);
                holder.attr1 = view.findViewById(R.id.coinAttr1);
                holder.attr2 = view.findViewById(R.id.coinAttr2);
                holder.attr3 = view.findViewById(R.id.coinAttr3);
                holder.attr4 = view.findViewById(R.id.coinAttr4);
                holder.attr5 = view.findViewById(R.id.coinAttr5);
                holder.field1 = view.findViewById(R.id.coinField1);
                holder.field2 = view.findViewById(R.id.coinField2);
                holder.field3 = view.findViewById(R.id.coinField3);
                holder.field4 = view.findViewById(R.id.coinField4);
                holder.field5 = view.findViewById(R.id.coinField5);
                holder.obverseImage = view.findViewById(R.id.coinImageObv);
                holder.obverseArea = view.findViewById(R.id.coinImageL1);
                holder.reverseImage = view.findViewById(R.id.coinImageRev);
                holder.reverseArea = view.findViewById(R.id.coinImageL2);
                // A layout with a reverse image gives each image area its own click, opening
                // photos at page 1 or 2. A single-image layout opens page 1. The listeners read
                // the area's Bundle tag at click time, so they follow whichever coin the recycled
                // row shows.
                if (holder.reverseImage != null) {
                    holder.obverseArea.setOnClickListener(view1 ->
                            openPhotos((Bundle)view1.getTag(), 1));
                    holder.reverseArea.setOnClickListener(view12 ->
                            openPhotos((Bundle)view12.getTag(), 2));
                }
                else {
                    holder.obverseArea.setOnClickListener(view13 ->
                            openPhotos((Bundle)view13.getTag(), 1));
                }
                int showDescription = settings.showDescription;
                // Field labels are visible when showDescription is 3, or when it is 2 and the layout
                // has two images; otherwise they stay GONE. bindView checks attr1's visibility to
                // decide whether to fill the labels at all.
                if (showDescription==3 || (showDescription==2 && holder.reverseImage!=null) ) {
                    holder.attr1.setVisibility(View.VISIBLE);
                    holder.attr2.setVisibility(View.VISIBLE);
                    holder.attr3.setVisibility(View.VISIBLE);
                    holder.attr4.setVisibility(View.VISIBLE);
                    holder.attr5.setVisibility(View.VISIBLE);
                }
                else {
                    holder.attr1.setVisibility(View.GONE);
                    holder.attr2.setVisibility(View.GONE);
                    holder.attr3.setVisibility(View.GONE);
                    holder.attr4.setVisibility(View.GONE);
                    holder.attr5.setVisibility(View.GONE);
                }
                view.setTag(holder);
            }
            ((ViewGroup)view).setDescendantFocusability(
                    ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            // super.getView moves the cursor to the position and calls bindView with the prepared
            // view.
            return super.getView(position, view, parent);
        }

        /*
         * заполняет значениями поля из cur
         */
        @Override
        public void bindView(View view, Context context, Cursor cur) {
            // Runs once per adapter. indexesReady is never cleared, so the cached indexes and
            // display fields stay as they were on the first bind.
            if (!indexesReady && cur != null) {
                idIndex = cur.getColumnIndex("_id");
                nameIndex = cur.getColumnIndex("name");
                yearIndex = cur.getColumnIndex("year");
                sYearIndex = cur.getColumnIndex("s_year");
                charsIndex = cur.getColumnIndex("chars");
                countryNameIndex = cur.getColumnIndex(CountryTable.buildCountryKey(
                        "name"));
                countryDescIndex = cur.getColumnIndex(CountryTable.buildCountryKey(
                        "description"));
                attr1Field = coinSettings.findFieldByIndex(1);
                attr2Field = coinSettings.findFieldByIndex(2);
                attr3Field = coinSettings.findFieldByIndex(3);
                attr4Field = coinSettings.findFieldByIndex(4);
                attr5Field = coinSettings.findFieldByIndex(5);
                obverseIndex = cur.getColumnIndex("obverse");
                obverseLinkIndex = cur.getColumnIndex("obverse_is_link");
                reverseIndex = cur.getColumnIndex("reverse");
                reverseLinkIndex = cur.getColumnIndex("reverse_is_link");
                indexesReady = true;
            }
            CoinRowHolder holder = (CoinRowHolder)view.getTag();
            // Rows without a holder tag are left as they are.
            if (holder == null) return;
            long coinId = Database.getLongAt(cur, idIndex);
            // highlight the current coin, or the checked coins in action mode
            if (Preferences.largeScreen && settings.autoBackup) {
                // This branch runs only when largeScreen and autoBackup are both set, the same
                // condition under which a click loads the detail fragment in place. A themeMode of
                // 2 picks the dark drawables.
                int bg_light_selected = settings.themeMode == 2 ?
                        R.drawable.shadowed_box_dark_selected
                        :
                        R.drawable.shadowed_box_light_selected;
                int bg_light = settings.themeMode == 2 ?
                        R.drawable.list_selector_dark
                        :
                        R.drawable.list_selector_light;
                // Outside action mode only the row whose id equals currentId gets the selected
                // background. In action mode every checked id does. Example: with currentId 12 and
                // no action mode, row 12 is highlighted and every other row uses the list
                // selector.
                int bg_test_id = (actionMode == null) ?
                        currentId!=coinId?bg_light:bg_light_selected
                        :
                        !isIdChecked(coinId)?bg_light:bg_light_selected;
                view.setBackgroundResource(bg_test_id);
            }

            CharSequence attr1 = formatCellValue(cur, attr1Field);
            CharSequence attr2 = formatCellValue(cur, attr2Field);
            CharSequence attr3 = formatCellValue(cur, attr3Field);
            CharSequence attr4 = formatCellValue(cur, attr4Field);
            CharSequence attr5 = formatCellValue(cur, attr5Field);

            holder.idView.setText(String.valueOf(coinId));
            holder.field1.setText(attr1);
            holder.field2.setText(attr2);
            holder.field3.setText(attr3);
            holder.field4.setText(attr4);
            holder.field5.setText(attr5);

            // A non-String value is Spanned link text, so link handling is turned on for that
            // field to make the anchor clickable.
            if (!(attr1 instanceof String)) {
                holder.field1.setMovementMethod(LinkMovementMethod.getInstance());
            }
            if (!(attr2 instanceof String)) {
                holder.field2.setMovementMethod(LinkMovementMethod.getInstance());
            }
            if (!(attr3 instanceof String)) {
                holder.field3.setMovementMethod(LinkMovementMethod.getInstance());
            }
            if (!(attr4 instanceof String)) {
                holder.field4.setMovementMethod(LinkMovementMethod.getInstance());
            }
            if (!(attr5 instanceof String)) {
                holder.field5.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // подписи полей, если они там есть
            if (holder.attr1.getVisibility() == View.VISIBLE) {
                holder.attr1.setText(attr1Field != null ?
                        resources.getString(attr1Field.position==0 ?
                                attr1Field.length : attr1Field.position) : "");
                holder.attr2.setText(attr2Field != null ?
                        resources.getString(attr2Field.position==0 ?
                                attr2Field.length : attr2Field.position) : "");
                holder.attr3.setText(attr3Field != null ?
                        resources.getString(attr3Field.position==0 ?
                                attr3Field.length : attr3Field.position) : "");
                holder.attr4.setText(attr4Field != null ?
                        resources.getString(attr4Field.position==0 ?
                                attr4Field.length : attr4Field.position) : "");
                holder.attr5.setText(attr5Field != null ?
                        resources.getString(attr5Field.position==0 ?
                                attr5Field.length : attr5Field.position) : "");
            }
            String name = Database.getStringAt(cur, nameIndex);
            int year = Database.getIntAt(cur, yearIndex);
            String sYear = Database.getStringAt(cur, sYearIndex);
            String chars = Database.getStringAt(cur, charsIndex);
            CountryItem country = new CountryItem(0,
                    Database.getStringAt(cur, countryNameIndex),
                    Database.getStringAt(cur, countryDescIndex));

            String obversePath = Database.getStringAt(cur, obverseIndex);
            boolean obverseLink = Database.getIntAt(cur, obverseLinkIndex ) == 1;
            String reversePath = Database.getStringAt(cur, reverseIndex);
            boolean reverseLink = Database.getIntAt(cur, reverseLinkIndex ) == 1;

            // This Bundle is the tag on the image areas. The image click handlers and the row
            // click in onViewCreated read it, so its keys must match what PhotosActivity and
            // CoinDetailActivity expect.
            Bundle args = new Bundle();
            args.putString("obverse", obversePath);
            args.putBoolean("obverse_is_link", obverseLink);
            args.putString("reverse", reversePath);
            args.putBoolean("reverse_is_link", reverseLink);
            args.putLong("_id", coinId);

            String[] parts = Preferences.joinDescription(name, year, sYear, chars, country.toString());
            args.putString("title", parts[0]);
            args.putString("subtitle", parts[1]);

            // An empty path keeps height 0. Otherwise the display height comes from
            // getScaledRowHeight for that path.
            int coinImageHeight1 = 0;
            if (!TextUtils.isEmpty(obversePath)) {
                coinImageHeight1 = settings.getScaledRowHeight(obversePath);
            }
            int coinImageHeight2 = 0;
            if (!TextUtils.isEmpty(reversePath)) {
                coinImageHeight2 = settings.getScaledRowHeight(reversePath);
            }
            holder.obverseArea.setTag(args);

            if (holder.reverseImage != null) {
                // The holder drawable stands in while an image is missing or loading.
                ImageUtils.displayImage(getActivity(), false, obverseLink,
                        obversePath, R.drawable.holder, coinImageHeight1, holder.obverseImage,
                        settings.notifications);
                holder.reverseArea.setTag(args);
                ImageUtils.displayImage(getActivity(), false, reverseLink,
                        reversePath, R.drawable.holder, coinImageHeight2, holder.reverseImage,
                        settings.notifications);
            }
            else {
                // The single-image layout shows the obverse when mainSide is 1 and the reverse
                // otherwise. Either way it uses the obverse ImageView.
                if (settings.mainSide==1) {
                    ImageUtils.displayImage(getActivity(), false, obverseLink,
                            obversePath, R.drawable.holder, coinImageHeight1,
                            holder.obverseImage, settings.notifications);
                }
                else {
                    ImageUtils.displayImage(getActivity(), false, reverseLink,
                            reversePath, R.drawable.holder, coinImageHeight2,
                            holder.obverseImage, settings.notifications);
                }
            }
        }
    }

    /*
     * хранит данные о заполнении экрана
     */
    private static class CoinRowHolder {
        TextView idView;
        TextView attr1;
        TextView attr2;
        TextView attr3;
        TextView attr4;
        TextView attr5;
        TextView field1;
        TextView field2;
        TextView field3;
        TextView field4;
        TextView field5;
        ImageView obverseImage;
        ImageView reverseImage;
        View obverseArea;
        View reverseArea;
    }

    /**
     * Moves the image files of the given coins into a new directory and stores the new paths. A
     * horizontal progress dialog appears only when more than one coin is processed.
     */
    private static class ChangePathTask extends AsyncTask<Long, Integer, Void> {
        private WeakReference<CoinListFragment2> listRef;
        private ProgressDialog progressDialog;
        private String newDir;
        private boolean deleteOld;
        private Long[] coinIds;
        private int progressStep;

        ChangePathTask(CoinListFragment2 fragment, final Long[] ids, final String newDir, final boolean deleteOld) {
            this.listRef = new WeakReference<>(fragment);
            this.coinIds = ids;
            // The number of coins. Progress is shown as a percentage of it. Example: 3 of 4 done
            // gives 3 * 100 / 4 = 75.
            this.progressStep = ids.length;
            this.newDir = newDir;
            this.deleteOld = deleteOld;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (progressStep > 1) {
                int value = values[0] * 100 / progressStep;
                progressDialog.setProgress(value);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CoinListFragment2 fragment = getFragment();
            if (fragment == null) return;
            if (fragment.getActivity() == null) return;
            // Orientation is locked only when the dialog is shown. onPostExecute unlocks it under
            // the same test, so the lock and unlock stay paired.
            if (progressStep > 1) {
                AndroidUtils.setOrientationFromRotation(fragment.getActivity());
                progressDialog = new ProgressDialog(fragment.getActivity());
                String message = fragment.getResources().getString(R.string.load_data_message);
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Long... id) {
            CoinListFragment2 fragment = getFragment();
            if (fragment == null) return null;
            Locale lc = Locale.getDefault();
            // For each coin the stored row is loaded, every image that is not a link is moved, and
            // the row is updated with the new path and its upper-cased copy.
            for (Long coinId: id) {
                ContentValues values = new ContentValues();
                // load coin item
                Database catalogDb = Database.getInstance(fragment.getActivity());
                CoinItem coinItem = fragment.coinSettings.loadCoin(catalogDb,
                                coinId);
                // replace image obverse
                if (!coinItem.obverseIsLink) {
                    String newObversePath = fragment.moveImage(coinId, coinItem.obverse,
                            newDir, deleteOld);
                    if (!TextUtils.isEmpty(newObversePath)) {
                        values.put("obverse", newObversePath);
                        values.put("obverse_",
                                newObversePath.toUpperCase(lc));
                    }
                }
                // replace image reverse
                if (!coinItem.reverseIsLink) {
                    String newReversePath = fragment.moveImage(coinId, coinItem.reverse,
                            newDir, deleteOld);
                    if (!TextUtils.isEmpty(newReversePath)) {
                        values.put("reverse", newReversePath);
                        values.put("reverse_",
                                newReversePath.toUpperCase(lc));
                    }
                }
                // update coin item
                if (values.size() > 0) {
                    values.put("_id", coinId);
                    fragment.catalogDb.updateRow("coin", values);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CoinListFragment2 fragment = getFragment();
            if (fragment == null) return;
            if (fragment.getActivity() == null) return;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.hide();
                progressDialog.dismiss();
            }
            if (progressStep > 1)
                AndroidUtils.unlockOrientation(fragment.getActivity());
            // Reloads the list on the first id of the batch, which assumes at least one id was
            // passed.
            fragment.selectItemOnLoad(coinIds[0]);
        }

        private CoinListFragment2 getFragment(){
            return this.listRef.get();
        }
    }

    /**
     * Writes the same column values to every id in the batch on a background thread, then reloads
     * on the first id.
     */
    private static class UpdateGroupTask extends AsyncTask<Long, Void, Void> {
        private WeakReference<CoinListFragment2> listRef;
        private Long[] coinIds;
        private ContentValues values;

        UpdateGroupTask(CoinListFragment2 fragment, final ContentValues values, final Long[] ids) {
            this.listRef = new WeakReference<>(fragment);
            this.values = values;
            this.coinIds = ids;
        }

        @Override
        protected Void doInBackground(Long... rowId) {
            CoinListFragment fragment = getFragment();
            if (fragment == null) return null;
            for (Long id: rowId) {
                // The shared values object is reused and only _id changes. Example: ids 4 and 9
                // update row 4 and then row 9 with identical columns, and afterwards values still
                // holds _id 9.
                values.put("_id", id);
                fragment.catalogDb.updateRow("coin", values);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CoinListFragment fragment = getFragment();
            if (fragment == null) return;
            fragment.selectItemOnLoad(coinIds[0]);
        }

        private CoinListFragment2 getFragment() {
            return this.listRef.get();
        }
    }

    /**
     * Clears every saved filter off the main thread, then moves the spinner to the first entry and
     * refreshes it on the main thread.
     */
    private static class DeleteAllFiltersTask extends AsyncTask<Void, Void, Void> {
        WeakReference<CoinListFragment2> listRef;

        DeleteAllFiltersTask(CoinListFragment2 fragment) {
            this.listRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... aVoid) {
            CoinListFragment2 fragment = getFragment();
            if (fragment == null) return null;
            fragment.filterManager.reset();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CoinListFragment2 fragment = getFragment();
            if (fragment == null) return;
            fragment.filterSpinner.setSelection(0);
            fragment.filterAdapter.notifyDataSetChanged();
        }

        private CoinListFragment2 getFragment() {
            return this.listRef.get();
        }
    }

    private static class DeleteFilterTask extends AsyncTask<Integer, Void, Void> {
        WeakReference<CoinListFragment2> listRef;

        DeleteFilterTask(CoinListFragment2 fragment) {
            this.listRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Integer... ids) {
            CoinListFragment2 fragment = getFragment();
            if (fragment == null) return null;
            // Removes the filter at the position captured when the confirmation dialog opened.
            fragment.filterManager.removeAt(ids[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CoinListFragment2 fragment = getFragment();
            if (fragment == null) return;
            fragment.filterSpinner.setSelection(0);
            fragment.filterAdapter.notifyDataSetChanged();
        }

        private CoinListFragment2 getFragment() {
            return this.listRef.get();
        }
    }

    /**
     * Inserts or updates one coin row in the background. rowId starts at -1, becomes the coin's id
     * for an update, or the id insertRow returns for a new coin.
     */
    private static class CoinSaveTask extends AsyncTask<ContentValues, Void, Void> {
        private WeakReference<CoinListFragment2> listRef;
        private CoinItem coin;
        private long rowId = -1;

        CoinSaveTask(CoinListFragment2 fragment, CoinItem coin) {
            this.listRef = new WeakReference<>(fragment);
            this.coin = coin;
        }

        @Override
        protected Void doInBackground(ContentValues... contentValues) {
            CoinListFragment fragment = getFragment();
            if (fragment == null) return null;
            rowId = coin.id;
            if (rowId > 0) { // update
                fragment.catalogDb.updateRow("coin", contentValues[0]);
            }
            else {
                rowId = fragment.catalogDb.insertRow(
                        "coin", contentValues[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CoinListFragment2 fragment = getFragment();
            if (fragment == null) return;
            // The list reloads positioned on the saved row, and that row becomes currentId for the
            // highlight and the detail pane.
            fragment.selectItemOnLoad(rowId);
            fragment.currentId = rowId;
        }

        private CoinListFragment2 getFragment() {
            return listRef.get();
        }
    }

    /**
     * Stores the photo list returned by PhotosActivity. The entry at index 0 is written as the
     * coin's obverse, the entry at index 1 as its reverse, and every later entry becomes a row in
     * the photo table. The list must be present and hold at least two entries.
     */
    private static class PhotoSaveTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<CoinListFragment2> listRef;
        private PhotoList photoList;
        private long coinId;
        private Locale lc;

        PhotoSaveTask (CoinListFragment2 fragment, Bundle args) {
            this.listRef = new WeakReference<>(fragment);
            this.coinId = args.getLong("_id");
            this.photoList = args.getParcelable(
                        "pictures_paths");
            this.lc = Locale.getDefault();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            CoinListFragment fragment = getFragment();
            if (fragment == null) return null;
            ContentValues values = new ContentValues();
            values.put("_id", coinId);
            // save photo list
            // first item is always obverse
            PhotoItem photo1 = photoList.get(0);
            values.put("obverse", photo1.file);
            values.put("obverse_",
                    photo1.file != null ? photo1.file.toUpperCase(lc) : null);
            // The coin row stores the link flags as 1 or 0, while photo rows below receive the
            // boolean itself.
            values.put("obverse_is_link", photo1.isLink ? 1 : 0);
            // second item is always reverse
            PhotoItem photo2 = photoList.get(1);
            values.put("reverse", photo2.file);
            values.put("reverse_",
                    photo2.file != null ? photo2.file.toUpperCase(lc) : null);
            values.put("reverse_is_link", photo2.isLink ? 1 : 0);
            fragment.catalogDb.updateRow("coin", values);
            // other items: id 0 - new item, empty file - deleted item,
            // otherwise - updated item
            for (int i=2; i<photoList.size(); i++) {
                PhotoItem p = photoList.get(i);
                // id 0 is tested first, so a new entry is inserted even when its file is empty. An
                // existing entry with an empty file is deleted, and any other entry is updated.
                // Example: entries with ids 0 and 15, where 15 has no file, produce one insert and
                // one delete.
                if (p.id == 0L) {
                    // add new item
                    values.clear();
                    values.put("_coin_id", coinId);
                    values.put("_file", p.file);
                    values.put("_is_link", p.isLink);
                    values.put("_comment", p.comment);
                    fragment.catalogDb.insertRow("photo", values);
                }
                else if (TextUtils.isEmpty(p.file)) {
                    // delete item
                    fragment.catalogDb.deleteRow("photo", p.id);
                }
                else {
                    // update item
                    values.clear();
                    values.put("_coin_id", coinId);
                    values.put("_id", p.id);
                    values.put("_file", p.file);
                    values.put("_is_link", p.isLink);
                    values.put("_comment", p.comment);
                    fragment.catalogDb.updateRow("photo", values);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CoinListFragment fragment = getFragment();
            if (fragment != null) {
                fragment.selectItemOnLoad(coinId);
            }
        }

        private CoinListFragment2 getFragment() {
            return listRef.get();
        }
    }

    /**
     * Deletes each coin row together with its obverse and reverse image files, named from the id
     * through nameWithId with a .jpg extension in picturesDir. Image files stored at other paths
     * are not touched.
     */
    private static class DeleteCoinsTask extends AsyncTask<Long, Void, Void> {
        WeakReference<CoinListFragment2> listRef;

        DeleteCoinsTask(CoinListFragment2 fragment) {
            this.listRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Long... coinIds) {
            CoinListFragment2 fragment = getFragment();
            if (fragment == null) return null;
            for (Long id : coinIds) {
                fragment.catalogDb.deleteRow("coin", id);
                // delete old images
                String obverseFileName = FileUtils.nameWithId("o", id) + ".jpg";
                String reverseFileName = FileUtils.nameWithId("r", id) + ".jpg";
                FileUtils.deleteFile(new File(fragment.picturesDir, obverseFileName));
                FileUtils.deleteFile(new File(fragment.picturesDir, reverseFileName));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CoinListFragment2 fragment = getFragment();
            if (fragment == null) return;
            // currentId is cleared first, so the reload does not look for the deleted coin, and
            // syncDetailFragment then takes the first visible coin.
            fragment.currentId = 0;
            fragment.selectItemOnLoad(fragment.currentId);
        }

        private CoinListFragment2 getFragment() {
            return this.listRef.get();
        }
    }

    /**
     * Writes every coin of the current filter into a new workbook whose single sheet is named
     * after the filter. file is set in doInBackground and read in onPostExecute for the result
     * dialog.
     */
    private static class ExcelExportTask extends AsyncTask<String, Void, Void> {
        WeakReference<CoinListFragment2> listRef;
        private File file;

        ExcelExportTask(CoinListFragment2 fragment) {
            this.listRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(String... args) {
            CoinListFragment2 fragment = getFragment();
            if (fragment == null) return null;
            // создание и открытие файла Excel для записи
            file = FileUtils.createXlsFile(fragment.getActivity());
            WorkbookSettings wbSettings = new WorkbookSettings();
            wbSettings.setLocale(Locale.getDefault());

            try {
                jxl.write.WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
                // создание Excel листа для записи
                workbook.createSheet(args[0], 0);

                // получение ссылки на первый лист
                jxl.write.WritableSheet sheet = workbook.getSheet(0);

                // определение формата стилей и шрифтов
                jxl.format.Border fcr = jxl.format.Border.ALL;
                jxl.format.BorderLineStyle bcr = jxl.format.BorderLineStyle.THIN;
                jxl.write.WritableFont times12pt =
                        new jxl.write.WritableFont(jxl.write.WritableFont.TIMES, 12);

                // определение общего для всего стиля ячеек
                jxl.write.WritableCellFormat times12ptsm = new jxl.write.WritableCellFormat(times12pt);
                times12ptsm.setBorder(fcr, bcr);
                jxl.write.DateFormat cf = new jxl.write.DateFormat("dd/MM/yyyy");
                new jxl.write.WritableCellFormat(times12pt, cf).setBorder(fcr, bcr);
                jxl.write.WritableFont times12optscb = new jxl.write.WritableFont(
                        jxl.write.WritableFont.TIMES, 12, jxl.write.WritableFont.BOLD);
                jxl.write.WritableCellFormat times12optscbsm = new jxl.write.WritableCellFormat(
                        times12optscb);
                times12optscbsm.setBackground(jxl.format.Colour.GREY_25_PERCENT);
                times12optscbsm.setBorder(fcr, bcr);
                times12optscbsm.setWrap(true);
                // getSql on the coin table gives the query of the current filter, so the sheet
                // holds the same rows as the list.
                BaseTable coinSettings = fragment.catalogDb.findTable("coin");
                Resources r = fragment.getResources();
                // Row 0 is the header. col walks the header cells, and index walks the data cells
                // of each later row.
                int row = 0;
                int col = 0;

                int index = 0;

                // заголовок
                CriteriaHelper.addStringCriterion(
                        sheet, col, row, "", times12optscbsm);
                col++;

                CriteriaHelper.addStringCriterion(sheet, col, row,
                        r.getString(R.string.text_coin_name),
                        times12optscbsm);
                col++;

                // Each optional header is written only when its flag is set, and the data loop
                // checks the same flags in the same order. A new column must be added at the
                // matching place in both, or the values shift under the wrong headings.
                if (CoinFieldRegistry.munitShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_munit),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.charsShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_chars),
                            times12optscbsm);
                    col++;
                }

                CriteriaHelper.addStringCriterion(sheet, col, row,
                        r.getString(R.string.text_coin_year),
                        times12optscbsm);
                col++;

                CriteriaHelper.addStringCriterion(sheet, col, row,
                        r.getString(R.string.text_coin_country),
                        times12optscbsm);
                col++;

                CriteriaHelper.addStringCriterion(sheet, col, row,
                        r.getString(R.string.text_coin_safety),
                        times12optscbsm);
                col++;

                CriteriaHelper.addStringCriterion(sheet, col, row,
                        r.getString(R.string.text_coin_album),
                        times12optscbsm);
                col++;

                if (CoinFieldRegistry.rarityShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_rarity),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.statusShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_status),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.categoryShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_category),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.placeShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_place),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.descriptionShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_description),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.duplicatesShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_duplicates),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.massShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_mass),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.diameterShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_diameter),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.widthShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_width),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.heightShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_height),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.thicknessShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_thickness),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.formShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_form),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.obvToRevShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_obv_to_rev),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.edgeShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_edge),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.edgeInscriptionShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_edge_inscription),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.fromYearShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_from_year),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.toYearShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_to_year),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.circulationShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_circulation),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.regionShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_region),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.mintShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_mint),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.seriesShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_series),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.rulerShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_ruler),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.metalShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_metal),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.metalProbeShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_metal_probe),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.catalogShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_catalog),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.catalogNumShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_catalog_num),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.buyPriceShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_buy_price),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.buyDateShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_buy_date),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.addDateShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_add_date),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.salePriceShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_sale_price),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.saleDateShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_sale_date),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.priceShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_price),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.linkShown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_link),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.virtual4Shown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_obverse),
                            times12optscbsm);
                    col++;
                }

                if (CoinFieldRegistry.virtual5Shown) {
                    CriteriaHelper.addStringCriterion(sheet, col, row,
                            r.getString(R.string.text_coin_reverse),
                            times12optscbsm);
                    col++;
                }

                /*
                 * заполнение таблицы данными о коллекционных монетах
                 */
                String qry = coinSettings.getSql();
                Cursor cur = fragment.catalogDb.rawQuery(qry);
                // Nothing but the header is written when the query returns no coins.
                if (cur.moveToFirst()) {
                    do {
                        // обнуление индекса колонок
                        index = 0;
                        // заполнение номера ряда
                        row = row + 1;
                        // index restarts at 0 and row grows by one for each coin, so the first
                        // coin lands in row 1 with 1 in its number cell.
                        CriteriaHelper.addIntCriterion(
                                sheet, index++, row, row,
                                times12optscbsm);

                        // наименование
                        CriteriaHelper.addStringCriterion(sheet, index++, row,
                                Database.getStringColumn(cur, "name"),
                                times12ptsm);

                        // munit
                        if (CoinFieldRegistry.munitShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    Database.getStringColumn(cur, MunitTable.munitColumn("name")),
                                    times12ptsm);
                        }

                        // надписи
                        if (CoinFieldRegistry.charsShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    Database.getStringColumn(cur, "chars"),
                                    times12ptsm);
                        }

                        // год
                        CriteriaHelper.addIntCriterion(
                                sheet, index++, row,
                                Database.getIntColumn(cur, "year"),
                                times12ptsm);

                        // страна
                        CountryItem country = new CountryItem(0,
                                Database.getStringColumn(cur, CountryTable.buildCountryKey("name")),
                                Database.getStringColumn(cur, CountryTable.buildCountryKey("description")));
                        CriteriaHelper.addStringCriterion(sheet, index++, row,
                                country.toString(),
                                times12ptsm);

                        // safety
                        SafetyItem safety = new SafetyItem(0,
                                Database.getStringColumn(cur, SafetyTable.safetyKey("name")),
                                Database.getStringColumn(cur, SafetyTable.safetyKey("name_long")));
                        CriteriaHelper.addStringCriterion(sheet, index++, row,
                                safety.toString(),
                                times12ptsm);

                        AlbumItem album = new AlbumItem(0,
                                Database.getStringColumn(cur, AlbumTable.toAlbumKey("name")),
                                Database.getStringColumn(cur, AlbumTable.toAlbumKey("img")));
                        CriteriaHelper.addStringCriterion(sheet, index++, row,
                                album.toString(),
                                times12ptsm);

                        if (CoinFieldRegistry.rarityShown) {
                            long rarityId = Database.getLongColumn(cur, "rarity");
                            RarityItem rarity = fragment.rarityAdapter.findById(rarityId);
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    rarity.toString(),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.statusShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    Database.getStringColumn(cur, StatusTable.toStatusKey("name")),
                                    times12ptsm);
                        }

                        // категория
                        if (CoinFieldRegistry.categoryShown) 
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    Database.getStringColumn(cur, CategoryTable.categoryKey("name")),
                                    times12ptsm);

                        if (CoinFieldRegistry.placeShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    Database.getStringColumn(cur, PlaceTable.placeKey("name")),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.descriptionShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    Database.getStringColumn(cur, "description"),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.duplicatesShown) {
                            CriteriaHelper.addIntCriterion(
                                    sheet, index++, row,
                                    Database.getIntColumn(cur, "duplicates"),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.massShown) {
                            // Sizes and prices are written as text from getFormattedDouble with 0
                            // as its last argument, not as numeric cells.
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    Database.getFormattedDouble(cur, "mass", 0),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.diameterShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    Database.getFormattedDouble(cur, "diameter", 0),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.widthShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    Database.getFormattedDouble(cur, "width", 0),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.heightShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    Database.getFormattedDouble(cur, "height", 0),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.thicknessShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    Database.getFormattedDouble(cur, "thickness", 0),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.formShown) {
                            long formId = Database.getLongColumn(cur, "form");
                            FormItem form = fragment.formAdapter.findById(formId);
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    form.toString(),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.obvToRevShown) {
                            long angleId = Database.getLongColumn(cur, "obv_to_rev");
                            ObvToRevItem angle = fragment.obvToRevAdapter.findById(angleId);
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    angle.toString(),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.edgeShown) {
                            long edgeId = Database.getLongColumn(cur, "edge");
                            EdgeItem edge = fragment.edgeAdapter.findEdgeOrNew(edgeId);
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    edge.toString(),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.edgeInscriptionShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    Database.getStringColumn(cur, "edge_inscription"),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.fromYearShown) {
                            CriteriaHelper.addIntCriterion(
                                    sheet, index++, row,
                                    Database.getIntColumn(cur, "from_year"),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.toYearShown) {
                            CriteriaHelper.addIntCriterion(
                                    sheet, index++, row,
                                    Database.getIntColumn(cur, "to_year"),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.circulationShown) {
                            CriteriaHelper.addIntCriterion(
                                    sheet, index++, row,
                                    Database.getIntColumn(cur, "circulation"),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.regionShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    Database.getStringColumn(cur, RegionTable.regionKey("name")),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.mintShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    Database.getStringColumn(cur, MintList.mintKey("name")),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.seriesShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    Database.getStringColumn(cur, SeriesTable.withSeriesPrefix("name")),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.rulerShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    Database.getStringColumn(cur, RulerTable.prefixedName("name")),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.metalShown) {
                            MetalItem metal = new MetalItem(0,
                                Database.getStringColumn(cur, MetalTable.prefixKey("name")),
                                Database.getStringColumn(cur, MetalTable.prefixKey("short_name")));
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                metal.toString(),
                                times12ptsm);
                        }

                        if (CoinFieldRegistry.metalProbeShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    Database.getStringColumn(cur, "metal_probe"),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.catalogShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    Database.getStringColumn(cur, CatalogTable.tableNameFor("name")),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.catalogNumShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    Database.getStringColumn(cur, "catalog_num"),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.buyPriceShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    Database.getFormattedDouble(cur, "buy_price", 0),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.buyDateShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    DateUtils.formatDate(
                                            Database.getDateColumn(cur, "buy_date")),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.addDateShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    DateUtils.formatDate(
                                            Database.getDateColumn(cur, "add_date")),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.salePriceShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    Database.getFormattedDouble(cur, "sale_price", 0),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.saleDateShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    DateUtils.formatDate(
                                            Database.getDateColumn(cur, "sale_date")),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.priceShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    Database.getFormattedDouble(cur, "price", 0),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.linkShown) {
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    Database.getStringColumn(cur, "link"),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.virtual4Shown) {
                            // Image columns are exported as file paths resolved through
                            // getPathFromUri rather than as the stored value.
                            String imageUri = Database.getStringColumn(cur, "obverse");
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    FileUtils.getPathFromUri(fragment.getActivity(), imageUri),
                                    times12ptsm);
                        }

                        if (CoinFieldRegistry.virtual5Shown) {
                            String imageUri = Database.getStringColumn(cur, "reverse");
                            CriteriaHelper.addStringCriterion(sheet, index++, row,
                                    FileUtils.getPathFromUri(fragment.getActivity(), imageUri),
                                    times12ptsm);
                        }
                    } while (cur.moveToNext());
                }
                cur.close();
                // Nothing reaches the file until write is called, and close releases it. Any
                // exception in the export is logged, and the dialog still shows the path
                // afterwards.
                workbook.write();
                workbook.close();
            }
            catch (Exception e) {e.printStackTrace();}
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CoinListFragment2 fragment = getFragment();
            // Shows the saved path with an open button once the fragment is still reachable.
            if (fragment != null)
                fragment.showExportDialog(file.getAbsolutePath());
        }

        private CoinListFragment2 getFragment(){
            return this.listRef.get();
        }
    }

}
