/*
 * Edits one coin record in a form and returns the edited coin to the caller as an activity result.
 * onCreate gets the coin from saved state, from a database row named by the launching intent
 * (optionally as a copy with id 0), or as a new item seeded from preferences. It then builds
 * DialogFields for the columns the registry flags as shown and binds them to the layout. Typed
 * fields are copied back into the coin only on save or when state is saved, while picker buttons
 * write straight into the coin's nested items as soon as their dialogs report a choice. Choosing a
 * country, or a unit, mint, region, series or ruler from another country, realigns the other
 * country-bound picks and narrows the shared lookup-table filters through updateFilters, which
 * finish resets to the preferred country.
 */
package com.lormetix.coincollectionmanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lormetix.common.AdConfig;
import com.lormetix.common.AndroidUtils;
import com.lormetix.common.CheckedItemRegistry;
import com.lormetix.common.DateUtils;
import com.lormetix.common.FileUtils;
import com.lormetix.common.NetworkUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Holds the coin being edited, the field list built from it and the picker listeners that mutate
 * it; every exit path runs through finish, which restores the lookup filters and attaches the coin
 * only after a validated save.
 */
public class CoinEditFormActivity extends AppCompatActivity {

    /**
     * Shared checked-state registry; updateFilters sets flags in it for the dependent lookup
     * tables each time it changes their filters.
     */
    protected CheckedItemRegistry appState;
    /**
     * Singleton database, used to find tables by name, load an existing coin and look up table
     * positions for the registry flags.
     */
    private Database database;
    /**
     * The coin table, looked up by name in onCreate; it loads an existing coin and answers
     * isFieldShown, which decides whether each DialogField is enabled.
     */
    private CoinFieldRegistry coinTable;
    /**
     * Fields in the order buildFormFields adds them; that order decides which invalid field
     * validateForm reports first, and getFieldValue and setFieldValue search it linearly by name.
     */
    private List<DialogField> fields = new ArrayList<>();
    /**
     * The coin being edited. Picker dialogs write into its nested items at once; typed values
     * reach it only through collectFormValues. finish returns this object when a save was
     * requested.
     */
    private CoinItem coin;

    /**
     * Set only after validation passes in the save action; finish attaches the coin as a result
     * only when it is true, so every other exit leaves the caller's default result.
     */
    private boolean saveRequested = false;

    /**
     * Preference singleton, read for locale, theme, orientation, hints, default album, preferred
     * country and the theme mode that picks the dark date dialog.
     */
    private Preferences prefs;

    private AdConfig adConfig;
    /**
     * Null until updateAd first runs with hints on and a network available; onPause, onResume and
     * onDestroy all check for null before touching it.
     */
    private PublisherAdView adView;

    /**
     * Both are created only when hints are shown; onResume and onPause register and unregister the
     * receiver only when it is non-null, so the calls stay paired.
     */
    private IntentFilter connectivityFilter;
    private BroadcastReceiver connectivityReceiver;

    /**
     * Shared by the date picker callbacks; it holds the date being chosen for whichever date
     * button was clicked, since only one date dialog is open at a time.
     */
    final Calendar calendar = Calendar.getInstance();
    /**
     * Year, zero-based month as in Calendar.MONTH, and day last read from or written to a date
     * button; they seed the dialogs' starting date.
     */
    private int pickerYear;
    private int pickerMonth;
    private int pickerDay;

    /**
     * Suggestion sources for the name, chars and catalog number fields; created in initValidators,
     * attached in buildFormFields, and their values fill the drop-down adapters in onCreate.
     */
    private DistinctValues nameWatcher;
    private DistinctValues charsWatcher;
    private DistinctValues catalogWatcher;

    /**
     * Lookup sources used by refreshReferences to replace the coin's form, rarity,
     * obverse-to-reverse and edge items with the entries stored under the same ids.
     */
    private RarityStore rarityRepo;
    private FormList formRepo;
    private ObvToRevTable obvToRevRepo;
    private CoinEdgeList edgeRepo;

    /**
     * Shared by the buy, add and sale date buttons; assigned in initDatePicker only when at least
     * one of those dates is shown, otherwise it stays null.
     */
    private View.OnClickListener dateClick = null;
    /**
     * Country button handler, created with the activity so it is never null. It opens a
     * non-cancelable country dialog whose callbacks write into coin.country and narrow the
     * dependent lookup filters.
     */
    private View.OnClickListener countryClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            CountryDialog pickDialog = new CountryDialog();
            pickDialog.setCancelable(false);
            // On a pick, the country is copied into the coin's own country object and every
            // country-bound pick from another country is cleared. Example: coin country 3 with a
            // unit of country 3; picking country 5 sets the unit's id to 0, its name to empty and
            // its countryId to 5, then refreshes the unit button through setFieldValue. A pick
            // already belonging to country 5 is left as it is.
            pickDialog.primaryListener = (dialog, bundle) -> {
                CountryItem item = bundle.getParcelable("country");
                if (item != null) {
                    coin.country.copyFrom(item);

                    // Unit, mint, region, series and ruler are each compared on their own
                    // countryId, so any mix of them may be reset by one pick.
                    if (coin.munit.countryId != coin.country.id) {
                        coin.munit.id = 0;
                        coin.munit.name = "";
                        coin.munit.countryId = coin.country.id;
                        setFieldValue("munit", coin.munit.toString());
                    }

                    if (coin.mint.countryId != coin.country.id) {
                        coin.mint.id = 0;
                        coin.mint.name = "";
                        coin.mint.countryId = coin.country.id;
                        setFieldValue("mint", coin.mint.toString());
                    }

                    if (coin.region.countryId != coin.country.id) {
                        coin.region.id = 0;
                        coin.region.name = "";
                        coin.region.countryId = coin.country.id;
                        setFieldValue("region", coin.region.toString());
                    }

                    // Series and ruler identify their row through rowId rather than id, so rowId
                    // is the value zeroed here.
                    if (coin.series.countryId != coin.country.id) {
                        coin.series.rowId = 0;
                        coin.series.name = "";
                        coin.series.countryId = coin.country.id;
                        setFieldValue("series", coin.series.toString());
                    }

                    if (coin.ruler.countryId != coin.country.id) {
                        coin.ruler.rowId = 0;
                        coin.ruler.name = "";
                        coin.ruler.countryId = coin.country.id;
                        setFieldValue("ruler", coin.ruler.toString());
                    }

                    ((Button) v).setText(coin.country.toString());

                    // Re-filters the unit, mint, region, series and ruler tables to the new
                    // country, so the next dependent picker lists only matching rows.
                    updateFilters(coin.country.id);
                }
            };
            // Clearing resets the country to a fresh CountryItem and passes that item's id to
            // updateFilters, which drops the country clauses when the id is not positive. The
            // dependent picks are not touched on this path.
            pickDialog.clearFilterListener = () -> {
                coin.country.copyFrom(new CountryItem());
                ((Button) v).setText(coin.country.toString());

                updateFilters(coin.country.id);
            };
            // Being non-cancelable, the dialog closes only through its own controls, which fire
            // the callbacks set above.
            pickDialog.show(getSupportFragmentManager(), "get_country_view");
        }
    };
    /**
     * Album handler, always non-null. A pick copies the parceled album into the coin's album and
     * relabels the button with its toString; the dialogRef callback resets it to a fresh
     * AlbumItem.
     */
    View.OnClickListener albumClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            AlbumPickerDialog pickDialog = new AlbumPickerDialog();
            pickDialog.setCancelable(false);
            pickDialog.primaryListener = (dialog, bundle) -> {
                // A missing parcel leaves both the coin and the button unchanged.
                AlbumItem item = bundle.getParcelable("album");
                if (item != null) {
                    coin.album.copyFrom(item);
                    ((Button) v).setText(coin.album.toString());
                }
            };
            pickDialog.dialogRef = () -> {
                coin.album.copyFrom(new AlbumItem());
                ((Button) v).setText(coin.album.toString());
            };
            pickDialog.show(getSupportFragmentManager(), "get_album_view");
        }
    };
    /**
     * Safety handler, always non-null; it follows the same pick-or-reset pattern as the album
     * handler, on coin.safety.
     */
    View.OnClickListener safetyClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            SafetyPicker pickDialog = new SafetyPicker();
            pickDialog.setCancelable(false);
            pickDialog.primaryListener = (dialog, bundle) -> {
                SafetyItem item = bundle.getParcelable("safety");
                if (item != null) {
                    coin.safety.copyFrom(item);
                    ((Button) v).setText(coin.safety.toString());
                }
            };
            pickDialog.dialogRef = () -> {
                coin.safety.copyFrom(new SafetyItem());
                ((Button) v).setText(coin.safety.toString());
            };
            pickDialog.show(getSupportFragmentManager(), "get_safety_view");
        }
    };
    /**
     * Picker listeners stay null unless their init method runs with the column shown.
     * buildFormFields hands whatever value each holds at that moment to its DialogField, so every
     * init method must run before it.
     */
    private View.OnClickListener metalClick = null;
    private View.OnClickListener placeClick = null;
    private View.OnClickListener catalogClick = null;
    private View.OnClickListener statusClick = null;
    private View.OnClickListener categoryClick = null;
    private View.OnClickListener munitClick = null;
    private View.OnClickListener mintClick = null;
    private View.OnClickListener regionClick = null;
    private View.OnClickListener seriesClick = null;
    private View.OnClickListener rulerClick = null;
    private View.OnClickListener formClick = null;
    private View.OnClickListener edgeClick = null;
    private View.OnClickListener rarityClick = null;
    private View.OnClickListener obvToRevClick = null;

    /**
     * Every exit, saved or not, comes through here. The shared lookup filters are first reset to
     * the preferred country, undoing narrowing done while editing. Then, only after a validated
     * save, the coin is parceled under "coin" with RESULT_OK; otherwise no result is set and the
     * caller sees the platform default, RESULT_CANCELED.
     */
    @Override
    public void finish() {
        updateFilters(prefs.getCountry().id);
        if (saveRequested) {
            Intent result = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable("coin", coin);
            result.putExtras(bundle);
            setResult(Activity.RESULT_OK, result);
        }
        super.finish();
    }

    /**
     * Back goes through finish so the filter reset runs; saveRequested is still false here, so
     * typed edits are dropped, though picker choices have already changed the coin object.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Order matters here. The coin must exist before setupToolbar, refreshReferences and
     * buildFormFields read it; the validators and every click listener must exist before
     * buildFormFields captures them; and the fields must be built before they are bound to the
     * inflated view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Locale, theme and orientation preferences are applied before super.onCreate and
        // setContentView, so whatever they set is already in effect when the layout is inflated.
        prefs = Preferences.getInstance();
        prefs.refreshLocale(this);
        prefs.applyTheme(this);

        appState = CheckedItemRegistry.getInstance();
        adConfig = AdConfig.getInstance();

        database = Database.getInstance(this);

        // The receiver exists only when hints are enabled. Its only job is to call updateAd on
        // each connectivity broadcast, which is also the path that first creates the ad view.
        if (prefs.showHints) {
            connectivityFilter = new IntentFilter();
            connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // getAction may return null, so the action is null-checked before it is
                    // compared.
                    if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        updateAd();
                    }
                }
            };
        }

        AndroidUtils.setOrientationMode(this, prefs.orientationMode);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_coin_activity);

        // The cast relies on findTable returning the coin table's own type for the name "coin".
        coinTable = (CoinFieldRegistry) database.findTable("coin");

        initValidators();

        // A recreated activity restores the coin it parceled in onSaveInstanceState, including
        // typed values collected at that point, instead of reloading the row.
        if (savedInstanceState != null) {
            coin = savedInstanceState.getParcelable("coin");
        } else {
            Bundle data = getIntent().getExtras();
            if (data != null) {
                long id = data.getLong("_id");
                // A positive _id loads that row; with isCopy the id is set to 0, so the returned
                // coin carries id 0 like a new one and the toolbar shows the new-item title. Any
                // other id gives a blank coin with the default album and the preferred country.
                if (id > 0) {
                    coin = coinTable.loadCoin(database, id);
                    if (data.getBoolean("isCopy"))
                        coin.id = 0;
                } else {
                    coin = new CoinItem();
                    coin.album.copyFrom(prefs.getAlbumDefault());
                    coin.country.copyFrom(prefs.getCountry());
                }
            }
        }

        // The toolbar reads coin.id, so it is set up only after the coin is chosen.
        setupToolbar();

        // The repositories are built after the coin exists, because refreshReferences uses them
        // straight away.
        rarityRepo = new RarityStore(this);
        formRepo = new FormList(this);
        obvToRevRepo = new ObvToRevTable(this);
        edgeRepo = new CoinEdgeList(this);

        initDatePicker();
        initMetalPicker();
        initPlacePicker();
        initRarityPicker();
        initStatusPicker();
        initCategoryPicker();
        initMunitPicker();
        initMintPicker();
        initRegionPicker();
        initSeriesPicker();
        initRulerPicker();
        initCatalogPicker();
        initFormPicker();
        initEdgePicker();
        initObvToRevPicker();

        // refreshReferences runs before buildFormFields because the form, rarity,
        // obverse-to-reverse and edge buttons take their first label from those items' toString.
        refreshReferences();
        buildFormFields();

        // Root view from which each field finds its own edit and label views.
        View v = findViewById(R.id.edit_coin_view);

        for (DialogField field : fields) {
            field.bindView(v);
            // Only enabled fields with a validator get suggestions: name always, and chars and
            // catalog number when shown. The view is cast to AutoCompleteTextView, so those
            // fields' layout views must be of that type; the adapter lists the validator's values
            // in a one-line drop-down.
            if (field.isEnabled() && field.getValidator() != null) {
                AutoCompleteTextView atv = (AutoCompleteTextView) field.getView();
                atv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, field.getValidator().getValues()));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the edit menu, which supplies the save action handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Releases the ad view, if one was ever created, before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home leaves without saving, exactly like back.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // Save validates first. On failure validateForm has already shown a message and focused
        // the field, and the activity stays open. On success the typed values go into the coin
        // before the flag is set, because finish parcels the coin as it then stands.
        if (id == R.id.action_save) {
            if (validateForm()) {
                collectFormValues();
                saveRequested = true;

                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The receiver is unregistered on every pause, matching the register done on every resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adView != null)
            adView.pause();

        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    public void onResume() {
        // Registering for the connectivity action, a sticky broadcast, normally delivers the
        // current state right away, so updateAd tends to run on each resume.
        super.onResume();
        if (connectivityReceiver != null) {
            registerReceiver(connectivityReceiver, connectivityFilter);
        }

        if (adView != null)
            adView.resume();
    }

    /**
     * Typed values are copied into the coin before it is parceled, so the recreated activity
     * builds its fields from them again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        collectFormValues();

        outState.putParcelable("coin", coin);
        super.onSaveInstanceState(outState);
    }

    /**
     * Fields keep insertion order. A second field with the same name is stored, but the name
     * lookups below only ever reach the first.
     */
    public void addField(DialogField field) {
        fields.add(field);
    }

    /**
     * Returns the value of the first field with this name, or an empty string when none was added
     * under it, for example because its column is hidden.
     */
    public String getFieldValue(String fieldName) {
        for (DialogField field : fields) {
            if (field.getName().equals(fieldName)) {
                return field.getValue();
            }
        }

        return "";
    }

    /**
     * Updates the first field with this name and stops. With no such field, for example a hidden
     * column, the call does nothing; pickers rely on this to relabel other buttons safely.
     */
    public void setFieldValue(String fieldName, String valueStr) {
        for (DialogField field : fields) {
            if (field.getName().equals(fieldName)) {
                field.setValue(valueStr);
                return;
            }
        }
    }

    /**
     * Looks up the ad view and shows it only when hints are on, a network is available and ads are
     * enabled in the shared config.
     */
    private void initAdView() {
        adView = findViewById(R.id.adView);

        boolean adMob = NetworkUtils.isNetworkAvailable(this);

        adView.setVisibility((prefs.showHints && adMob && adConfig.adMobEnabled) ? View.VISIBLE : View.GONE);

        // The listener hides the view after a failed load; after a successful load it shows the
        // view again only if hints and ads are still enabled.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                adView.setVisibility(View.GONE);
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLoaded() {
                if (prefs.showHints && adConfig.adMobEnabled) {
                    adView.setVisibility(View.VISIBLE);
                }
                super.onAdLoaded();
            }
        });
    }

    /**
     * Three suggestion sources keyed by column name; they must exist before buildFormFields
     * attaches them to fields.
     */
    private void initValidators() {
        nameWatcher = new DistinctValues(this, "name");
        charsWatcher = new DistinctValues(this, "chars");
        catalogWatcher = new DistinctValues(this, "catalog_num");
    }

    /**
     * A positive coin id gives the edit title, zero or less the new-item title. The action bar's
     * own title is cleared and the text goes into the toolbar's title view, with the subtitle view
     * hidden; all of this is skipped when no action bar is returned.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        String title;
        if (coin.id > 0)
            title = getResources().getString(R.string.menu_edit);
        else
            title = getResources().getString(R.string.menu_new);

        if (ab != null) {
            ab.setHomeAsUpIndicator(R.drawable.coin_logo_64_mono);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle((CharSequence) null);

            TextView titleView = toolbar.findViewById(R.id.title);
            TextView subTitleView = toolbar.findViewById(R.id.subtitle);

            subTitleView.setVisibility(View.GONE);
            titleView.setText(title);
        }
    }

    /**
     * Catalog handler, assigned only when the catalog column is shown; otherwise it stays null and
     * no catalog field is built. A pick copies into coin.catalog, the dialogRef callback resets it
     * to a fresh item, and both relabel the button.
     */
    private void initCatalogPicker() {
        if (CoinFieldRegistry.catalogShown) {
            catalogClick = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    CatalogPickerDialog pickDialog = new CatalogPickerDialog();
                    pickDialog.setCancelable(false);
                    pickDialog.primaryListener = (dialog, bundle) -> {
                        CatalogItem item = bundle.getParcelable("catalog");
                        if (item != null) {
                            coin.catalog.copyFrom(item);
                            ((Button) v).setText(coin.catalog.toString());
                        }
                    };
                    pickDialog.dialogRef = () -> {
                        coin.catalog.copyFrom(new CatalogItem());
                        ((Button) v).setText(coin.catalog.toString());
                    };
                    pickDialog.show(getSupportFragmentManager(), "get_catalog_view");
                }
            };
        }
    }

    /**
     * Place handler, assigned only when the place column is shown; same pick-or-reset pattern on
     * coin.place.
     */
    private void initPlacePicker() {
        if (CoinFieldRegistry.placeShown) {
            placeClick = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    PlaceSelectDialog pickDialog = new PlaceSelectDialog();
                    pickDialog.setCancelable(false);
                    pickDialog.primaryListener = (dialog, bundle) -> {
                        PlaceItem item = bundle.getParcelable("place");
                        if (item != null) {
                            coin.place.copyFrom(item);
                            ((Button) v).setText(coin.place.toString());
                        }
                    };
                    pickDialog.dialogRef = () -> {
                        coin.place.copyFrom(new PlaceItem());
                        ((Button) v).setText(coin.place.toString());
                    };
                    pickDialog.show(getSupportFragmentManager(), "get_place_view");
                }
            };
        }
    }

    /**
     * Rarity handler, assigned only when shown; a pick replaces the rarity copied in by
     * refreshReferences.
     */
    private void initRarityPicker() {
        if (CoinFieldRegistry.rarityShown) {
            rarityClick = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    RarityPickerDialog pickDialog = new RarityPickerDialog();
                    pickDialog.setCancelable(false);
                    pickDialog.primaryListener = (dialog, bundle) -> {
                        RarityItem item = bundle.getParcelable("rarity");
                        if (item != null) {
                            coin.rarity.copyFrom(item);
                            ((Button) v).setText(coin.rarity.toString());
                        }
                    };
                    pickDialog.dialogRef = () -> {
                        coin.rarity.copyFrom(new RarityItem());
                        ((Button) v).setText(coin.rarity.toString());
                    };
                    pickDialog.show(getSupportFragmentManager(), "get_rarity_view");
                }
            };
        }
    }

    /**
     * Form handler, assigned only when shown; same pick-or-reset pattern on coin.form.
     */
    private void initFormPicker() {
        if (CoinFieldRegistry.formShown) {
            formClick = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    FormPickerDialog pickDialog = new FormPickerDialog();
                    pickDialog.setCancelable(false);
                    pickDialog.primaryListener = (dialog, bundle) -> {
                        FormItem item = bundle.getParcelable("form");
                        if (item != null) {
                            coin.form.copyFrom(item);
                            ((Button) v).setText(coin.form.toString());
                        }
                    };
                    pickDialog.dialogRef = () -> {
                        coin.form.copyFrom(new FormItem());
                        ((Button) v).setText(coin.form.toString());
                    };
                    pickDialog.show(getSupportFragmentManager(), "get_form_view");
                }
            };
        }
    }

    /**
     * Edge handler, assigned only when shown; same pick-or-reset pattern on coin.edge.
     */
    private void initEdgePicker() {
        if (CoinFieldRegistry.edgeShown) {
            edgeClick = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    EdgeListDialog pickDialog = new EdgeListDialog();
                    pickDialog.setCancelable(false);
                    pickDialog.primaryListener = (dialog, bundle) -> {
                        EdgeItem item = bundle.getParcelable("edge");
                        if (item != null) {
                            coin.edge.copyFrom(item);
                            ((Button) v).setText(coin.edge.toString());
                        }
                    };
                    pickDialog.dialogRef = () -> {
                        coin.edge.copyFrom(new EdgeItem());
                        ((Button) v).setText(coin.edge.toString());
                    };
                    pickDialog.show(getSupportFragmentManager(), "get_edge_view");
                }
            };
        }
    }

    /**
     * Obverse-to-reverse handler, assigned only when shown; the parcel key is "obv_to_rev".
     */
    private void initObvToRevPicker() {
        if (CoinFieldRegistry.obvToRevShown) {
            obvToRevClick = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    ObvToRevPickerDialog pickDialog = new ObvToRevPickerDialog();
                    pickDialog.setCancelable(false);
                    pickDialog.primaryListener = (dialog, bundle) -> {
                        ObvToRevItem item = bundle.getParcelable("obv_to_rev");
                        if (item != null) {
                            coin.obvToRev.copyFrom(item);
                            ((Button) v).setText(coin.obvToRev.toString());
                        }
                    };
                    pickDialog.dialogRef = () -> {
                        coin.obvToRev.copyFrom(new ObvToRevItem());
                        ((Button) v).setText(coin.obvToRev.toString());
                    };
                    pickDialog.show(getSupportFragmentManager(), "get_obv_to_rev_view");
                }
            };
        }
    }

    /**
     * Replaces form, rarity, obverse-to-reverse and edge on the coin with what each repository
     * returns for the current ids, so the button labels reflect stored data. Edge goes through
     * findEdgeOrNew, the other three through findById.
     */
    private void refreshReferences() {
        coin.form = formRepo.findById(coin.form.id);
        coin.rarity = rarityRepo.findById(coin.rarity.id);
        coin.obvToRev = obvToRevRepo.findById(coin.obvToRev.id);
        coin.edge = edgeRepo.findEdgeOrNew(coin.edge.id);
    }

    /**
     * Copies typed field text back into the coin, reading only fields that buildFormFields adds
     * under the same flags; name and year are always read. Picker-backed values such as country or
     * metal are not read here, because their dialogs already wrote them into the coin. Example: a
     * mass field holding "12.5" sets coin.mass to 12.5 through Double.parseDouble.
     */
    private void collectFormValues() {
        coin.name = getFieldValue("name");

        if (CoinFieldRegistry.descriptionShown)
            coin.description = getFieldValue("description");

        if (CoinFieldRegistry.catalogNumShown)
            coin.catalogNum = getFieldValue("catalog_num");

        if (CoinFieldRegistry.linkShown)
            coin.link = getFieldValue("link");

        // Year is always read and parsed as an int, so "1921" becomes 1921.
        coin.year = Integer.parseInt(getFieldValue("year"));

        if (CoinFieldRegistry.sYearShown)
            coin.sYear = getFieldValue("s_year");

        if (CoinFieldRegistry.charsShown)
            coin.chars = getFieldValue("chars");

        if (CoinFieldRegistry.massShown)
            coin.mass = Double.parseDouble(getFieldValue("mass"));

        if (CoinFieldRegistry.diameterShown)
            coin.diameter = Double.parseDouble(getFieldValue("diameter"));

        if (CoinFieldRegistry.duplicatesShown)
            coin.duplicates = getFieldValue("duplicates");

        // The nominal is read from the field named "nominali", the name buildFormFields registers;
        // that field is always added, but its value is copied only when nominalShown is set.
        if (CoinFieldRegistry.nominalShown)
            coin.nominal = Double.parseDouble(getFieldValue("nominali"));

        if (CoinFieldRegistry.widthShown)
            coin.width = Double.parseDouble(getFieldValue("width"));

        if (CoinFieldRegistry.heightShown)
            coin.height = Double.parseDouble(getFieldValue("height"));

        if (CoinFieldRegistry.thicknessShown)
            coin.thickness = Double.parseDouble(getFieldValue("thickness"));

        // Circulation is parsed as a long; the from and to years below as ints.
        if (CoinFieldRegistry.circulationShown)
            coin.circulation = Long.parseLong(getFieldValue("circulation"));

        if (CoinFieldRegistry.fromYearShown)
            coin.fromYear = Integer.parseInt(getFieldValue("from_year"));

        if (CoinFieldRegistry.toYearShown)
            coin.toYear = Integer.parseInt(getFieldValue("to_year"));

        if (CoinFieldRegistry.metalProbeShown)
            coin.metalProbe = getFieldValue("metal_probe");

        if (CoinFieldRegistry.edgeInscriptionShown)
            coin.edgeInscription = getFieldValue("edge_inscription");

        if (CoinFieldRegistry.salePriceShown)
            coin.salePrice = Double.parseDouble(getFieldValue("sale_price"));

        if (CoinFieldRegistry.buyPriceShown)
            coin.buyPrice = Double.parseDouble(getFieldValue("buy_price"));

        if (CoinFieldRegistry.priceShown)
            coin.price = Double.parseDouble(getFieldValue("price"));

        // Date buttons hold formatted text; DateUtils.parseToMillis turns it back into the
        // millisecond value stored on the coin, the counterpart of the formatMillis call used when
        // the field was built.
        if (CoinFieldRegistry.buyDateShown)
            coin.buyDate = DateUtils.parseToMillis(getFieldValue("buy_date"));

        if (CoinFieldRegistry.addDateShown)
            coin.addDate = DateUtils.parseToMillis(getFieldValue("add_date"));

        if (CoinFieldRegistry.saleDateShown)
            coin.saleDate = DateUtils.parseToMillis(getFieldValue("sale_date"));
    }

    /**
     * Does nothing unless hints are on and a network is available. It creates the ad view on first
     * use, then either shows it and requests an ad or hides it, as the shared ad configuration
     * says.
     */
    private void updateAd() {
        if (prefs.showHints && NetworkUtils.isNetworkAvailable(this)) {
            if (adView == null) {
                initAdView();
            }

            if (adConfig.adMobEnabled) {
                FileUtils.logDebug("showAd: adMob");
                adView.setVisibility(View.VISIBLE);
                PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
                adView.loadAd(adRequest);
            } else {
                adView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One listener serves all three date buttons; it always works on the clicked button v, so the
     * shared calendar and picker fields start from that button's text.
     */
    private void initDatePicker() {
        if (CoinFieldRegistry.buyDateShown || CoinFieldRegistry.saleDateShown || CoinFieldRegistry.addDateShown) {
            dateClick = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The starting date is the button text parsed as a date, or now when the text
                    // is empty, fails to parse, or parses to null.
                    String valueDate = "";
                    valueDate = ((Button) v).getText().toString().trim();
                    Date date = new Date();

                    if (!valueDate.isEmpty()) {
                        try {
                            date = DateUtils.parseDate(valueDate);
                        } catch (Exception e) {
                            // keep the current date
                        }
                    }

                    // Calendar.MONTH is zero-based, so a button showing a March date gives
                    // pickerMonth 2; calendar.set takes the month back in that same form.
                    calendar.setTime(date == null ? new Date() : date);
                    pickerYear = calendar.get(Calendar.YEAR);
                    pickerMonth = calendar.get(Calendar.MONTH);
                    pickerDay = calendar.get(Calendar.DAY_OF_MONTH);

                    // Below API level 21 the library date dialog is used, shown through the
                    // platform fragment manager; from 21 on, DatePickerFragment is shown through
                    // the support fragment manager with the starting date passed in its arguments.
                    if (android.os.Build.VERSION.SDK_INT < 21) {
                        com.wdullaer.materialdatetimepicker.date.DatePickerDialog dp = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(
                                (view, year, monthOfYear, dayOfMonth) -> {
                                    pickerYear = year;
                                    pickerMonth = monthOfYear;
                                    pickerDay = dayOfMonth;

                                    // The chosen date goes back into the calendar and onto the
                                    // button in DateUtils.formatDate form, which collectFormValues
                                    // later parses.
                                    calendar.set(year, monthOfYear, dayOfMonth);
                                    ((Button) v).setText(DateUtils.formatDate(calendar.getTime()));
                                },
                                pickerYear,
                                pickerMonth,
                                pickerDay);
                        dp.setCancelText(android.R.string.cancel);
                        dp.setOkText(android.R.string.ok);
                        // The clear button empties the button text, which is how a stored date is
                        // removed.
                        dp.setClearButton(R.string.clear_filter, true);
                        dp.setOnClearListener((com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnClearListener) () -> ((Button) v).setText(""));
                        // The dark variant is chosen when themeMode is 2.
                        if (prefs.themeMode == 2)
                            dp.setThemeDark(true);

                        dp.show(getFragmentManager(), "get_date_view");
                    } else {
                        Bundle args = new Bundle();
                        args.putInt("year", pickerYear);
                        args.putInt("month", pickerMonth);
                        args.putInt("day", pickerDay);

                        DatePickerFragment datePickerFragment = new DatePickerFragment();
                        datePickerFragment.setArguments(args);

                        // contentListener receives the chosen year, month and day from the bundle;
                        // pickerListener empties the button text, matching the clear button of the
                        // older dialog.
                        datePickerFragment.contentListener = (dialog, bundle) -> {
                            pickerYear = bundle.getInt("year");
                            pickerMonth = bundle.getInt("month");
                            pickerDay = bundle.getInt("day");

                            calendar.set(pickerYear, pickerMonth, pickerDay);
                            ((Button) v).setText(DateUtils.formatDate(calendar.getTime()));
                        };
                        datePickerFragment.pickerListener = (dialog, data) -> ((Button) v).setText("");

                        datePickerFragment.show(getSupportFragmentManager(), "get_date_view");
                    }
                }
            };
        }
    }

    /**
     * Metal handler, assigned only when shown; same pick-or-reset pattern on coin.metal.
     */
    private void initMetalPicker() {
        if (CoinFieldRegistry.metalShown) {
            metalClick = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    MetalPickerDialog pickDialog = new MetalPickerDialog();
                    pickDialog.setCancelable(false);
                    pickDialog.primaryListener = (dialog, bundle) -> {
                        MetalItem item = bundle.getParcelable("metal");
                        if (item != null) {
                            coin.metal.copyFrom(item);
                            ((Button) v).setText(coin.metal.toString());
                        }
                    };
                    pickDialog.dialogRef = () -> {
                        coin.metal.copyFrom(new MetalItem());
                        ((Button) v).setText(coin.metal.toString());
                    };
                    pickDialog.show(getSupportFragmentManager(), "get_metal_view");
                }
            };
        }
    }

    /**
     * Status handler, assigned only when shown; same pick-or-reset pattern on coin.status.
     */
    private void initStatusPicker() {
        if (CoinFieldRegistry.statusShown) {
            statusClick = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    StatusPickerDialog pickDialog = new StatusPickerDialog();
                    pickDialog.setCancelable(false);
                    pickDialog.primaryListener = (dialog, bundle) -> {
                        StatusItem item = bundle.getParcelable("status");
                        if (item != null) {
                            coin.status.copyFrom(item);
                            ((Button) v).setText(coin.status.toString());
                        }
                    };
                    pickDialog.dialogRef = () -> {
                        coin.status.copyFrom(new StatusItem());
                        ((Button) v).setText(coin.status.toString());
                    };
                    pickDialog.show(getSupportFragmentManager(), "get_status_view");
                }
            };
        }
    }

    /**
     * Category handler, assigned only when shown; same pick-or-reset pattern on coin.category.
     */
    private void initCategoryPicker() {
        if (CoinFieldRegistry.categoryShown) {
            categoryClick = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    CategoryPickerDialog pickDialog = new CategoryPickerDialog();
                    pickDialog.setCancelable(false);
                    pickDialog.primaryListener = (dialog, bundle) -> {
                        CategoryItem item = bundle.getParcelable("category");
                        if (item != null) {
                            coin.category.copyFrom(item);
                            ((Button) v).setText(coin.category.toString());
                        }
                    };
                    pickDialog.dialogRef = () -> {
                        coin.category.copyFrom(new CategoryItem());
                        ((Button) v).setText(coin.category.toString());
                    };
                    pickDialog.show(getSupportFragmentManager(), "get_category_view");
                }
            };
        }
    }

    /**
     * Unit handler; the dialog gets the coin's current country as an argument. Picking a unit from
     * another country moves the coin to that country, and then mint, region, series and ruler
     * picks from a different country are cleared. The unit itself is not reset, since it defines
     * the new country.
     */
    private void initMunitPicker() {
        if (CoinFieldRegistry.munitShown) {
            munitClick = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    CatalogFragment pickDialog = new CatalogFragment();
                    pickDialog.setCancelable(false);
                    Bundle args = new Bundle();
                    args.putParcelable("country", coin.country);
                    pickDialog.setArguments(args);
                    pickDialog.pickerListener = (dialog, bundle) -> {
                        MunitItem item = bundle.getParcelable("munit");
                        if (item != null) {
                            coin.munit.copyFrom(item);

                            // The country is rebuilt from the unit's countryId and localized name
                            // and description, and filters and the country button are updated
                            // before the other picks are checked. Example: coin country 3, unit
                            // from country 8; coin.country.id becomes 8, and a mint of country 3
                            // is reset to id 0 with countryId 8.
                            if (coin.country.id != coin.munit.countryId) {
                                coin.country.id = coin.munit.countryId;
                                coin.country.name = coin.munit.localizedName;
                                coin.country.description = coin.munit.localizedDescription;

                                updateFilters(coin.munit.countryId);

                                setFieldValue("country", coin.country.toString());
                            }

                            if (coin.mint.countryId != coin.country.id) {
                                coin.mint.id = 0;
                                coin.mint.name = "";
                                coin.mint.countryId = coin.country.id;
                                setFieldValue("mint", coin.mint.toString());
                            }

                            if (coin.region.countryId != coin.country.id) {
                                coin.region.id = 0;
                                coin.region.name = "";
                                coin.region.countryId = coin.country.id;
                                setFieldValue("region", coin.region.toString());
                            }

                            if (coin.series.countryId != coin.country.id) {
                                coin.series.rowId = 0;
                                coin.series.name = "";
                                coin.series.countryId = coin.country.id;
                                setFieldValue("series", coin.series.toString());
                            }

                            if (coin.ruler.countryId != coin.country.id) {
                                coin.ruler.rowId = 0;
                                coin.ruler.name = "";
                                coin.ruler.countryId = coin.country.id;
                                setFieldValue("ruler", coin.ruler.toString());
                            }

                            ((Button) v).setText(coin.munit.toString());
                        }
                    };
                    // Clearing resets only the unit; the country and the other picks stay as they
                    // are.
                    pickDialog.clearFilterListener = () -> {
                        coin.munit.copyFrom(new MunitItem());
                        ((Button) v).setText(coin.munit.toString());
                    };
                    pickDialog.show(getSupportFragmentManager(), "get_munit_view");
                }
            };
        }
    }

    /**
     * Mint handler; its dialog reports through itemSelectListener. A mint from another country
     * moves the coin to that country, taking the name from localizedName and the description from
     * the mint's description.
     */
    private void initMintPicker() {
        if (CoinFieldRegistry.mintShown) {
            mintClick = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    MintPickerDialog pickDialog = new MintPickerDialog();
                    pickDialog.setCancelable(false);
                    Bundle args = new Bundle();
                    args.putParcelable("country", coin.country);
                    pickDialog.setArguments(args);
                    pickDialog.itemSelectListener = (dialog, bundle) -> {
                        MintItem item = bundle.getParcelable("mint");
                        if (item != null) {
                            coin.mint.copyFrom(item);

                            if (coin.country.id != coin.mint.countryId) {
                                coin.country.id = coin.mint.countryId;
                                coin.country.name = coin.mint.localizedName;
                                coin.country.description = coin.mint.description;

                                updateFilters(coin.mint.countryId);

                                setFieldValue("country", coin.country.toString());
                            }

                            // When a mint, region, series or ruler pick resets the unit, its
                            // description is emptied too, which the country handler does not do.
                            if (coin.munit.countryId != coin.country.id) {
                                coin.munit.id = 0;
                                coin.munit.name = "";
                                coin.munit.description = "";
                                coin.munit.countryId = coin.country.id;
                                setFieldValue("munit", coin.munit.toString());
                            }

                            if (coin.region.countryId != coin.country.id) {
                                coin.region.id = 0;
                                coin.region.name = "";
                                coin.region.countryId = coin.country.id;
                                setFieldValue("region", coin.region.toString());
                            }

                            if (coin.series.countryId != coin.country.id) {
                                coin.series.rowId = 0;
                                coin.series.name = "";
                                coin.series.countryId = coin.country.id;
                                setFieldValue("series", coin.series.toString());
                            }

                            if (coin.ruler.countryId != coin.country.id) {
                                coin.ruler.rowId = 0;
                                coin.ruler.name = "";
                                coin.ruler.countryId = coin.country.id;
                                setFieldValue("ruler", coin.ruler.toString());
                            }

                            ((Button) v).setText(coin.mint.toString());
                        }
                    };
                    pickDialog.clearFilterListener = () -> {
                        coin.mint.copyFrom(new MintItem());
                        ((Button) v).setText(coin.mint.toString());
                    };
                    pickDialog.show(getSupportFragmentManager(), "get_mint_view");
                }
            };
        }
    }

    /**
     * Region handler; same realignment with the region as the source of the new country.
     */
    private void initRegionPicker() {
        if (CoinFieldRegistry.regionShown) {
            regionClick = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    RegionDialog pickDialog = new RegionDialog();
                    pickDialog.setCancelable(false);
                    Bundle args = new Bundle();
                    args.putParcelable("country", coin.country);
                    pickDialog.setArguments(args);
                    pickDialog.primaryListener = (dialog, bundle) -> {
                        RegionItem item = bundle.getParcelable("region");
                        if (item != null) {
                            coin.region.copyFrom(item);

                            if (coin.country.id != coin.region.countryId) {
                                coin.country.id = coin.region.countryId;
                                coin.country.name = coin.region.localizedName;
                                coin.country.description = coin.region.description;

                                updateFilters(coin.region.countryId);

                                setFieldValue("country", coin.country.toString());
                            }

                            if (coin.munit.countryId != coin.country.id) {
                                coin.munit.id = 0;
                                coin.munit.name = "";
                                coin.munit.description = "";
                                coin.munit.countryId = coin.country.id;
                                setFieldValue("munit", coin.munit.toString());
                            }

                            if (coin.mint.countryId != coin.country.id) {
                                coin.mint.id = 0;
                                coin.mint.name = "";
                                coin.mint.countryId = coin.country.id;
                                setFieldValue("mint", coin.mint.toString());
                            }

                            if (coin.series.countryId != coin.country.id) {
                                coin.series.rowId = 0;
                                coin.series.name = "";
                                coin.series.countryId = coin.country.id;
                                setFieldValue("series", coin.series.toString());
                            }

                            if (coin.ruler.countryId != coin.country.id) {
                                coin.ruler.rowId = 0;
                                coin.ruler.name = "";
                                coin.ruler.countryId = coin.country.id;
                                setFieldValue("ruler", coin.ruler.toString());
                            }

                            ((Button) v).setText(coin.region.toString());
                        }
                    };
                    pickDialog.clearFilterListener = () -> {
                        coin.region.copyFrom(new RegionItem());
                        ((Button) v).setText(coin.region.toString());
                    };
                    pickDialog.show(getSupportFragmentManager(), "get_region_view");
                }
            };
        }
    }

    /**
     * Series handler; the new country takes the series' localName and localDescription.
     */
    private void initSeriesPicker() {
        if (CoinFieldRegistry.seriesShown) {
            seriesClick = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    SeriesListDialog pickDialog = new SeriesListDialog();
                    pickDialog.setCancelable(false);
                    Bundle args = new Bundle();
                    args.putParcelable("country", coin.country);
                    pickDialog.setArguments(args);
                    pickDialog.primaryListener = (dialog, bundle) -> {
                        SeriesItem item = bundle.getParcelable("series");
                        if (item != null) {
                            coin.series.copyFrom(item);

                            if (coin.country.id != coin.series.countryId) {
                                coin.country.id = coin.series.countryId;
                                coin.country.name = coin.series.localName;
                                coin.country.description = coin.series.localDescription;

                                updateFilters(coin.series.countryId);

                                setFieldValue("country", coin.country.toString());
                            }

                            if (coin.munit.countryId != coin.country.id) {
                                coin.munit.id = 0;
                                coin.munit.name = "";
                                coin.munit.description = "";
                                coin.munit.countryId = coin.country.id;
                                setFieldValue("munit", coin.munit.toString());
                            }

                            if (coin.mint.countryId != coin.country.id) {
                                coin.mint.id = 0;
                                coin.mint.name = "";
                                coin.mint.countryId = coin.country.id;
                                setFieldValue("mint", coin.mint.toString());
                            }

                            if (coin.region.countryId != coin.country.id) {
                                coin.region.id = 0;
                                coin.region.name = "";
                                coin.region.countryId = coin.country.id;
                                setFieldValue("region", coin.region.toString());
                            }

                            if (coin.ruler.countryId != coin.country.id) {
                                coin.ruler.rowId = 0;
                                coin.ruler.name = "";
                                coin.ruler.countryId = coin.country.id;
                                setFieldValue("ruler", coin.ruler.toString());
                            }

                            ((Button) v).setText(coin.series.toString());
                        }
                    };
                    pickDialog.clearFilterListener = () -> {
                        coin.series.copyFrom(new SeriesItem());
                        ((Button) v).setText(coin.series.toString());
                    };
                    pickDialog.show(getSupportFragmentManager(), "get_series_view");
                }
            };
        }
    }

    /**
     * Ruler handler; its reset callback is set through dialogRef rather than clearFilterListener.
     */
    private void initRulerPicker() {
        if (CoinFieldRegistry.rulerShown) {
            rulerClick = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    RulerPickerDialog pickDialog = new RulerPickerDialog();
                    pickDialog.setCancelable(false);
                    Bundle args = new Bundle();
                    args.putParcelable("country", coin.country);
                    pickDialog.setArguments(args);
                    pickDialog.primaryListener = (dialog, bundle) -> {
                        RulerItem item = bundle.getParcelable("ruler");
                        if (item != null) {
                            coin.ruler.copyFrom(item);

                            if (coin.country.id != coin.ruler.countryId) {
                                coin.country.id = coin.ruler.countryId;
                                coin.country.name = coin.ruler.localName;
                                coin.country.description = coin.ruler.localDescription;

                                updateFilters(coin.ruler.countryId);

                                setFieldValue("country", coin.country.toString());
                            }

                            if (coin.munit.countryId != coin.country.id) {
                                coin.munit.id = 0;
                                coin.munit.name = "";
                                coin.munit.description = "";
                                coin.munit.countryId = coin.country.id;
                                setFieldValue("munit", coin.munit.toString());
                            }

                            if (coin.mint.countryId != coin.country.id) {
                                coin.mint.id = 0;
                                coin.mint.name = "";
                                coin.mint.countryId = coin.country.id;
                                setFieldValue("mint", coin.mint.toString());
                            }

                            if (coin.region.countryId != coin.country.id) {
                                coin.region.id = 0;
                                coin.region.name = "";
                                coin.region.countryId = coin.country.id;
                                setFieldValue("region", coin.region.toString());
                            }

                            if (coin.series.countryId != coin.country.id) {
                                coin.series.rowId = 0;
                                coin.series.name = "";
                                coin.series.countryId = coin.country.id;
                                setFieldValue("series", coin.series.toString());
                            }

                            ((Button) v).setText(coin.ruler.toString());
                        }
                    };
                    pickDialog.dialogRef = () -> {
                        coin.ruler.copyFrom(new RulerItem());
                        ((Button) v).setText(coin.ruler.toString());
                    };
                    // Dialog tag under which the ruler dialog is shown.
                    pickDialog.show(getSupportFragmentManager(), "get_RULERs_view");
                }
            };
        }
    }

    /**
     * Builds the field list from the coin's current values. It runs after all init methods, so
     * each picker field captures the listener assigned for its shown column. The registry flags
     * decide whether a field is added at all, while isFieldShown mostly decides whether the added
     * field is enabled.
     */
    private void buildFormFields() {
        // The id travels as a field with -1 for both view ids and no error text.
        addField(new DialogField("_id", -1, -1, "", Long.toString(coin.id)));

        // The name field also rejects blank text: "   " trims to empty and fails, and the error
        // text is the invalid-name message built around the name label.
        DialogField nameField = new DialogField("name", R.id.editCoinName, R.id.textCoinName,
                getString(R.string.invalid_name, getString(R.string.text_coin_name)),
                coin.name) {
            @Override
            public boolean isValid() {
                return super.isValid() && !getValue().trim().isEmpty();
            }
        };

        addField(nameField);
        // The validator is attached after the field is added; onCreate later reads it to fill the
        // drop-down.
        nameField.setValidator(nameWatcher);

        if (CoinFieldRegistry.charsShown) {
            DialogField charsField = new DialogField("chars", R.id.editCoinChars, R.id.textCoinChars, "", coin.chars,
                    coinTable.isFieldShown("chars"));
            addField(charsField);
            charsField.setValidator(charsWatcher);
        }

        // Year is always added, from coin.year as text.
        addField(new DialogField("year", R.id.editCoinYear, R.id.textCoinYear, "", String.valueOf(coin.year)));

        if (CoinFieldRegistry.sYearShown)
            addField(new DialogField("s_year", R.id.editCoinSYear, R.id.textCoinSYear, "", coin.sYear));

        // Duplicates uses the longer constructor with the extra arguments true, null, true,
        // interpreted by DialogField.
        if (CoinFieldRegistry.duplicatesShown)
            addField(new DialogField("duplicates", R.id.editCoinDuplicates, R.id.textCoinDuplicates,
                    "", coin.duplicates, true, null, true));

        // Measures and prices are shown through formatNumberOrEmpty with the same arguments each
        // time; the nominal field is always added.
        addField(new DialogField("nominali", R.id.editCoinNominal, R.id.textCoinNominal, "",
                AndroidUtils.formatNumberOrEmpty(coin.nominal, 0, true), coinTable.isFieldShown("nominali")));

        if (CoinFieldRegistry.massShown)
            addField(new DialogField("mass", R.id.editCoinMass, R.id.textCoinMass, "",
                    AndroidUtils.formatNumberOrEmpty(coin.mass, 0, true), coinTable.isFieldShown("mass")));

        if (CoinFieldRegistry.diameterShown)
            addField(new DialogField("diameter", R.id.editCoinDiameter, R.id.textCoinDiameter,
                    "", AndroidUtils.formatNumberOrEmpty(coin.diameter, 0, true), coinTable.isFieldShown("diameter")));

        if (CoinFieldRegistry.widthShown)
            addField(new DialogField("width", R.id.editCoinWidth, R.id.textCoinWidth,
                    "", AndroidUtils.formatNumberOrEmpty(coin.width, 0, true), coinTable.isFieldShown("width")));

        if (CoinFieldRegistry.heightShown)
            addField(new DialogField("height", R.id.editCoinHeight, R.id.textCoinHeight,
                    "", AndroidUtils.formatNumberOrEmpty(coin.height, 0, true), coinTable.isFieldShown("height")));

        if (CoinFieldRegistry.thicknessShown)
            addField(new DialogField("thickness", R.id.editCoinThickness, R.id.textCoinThickness,
                    "", AndroidUtils.formatNumberOrEmpty(coin.thickness, 0, true), coinTable.isFieldShown("thickness")));

        if (CoinFieldRegistry.descriptionShown)
            addField(new DialogField("description", R.id.editCoinDescription, R.id.textCoinDescription, "",
                    coin.description, coinTable.isFieldShown("description")));

        if (CoinFieldRegistry.catalogNumShown) {
            DialogField catalogNumField = new DialogField("catalog_num", R.id.editCoinCatalogNum, R.id.textCoinCatalogNum, "",
                    coin.catalogNum, coinTable.isFieldShown("catalog_num"));
            addField(catalogNumField);
            catalogNumField.setValidator(catalogWatcher);
        }

        if (CoinFieldRegistry.circulationShown)
            addField(new DialogField("circulation", R.id.editCoinCirculation, R.id.textCoinCirculation,
                    "", String.valueOf(coin.circulation), coinTable.isFieldShown("circulation")));

        if (CoinFieldRegistry.fromYearShown)
            addField(new DialogField("from_year", R.id.editCoinFromYear, R.id.textCoinFromYear,
                    "", String.valueOf(coin.fromYear), coinTable.isFieldShown("from_year")));

        if (CoinFieldRegistry.toYearShown)
            addField(new DialogField("to_year", R.id.editCoinToYear, R.id.textCoinToYear,
                    "", String.valueOf(coin.toYear), coinTable.isFieldShown("to_year")));

        if (CoinFieldRegistry.metalProbeShown)
            addField(new DialogField("metal_probe", R.id.editCoinMetalProbe, R.id.textCoinMetalProbe,
                    "", coin.metalProbe, coinTable.isFieldShown("metal_probe")));

        if (CoinFieldRegistry.edgeInscriptionShown)
            addField(new DialogField("edge_inscription", R.id.editCoinEdgeInscription, R.id.textCoinEdgeInscription,
                    "", coin.edgeInscription, coinTable.isFieldShown("edge_inscription")));

        if (CoinFieldRegistry.linkShown)
            addField(new DialogField("link", R.id.editCoinLink, R.id.textCoinLink,
                    "",
                    coin.link, coinTable.isFieldShown("link")));

        // Date fields are buttons sharing dateClick, and their first text is formatMillis of the
        // stored value.
        if (CoinFieldRegistry.buyDateShown)
            addField(new DialogField("buy_date", R.id.btnEditCoinBuyDate, R.id.textCoinBuyDate,
                    "", DateUtils.formatMillis(coin.buyDate), coinTable.isFieldShown("buy_date"), dateClick));

        if (CoinFieldRegistry.addDateShown)
            addField(new DialogField("add_date", R.id.btnEditCoinAddDate, R.id.textCoinAddDate,
                    "", DateUtils.formatMillis(coin.addDate), coinTable.isFieldShown("add_date"), dateClick));

        if (CoinFieldRegistry.saleDateShown)
            addField(new DialogField("sale_date", R.id.btnEditCoinSaleDate, R.id.textCoinSaleDate,
                    "", DateUtils.formatMillis(coin.saleDate), coinTable.isFieldShown("sale_date"), dateClick));

        if (CoinFieldRegistry.buyPriceShown)
            addField(new DialogField("buy_price", R.id.editCoinBuyPrice, R.id.textCoinBuyPrice,
                    "", AndroidUtils.formatNumberOrEmpty(coin.buyPrice, 0, true), coinTable.isFieldShown("buy_price")));

        if (CoinFieldRegistry.salePriceShown)
            addField(new DialogField("sale_price", R.id.editCoinSalePrice, R.id.textCoinSalePrice,
                    "", AndroidUtils.formatNumberOrEmpty(coin.salePrice, 0, true), coinTable.isFieldShown("sale_price")));

        if (CoinFieldRegistry.priceShown)
            addField(new DialogField("price", R.id.editCoinPrice, R.id.textCoinPrice,
                    "", AndroidUtils.formatNumberOrEmpty(coin.price, 0, true), coinTable.isFieldShown("price")));

        // Country, safety and album are always added with always non-null handlers; country also
        // carries an invalid-name message.
        addField(new DialogField("country", R.id.btnEditCoinCountry, R.id.textCoinCountry,
                getString(R.string.invalid_name, getString(R.string.text_coin_country)),
                coin.country.toString(), coinTable.isFieldShown("country"), countryClick));

        if (CoinFieldRegistry.metalShown)
            addField(new DialogField("metal", R.id.btnEditCoinMetal, R.id.textCoinMetal, "",
                    coin.metal.toString(), coinTable.isFieldShown("metal"), metalClick));

        addField(new DialogField("safety", R.id.btnEditCoinSafety, R.id.textCoinSafety,
                "", coin.safety.toString(), coinTable.isFieldShown("safety"), safetyClick));

        addField(new DialogField("album", R.id.btnEditCoinAlbum, R.id.textCoinAlbum,
                "", coin.album.toString(), coinTable.isFieldShown("album"), albumClick));

        if (CoinFieldRegistry.placeShown)
            addField(new DialogField("place", R.id.btnEditCoinPlace, R.id.textCoinPlace,
                    "", coin.place.toString(), coinTable.isFieldShown("place"), placeClick));

        if (CoinFieldRegistry.catalogShown)
            addField(new DialogField("catalog", R.id.btnEditCoinCatalog, R.id.textCoinCatalog,
                    "", coin.catalog.toString(), coinTable.isFieldShown("catalog"), catalogClick));

        if (CoinFieldRegistry.statusShown)
            addField(new DialogField("status", R.id.btnEditCoinStatus, R.id.textCoinStatus,
                    "", coin.status.toString(), coinTable.isFieldShown("status"), statusClick));

        if (CoinFieldRegistry.categoryShown)
            addField(new DialogField("category", R.id.btnEditCoinCategory, R.id.textCoinCategory,
                    "", coin.category.toString(), coinTable.isFieldShown("category"), categoryClick));

        if (CoinFieldRegistry.munitShown)
            addField(new DialogField("munit", R.id.btnEditCoinMunit, R.id.textCoinMunit,
                    "", coin.munit.toString(), coinTable.isFieldShown("munit"), munitClick));

        if (CoinFieldRegistry.mintShown)
            addField(new DialogField("mint", R.id.btnEditCoinMint, R.id.textCoinMint,
                    "", coin.mint.toString(), coinTable.isFieldShown("mint"), mintClick));

        if (CoinFieldRegistry.regionShown)
            addField(new DialogField("region", R.id.btnEditCoinRegion, R.id.textCoinRegion,
                    "", coin.region.toString(), coinTable.isFieldShown("region"), regionClick));

        if (CoinFieldRegistry.seriesShown)
            addField(new DialogField("series", R.id.btnEditCoinSeries, R.id.textCoinSeries,
                    "", coin.series.toString(), coinTable.isFieldShown("series"), seriesClick));

        if (CoinFieldRegistry.rulerShown)
            addField(new DialogField("ruler", R.id.btnEditCoinRuler, R.id.textCoinRuler,
                    "", coin.ruler.toString(), coinTable.isFieldShown("ruler"), rulerClick));

        if (CoinFieldRegistry.formShown)
            addField(new DialogField("form", R.id.btnEditCoinForm, R.id.textCoinForm,
                    "", coin.form.toString(), coinTable.isFieldShown("form"), formClick));

        if (CoinFieldRegistry.edgeShown)
            addField(new DialogField("edge", R.id.btnEditCoinEdge, R.id.textCoinEdge,
                    "", coin.edge.toString(), coinTable.isFieldShown("edge"), edgeClick));

        if (CoinFieldRegistry.rarityShown)
            addField(new DialogField("rarity", R.id.btnEditCoinRarity, R.id.textCoinRarity,
                    "", coin.rarity.toString(), coinTable.isFieldShown("rarity"), rarityClick));

        if (CoinFieldRegistry.obvToRevShown)
            addField(new DialogField("obv_to_rev", R.id.btnEditCoinObvToRev, R.id.textCoinObvToRev,
                    "", coin.obvToRev.toString(), coinTable.isFieldShown("obv_to_rev"), obvToRevClick));

        // Narrows the dependent lookup filters to the coin's country, so pickers opened from this
        // form start from matching rows; finish resets them to the preferred country.
        updateFilters(coin.country.id);
    }

    /**
     * Walks the fields in insertion order and stops at the first that fails isValid (the toast
     * shows its title) or isSubmittable (the toast shows its tag), focusing it and returning
     * false. It returns true only when every field passes both checks.
     */
    private boolean validateForm() {
        for (DialogField field : fields) {
            if (!field.isValid()) {
                ToastUtil.showToast(this, field.getTitle(), Toast.LENGTH_SHORT);
                field.requestFocus();
                return false;
            }

            if (!field.isSubmittable()) {
                ToastUtil.showToast(this, field.getTag(), Toast.LENGTH_SHORT);
                field.requestFocus();
                return false;
            }
        }

        return true;
    }

    /**
     * Sets a where clause on the unit, mint, region, series and ruler tables, then flags each in
     * the shared registry. Each cast relies on findTable returning that table's own type.
     */
    private void updateFilters(long countryId) {
        MunitTable munitTable = (MunitTable) database.findTable("munit");
        MintList mintTable = (MintList) database.findTable("mint");
        RegionTable regionTable = (RegionTable) database.findTable("region");
        SeriesTable seriesTable = (SeriesTable) database.findTable("series");
        RulerTable rulerTable = (RulerTable) database.findTable("ruler");

        String countryIdStr = String.valueOf(countryId);

        String munitFilter = "";
        String mintFilter = "";
        String regionFilter = "";
        String seriesFilter = "";
        String rulerFilter = "";

        // A positive id filters on it; id 12 gives "A1.country=12", or "A1.country_id=12" for the
        // mint table, whose column is named differently. Zero or less leaves every clause empty.
        if (countryId > 0) {
            munitFilter = "A1.country=" + countryIdStr;
            mintFilter = "A1.country_id=" + countryIdStr;
            regionFilter = "A1.country=" + countryIdStr;
            seriesFilter = "A1.country=" + countryIdStr;
            rulerFilter = "A1.country=" + countryIdStr;
        }

        munitTable.setWhereClause(munitFilter);
        mintTable.setWhereClause(mintFilter);
        regionTable.setWhereClause(regionFilter);
        seriesTable.setWhereClause(seriesFilter);
        rulerTable.setWhereClause(rulerFilter);

        // Each table's registry position is flagged checked, and so is that position plus 100;
        // both flags are set on every call, whatever the country.
        appState.setChecked(database.getTablePosition("munit"), true);
        appState.setChecked(database.getTablePosition("mint"), true);
        appState.setChecked(database.getTablePosition("region"), true);
        appState.setChecked(database.getTablePosition("series"), true);
        appState.setChecked(database.getTablePosition("ruler"), true);

        appState.setChecked(database.getTablePosition("munit") + 100, true);
        appState.setChecked(database.getTablePosition("mint") + 100, true);
        appState.setChecked(database.getTablePosition("region") + 100, true);
        appState.setChecked(database.getTablePosition("series") + 100, true);
        appState.setChecked(database.getTablePosition("ruler") + 100, true);
    }
}
