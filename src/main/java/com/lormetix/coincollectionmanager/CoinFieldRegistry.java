/*
 * Defines the fields of the coin table and builds the SQL, filter, grouping, sort and statistics
 * options that depend on them. initColumns fills an in-memory list of field definitions and then
 * applies two stored preference sets: one decides which optional fields are editable, and the
 * other gives each field a display position. The builders below read that list and offer only
 * editable fields. For lookup fields they use the joined name columns behind the base query's
 * aliases A2 to A14. setFilterItem merges the user filter with the default album and the primary
 * filter into one WHERE clause, and getColumns supplies the table's DDL.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.lormetix.common.FileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Fills in BaseTable's init hooks, DDL, key column and table name for the coin table. The base
 * query, WHERE clause and ORDER BY clause set here go through inherited setters.
 */
public class CoinFieldRegistry extends BaseTable {

    /**
     * Field definitions in the order initColumns adds them. The list stays null until initColumns
     * runs, so every lookup and builder in this class needs that call first.
     */
    private List<FilterField> fieldDefs;
    /**
     * Shared preferences singleton. setFilterItem reads the default album and the primary filter
     * from it.
     */
    private Preferences settings = Preferences.getInstance();

    /**
     * Cached visibility flags, one per optional field, taken from isFieldShown at the end of
     * loadCoinFields. They are static, so all instances share them, and the most recent
     * loadCoinFields call decides their values.
     */
    static boolean
    buyDateShown,
    saleDateShown,
    metalProbeShown,
    circulationShown,
    fromYearShown,
    toYearShown,
    descriptionShown,
    edgeInscriptionShown,
    buyPriceShown,
    salePriceShown,
    priceShown,
    duplicatesShown,
    catalogShown,
    catalogNumShown,
    linkShown,
    nominalShown,
    sYearShown,
    addDateShown,
    virtual4Shown,
    virtual5Shown,
    regionShown,
    seriesShown,
    rulerShown,
    charsShown,
    massShown,
    diameterShown,
    widthShown,
    heightShown,
    thicknessShown,
    formShown,
    obvToRevShown,
    munitShown,
    metalShown,
    categoryShown,
    rarityShown,
    mintShown,
    placeShown,
    statusShown,
    edgeShown;

    /**
     * Only stores the context through BaseTable. fieldDefs is not built here but in initColumns.
     */
    public CoinFieldRegistry(Context mContext) {
        super(mContext);
    }

    /**
     * Replaces the item's internal field name with the localized label from the matching
     * definition and copies that definition's type. The item is changed in place and returned. If
     * no definition has that name, it comes back untouched. Once localized, the name no longer
     * matches a definition, so a second call leaves it as it is.
     */
    FilterFieldItem localizeFieldItem(FilterFieldItem field) {
        Resources res = context.getResources();
        FilterField ff = findFieldByName(field.fieldName);
        if (ff != null) {
            field.fieldName = res.getString(ff.length);
            field.setFieldType(ff.fieldType);
        }
        return field;
    }

    /**
     * Linear scan that returns the first definition whose columnIndex equals id, or null if none
     * does.
     */
    FilterField findFieldById(int id) {
        for (FilterField ff : fieldDefs) {
            if (ff.columnIndex == id)
                return ff;
        }
        return null;
    }

    /**
     * Matches the display position that loadShownFields assigns, not the column number. Unlisted
     * fields are reset to 0 there, so looking up 0 returns the first of those in definition order.
     */
    FilterField findFieldByIndex(int index) {
        for (FilterField ff : fieldDefs) {
            if  (ff.index == index)
                return ff;
        }
        return null;
    }

    /**
     * Exact, case-sensitive match on the internal column name. Returns null for unknown names, and
     * every caller checks for that.
     */
    FilterField findFieldByName(String name) {
        for (FilterField ff : fieldDefs) {
            if (ff.name.equals(name))
                return ff;
        }
        return null;
    }

    /**
     * Returns the editable flag of the first field with this name. An unknown name counts as shown
     * (true), so a misspelled name never hides anything.
     */
    boolean isFieldShown(String name) {
        for (FilterField ff : fieldDefs) {
            if (ff.name.equals(name))
                return ff.editable;
        }
        return true;
    }

    /**
     * Each field's label comes from a string resource id held in its length member, which the
     * builders resolve with getString. The list is created only if null and is then appended to.
     */
    @Override
    public void initColumns() {
        if (fieldDefs == null)
            fieldDefs = new ArrayList<>();
        fieldDefs.add(new FilterField("name", R.string.text_coin_name, FieldType2.ftString, 27, true, true, true));
        fieldDefs.add(new FilterField("year", R.string.text_coin_year, FieldType2.ftInteger, 28, true, true, true));
        fieldDefs.add(new FilterField("obverse", 0, FieldType2.ftImage, 0, true, false, true));
        fieldDefs.add(new FilterField("reverse", 0, FieldType2.ftImage, 0, true, false, true));
        fieldDefs.add(new FilterField("country", R.string.text_coin_country, FieldType2.ftCountry, 29, true, true, true));
        fieldDefs.add(new FilterField("safety", R.string.text_coin_safety, FieldType2.ftSafety, 30, true, true, true));
        fieldDefs.add(new FilterField("album", R.string.text_coin_album, FieldType2.ftAlbum, 33, true, true, true));

        fieldDefs.add(new FilterField("chars", R.string.text_coin_chars, FieldType2.ftString, 1));
        fieldDefs.add(new FilterField("munit", R.string.text_coin_munit, FieldType2.ftMunit, 2));
        fieldDefs.add(new FilterField("rarity", R.string.text_coin_rarity, FieldType2.ftRarity, 3));
        fieldDefs.add(new FilterField("category", R.string.text_coin_category, FieldType2.ftCategory, 4));
        fieldDefs.add(new FilterField("place", R.string.text_coin_place, FieldType2.ftPlace, 5));
        fieldDefs.add(new FilterField("status", R.string.text_coin_status, FieldType2.ftStatus, 6));
        fieldDefs.add(new FilterField("description", R.string.text_coin_description, FieldType2.ftString, 7));
        fieldDefs.add(new FilterField("duplicates", R.string.text_coin_duplicates, FieldType2.ftInteger, 32));
        fieldDefs.add(new FilterField("mass", R.string.text_coin_mass, FieldType2.ftFloat, 8));
        fieldDefs.add(new FilterField("diameter", R.string.text_coin_diameter, FieldType2.ftFloat, 31));
        fieldDefs.add(new FilterField("width", R.string.text_coin_width, FieldType2.ftFloat, 9));
        fieldDefs.add(new FilterField("height", R.string.text_coin_height, FieldType2.ftFloat, 10));
        fieldDefs.add(new FilterField("thickness", R.string.text_coin_thickness, FieldType2.ftFloat, 11));
        fieldDefs.add(new FilterField("form", R.string.text_coin_form, FieldType2.ftForm, 12));
        fieldDefs.add(new FilterField("obv_to_rev", R.string.text_coin_obv_to_rev, FieldType2.ftObvToRev, 13));
        fieldDefs.add(new FilterField("edge", R.string.text_coin_edge, FieldType2.ftEdge, 14));
        fieldDefs.add(new FilterField("edge_inscription", R.string.text_coin_edge_inscription, FieldType2.ftString, 15));
        fieldDefs.add(new FilterField("from_year", R.string.text_coin_from_year, FieldType2.ftInteger, 16));
        fieldDefs.add(new FilterField("to_year", R.string.text_coin_to_year, FieldType2.ftInteger, 17));
        fieldDefs.add(new FilterField("circulation", R.string.text_coin_circulation, FieldType2.ftInteger, 18));
        fieldDefs.add(new FilterField("mint", R.string.text_coin_mint, FieldType2.ftMint, 19));
        fieldDefs.add(new FilterField("metal", R.string.text_coin_metal, FieldType2.ftMetal, 20));
        fieldDefs.add(new FilterField("metal_probe", R.string.text_coin_metal_probe, FieldType2.ftString, 21));
        fieldDefs.add(new FilterField("buy_price", R.string.text_coin_buy_price, FieldType2.ftFloat, 22));
        fieldDefs.add(new FilterField("buy_date", R.string.text_coin_buy_date, FieldType2.ftDate, 23));
        fieldDefs.add(new FilterField("sale_price", R.string.text_coin_sale_price, FieldType2.ftFloat, 24));
        fieldDefs.add(new FilterField("sale_date", R.string.text_coin_sale_date, FieldType2.ftDate, 25));
        fieldDefs.add(new FilterField("price", R.string.text_coin_price, FieldType2.ftFloat, 26));

        fieldDefs.add(new FilterField("catalog", R.string.text_coin_catalog, FieldType2.ftCatalog, 34));
        fieldDefs.add(new FilterField("catalog_num", R.string.text_coin_catalog_num, FieldType2.ftString, 35));
        fieldDefs.add(new FilterField("link", R.string.text_coin_link, FieldType2.ftString, 36));

        fieldDefs.add(new FilterField("nominali", R.string.text_coin_nominal, FieldType2.ftFloat, 39));
        fieldDefs.add(new FilterField("s_year", R.string.text_coin_s_year, FieldType2.ftString, 40));
        fieldDefs.add(new FilterField("add_date", R.string.text_coin_add_date_short, FieldType2.ftDate, 41));

        fieldDefs.add(new FilterField("region", R.string.text_coin_region, FieldType2.ftRegion, 45));
        fieldDefs.add(new FilterField("series", R.string.text_coin_series, FieldType2.ftSeries, 46));
        fieldDefs.add(new FilterField("ruler", R.string.text_coin_ruler, FieldType2.ftRuler, 47));

        // virtual fields

        fieldDefs.add(new FilterField("virtual1", R.string.text_coin_full_name, FieldType2.ftString, 37, false, false, false, true));
        // position and label are set on the last element of the list, so each of these lines must
        // directly follow the add it belongs to. For the virtual fields, position holds a second
        // string resource id.
        fieldDefs.get(fieldDefs.size() - 1).position = R.string.text_coin_full_name_;

        fieldDefs.add(new FilterField("virtual2", R.string.text_coin_catalog_and_num, FieldType2.ftString, 38, false, false, false, true));
        fieldDefs.get(fieldDefs.size() - 1).position = R.string.text_coin_catalog_and_num_;

        fieldDefs.add(new FilterField("virtual3", R.string.text_coin_catalog_num_and_safety, FieldType2.ftString, 42, false, false, false, true));
        fieldDefs.get(fieldDefs.size() - 1).position = R.string.text_coin_catalog_num_and_safety_;

        fieldDefs.add(new FilterField("virtual4", R.string.obverse_photo_location, FieldType2.ftString, 43, true, true, false, true));
        fieldDefs.get(fieldDefs.size() - 1).position = R.string.text_coin_obverse;
        // Ties the virtual photo-location field to the obverse image column by its column name.
        // virtual5 below does the same for reverse.
        fieldDefs.get(fieldDefs.size() - 1).label = "obverse";

        fieldDefs.add(new FilterField("virtual5", R.string.reverse_photo_location, FieldType2.ftString, 44, true, true, false, true));
        fieldDefs.get(fieldDefs.size() - 1).position = R.string.text_coin_reverse;
        fieldDefs.get(fieldDefs.size() - 1).label = "reverse";

        // special fields

        fieldDefs.add(new FilterField("_id", R.string.text_coin_id, FieldType2.ftInteger, 0, false, true, true));

        // The two loaders must run after every definition is in place. loadCoinFields sets
        // editable flags and the static shown flags, and loadShownFields then assigns display
        // positions.
        loadCoinFields();
        loadShownFields();
    }

    /**
     * Rebuilds the current filter against the current field set. The old filter is copied first
     * because clearFields empties it. Then one blank field is added for each editable, filterable
     * definition, and any values and comparison types are carried over from the copy by column
     * name. A field that is no longer editable is dropped along with its values.
     */
    @Override
    public void initFilters() {
        FilterItem src = getFilterItem().copy();
        getFilterItem().clearFields();
        Resources res = context.getResources();
        for (FilterField ff : fieldDefs) {
            boolean editable = ff.editable;
            boolean filterable = ff.filterable;
            if (editable && filterable) {
                FilterFieldItem field = new FilterFieldItem(0, src.id, res.getString(ff.length), ff.name, ff.fieldType, "", "", 0, 0);
                FilterFieldItem field_ = src.findField(ff.name);
                if (field_ != null) {
                    field.value1 = field_.value1;
                    field.value2 = field_.value2;
                    field.setType1(field_.getType1());
                    field.setType2(field_.getType2());
                }
                getFilterItem().addField(field);
            }
        }
        getFilterItem().sortFields();
    }

    @Override
    public void initDefaults() {
        // Selects every coin column plus one name column per lookup table. LEFT OUTER JOIN keeps
        // coins that have no or dangling references, with NULL in the joined columns. The
        // A-numbers used here are repeated literally in buildSortList, so renumbering an alias
        // means changing both places. The query has no WHERE clause, and loadCoin relies on that
        // when it appends its own.
        String baseQueryBuilder =
                "SELECT A1._id, " +
                        "A1.name, " +
                        "A1.name_, " +
                        "A1.nominali, " +
                        "A1.year, " +
                        "A1.chars, " +
                        "A1.chars_, " +
                        "A1.obverse, " +
                        "A1.obverse_, " +
                        "A1.obverse_is_link, " +
                        "A1.reverse, " +
                        "A1.reverse_, " +
                        "A1.reverse_is_link, " +
                        "A1.price, " +
                        "A1.buy_price, " +
                        "A1.buy_date, " +
                        "A1.add_date, " +
                        "A1.sale_price, " +
                        "A1.sale_date, " +
                        "A1.from_year, " +
                        "A1.to_year, " +
                        "A1.circulation, " +
                        "A1.edge_inscription, " +
                        "A1.edge_inscription_, " +
                        "A1.metal_probe, " +
                        "A1.metal_probe_, " +
                        "A1.mass, " +
                        "A1.diameter, " +
                        "A1.width, " +
                        "A1.height, " +
                        "A1.thickness, " +
                        "A1.country, " +
                        "A1.metal, " +
                        "A1.status, " +
                        "A1.category, " +
                        "A1.safety, " +
                        "A1.munit, " +
                        "A1.region, " +
                        "A1.series, " +
                        "A1.mint, " +
                        "A1.ruler, " +
                        "A1.place, " +
                        "A1.album, " +
                        "A1.catalog, " +
                        "A1.catalog_num, " +
                        "A1.catalog_num_, " +
                        "A1.link, " +
                        "A1.duplicates, " +
                        "A1.s_year, " +
                        "A1.s_year_, " +
                        "A1.form, " +
                        "A1.rarity, " +
                        "A1.obv_to_rev, " +
                        "A1.edge, " +
                        "A1.description, " +
                        "A1.description_, " +
                        "A2.name AS " + CountryTable.buildCountryKey("name") + ", " +
                        "A2.description AS " + CountryTable.buildCountryKey("description") + ", " +
                        "A3.name AS " + MetalTable.prefixKey("name") + ", " +
                        "A3.short_name AS " + MetalTable.prefixKey("short_name") + ", " +
                        "A4.name AS " + SafetyTable.safetyKey("name") + ", " +
                        "A4.name_long AS " + SafetyTable.safetyKey("name_long") + ", " +
                        "A5.name AS " + MunitTable.munitColumn("name") + ", " +
                        "A12.name AS " + RegionTable.regionKey("name") + ", " +
                        "A13.name AS " + SeriesTable.withSeriesPrefix("name") + ", " +
                        "A14.name AS " + RulerTable.prefixedName("name") + ", " +
                        "A6.name AS " + PlaceTable.placeKey("name") + ", " +
                        "A7.name AS " + CategoryTable.categoryKey("name") + ", " +
                        "A8.name AS " + StatusTable.toStatusKey("name") + ", " +
                        "A9.name AS " + MintList.mintKey("name") + ", " +
                        "A10.name AS " + AlbumTable.toAlbumKey("name") + ", " +
                        "A10.img AS " + AlbumTable.toAlbumKey("img") + ", " +
                        "A11.name AS " + CatalogTable.tableNameFor("name") + "  FROM coin A1  " +
                        "LEFT OUTER JOIN country A2  ON A1.country = A2._id " +
                        "LEFT OUTER JOIN metal A3  ON A1.metal = A3._id " +
                        "LEFT OUTER JOIN safety A4  ON A1.safety = A4._id " +
                        "LEFT OUTER JOIN munit A5  ON A1.munit = A5._id " +
                        "LEFT OUTER JOIN place A6  ON A1.place = A6._id " +
                        "LEFT OUTER JOIN category A7  ON A1.category = A7._id " +
                        "LEFT OUTER JOIN status A8  ON A1.status = A8._id " +
                        "LEFT OUTER JOIN mint A9  ON A1.mint = A9._id " +
                        "LEFT OUTER JOIN album A10  ON A1.album = A10._id " +
                        "LEFT OUTER JOIN catalog A11  ON A1.catalog = A11._id " +
                        "LEFT OUTER JOIN region A12  ON A1.region = A12._id " +
                        "LEFT OUTER JOIN series A13  ON A1.series = A13._id " +
                        "LEFT OUTER JOIN ruler A14  ON A1.ruler = A14._id";
        // Stored through BaseTable. Other code appends WHERE and ORDER BY to it, as loadCoin does.
        setBaseQuery(baseQueryBuilder);
    }

    /**
     * Restores the ORDER BY that saveSortOrder stored, or sorts by coin name when nothing has been
     * saved yet.
     */
    @Override
    public void initSortOrder() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        setOrderBy(preferences.getString("coinSortOrder", "A1.name"));
    }

    /**
     * Always returns a new empty list. No query is run here.
     */
    @Override
    public ArrayList<HashMap<String, String>> queryRows() {
        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        return result;
    }

    /**
     * Builds a blank filter (id 0) offering each editable, filterable field with empty values,
     * sorted by FilterItem's own rule. Unlike initFilters, nothing is carried over from an
     * existing filter.
     */
    FilterItem buildSql() {
        FilterItem sql = new FilterItem(context, 0);
        Resources res = context.getResources();
        for (FilterField ff : fieldDefs) {
            if (ff.editable && ff.filterable)
                sql.addField(new FilterFieldItem(0, 0, res.getString(ff.length), ff.name, ff.fieldType, "", "", 0, 0));
        }
        sql.sortFields();
        return sql;
    }

    /**
     * The first entry is a default GroupItem. Next come the plain fields that are editable,
     * filterable, not searchable and not of a special type, keyed by their raw column name. After
     * that, each lookup field that is editable is added under its joined name alias, so grouping
     * shows names instead of ids. The whole list is then sorted.
     */
    GroupList buildGroupList() {
        GroupList list = new GroupList();
        list.addGroup(new GroupItem());
        Resources res = context.getResources();
        for (FilterField ff : fieldDefs) {
            if (!ff.isSpecialType() && ff.editable && ff.filterable && !ff.searchable)
                list.addGroup(new GroupItem(res.getString(ff.length), ff.name));
        }
        FilterField ff = findFieldByName("country");
        if (ff != null && ff.editable)
            list.addGroup(new GroupItem(res.getString(ff.length), CountryTable.buildCountryKey("name")));
        ff = findFieldByName("metal");
        if (ff != null && ff.editable)
            list.addGroup(new GroupItem(res.getString(ff.length), MetalTable.prefixKey("name")));
        ff = findFieldByName("safety");
        if (ff != null && ff.editable)
            list.addGroup(new GroupItem(res.getString(ff.length), SafetyTable.safetyKey("name")));
        ff = findFieldByName("munit");
        if (ff != null && ff.editable)
            list.addGroup(new GroupItem(res.getString(ff.length), MunitTable.munitColumn("name")));
        ff = findFieldByName("place");
        if (ff != null && ff.editable)
            list.addGroup(new GroupItem(res.getString(ff.length), PlaceTable.placeKey("name")));
        ff = findFieldByName("category");
        if (ff != null && ff.editable)
            list.addGroup(new GroupItem(res.getString(R.string.text_coin_category), CategoryTable.categoryKey("name")));
        ff = findFieldByName("status");
        if (ff != null && ff.editable)
            list.addGroup(new GroupItem(res.getString(ff.length), StatusTable.toStatusKey("name")));
        ff = findFieldByName("mint");
        if (ff != null && ff.editable)
            list.addGroup(new GroupItem(res.getString(ff.length), MintList.mintKey("name")));
        ff = findFieldByName("album");
        if (ff != null && ff.editable)
            list.addGroup(new GroupItem(res.getString(ff.length), AlbumTable.toAlbumKey("name")));
        ff = findFieldByName("catalog");
        if (ff != null && ff.editable)
            list.addGroup(new GroupItem(res.getString(ff.length), CatalogTable.tableNameFor("name")));
        // Form, edge, obv_to_rev and rarity have no joined table in the base query, so they group
        // by their raw column.
        ff = findFieldByName("form");
        if (ff != null && ff.editable)
            list.addGroup(new GroupItem(res.getString(R.string.text_coin_form), "form"));
        ff = findFieldByName("edge");
        if (ff != null && ff.editable)
            list.addGroup(new GroupItem(res.getString(R.string.text_coin_edge), "edge"));
        ff = findFieldByName("obv_to_rev");
        if (ff != null && ff.editable)
            list.addGroup(new GroupItem(res.getString(R.string.text_coin_obv_to_rev), "obv_to_rev"));
        ff = findFieldByName("rarity");
        if (ff != null && ff.editable)
            list.addGroup(new GroupItem(res.getString(R.string.text_coin_rarity), "rarity"));
        ff = findFieldByName("region");
        if (ff != null && ff.editable)
            list.addGroup(new GroupItem(res.getString(ff.length), RegionTable.regionKey("name")));
        ff = findFieldByName("series");
        if (ff != null && ff.editable)
            list.addGroup(new GroupItem(res.getString(ff.length), SeriesTable.withSeriesPrefix("name")));
        ff = findFieldByName("ruler");
        if (ff != null && ff.editable)
            list.addGroup(new GroupItem(res.getString(ff.length), RulerTable.prefixedName("name")));
        list.sortGroups();
        return list;
    }

    /**
     * Same selection rule as buildGroupList, plus _id, which is admitted by name. Plain columns
     * get the A1 prefix so they stay unambiguous next to the joined tables' name columns. The
     * value stored in each SortItem is an ORDER BY expression, and saveSortOrder persists it
     * as-is.
     */
    SortList buildSortList() {
        SortList list = new SortList();
        list.add(new SortItem());
        Resources res = context.getResources();
        for (FilterField ff : fieldDefs) {
            if ((!ff.isSpecialType() && ff.editable && ff.filterable && !ff.searchable) || ff.name.equals("_id"))
                list.add(new SortItem(res.getString(ff.length), "A1." + ff.name));
        }
        FilterField ff = findFieldByName("country");
        if (ff != null && ff.editable)
            list.add(new SortItem(res.getString(ff.length), "A2.name"));
        ff = findFieldByName("metal");
        // Metal is the only lookup offered twice: by full name and by short name (A3.short_name).
        if (ff != null && ff.editable) {
            list.add(new SortItem(res.getString(ff.length), "A3.name"));
            list.add(new SortItem(res.getString(R.string.text_coin_metal_short), "A3.short_name"));
        }
        ff = findFieldByName("safety");
        if (ff != null && ff.editable)
            list.add(new SortItem(res.getString(ff.length), "A4.name"));
        ff = findFieldByName("munit");
        if (ff != null && ff.editable)
            list.add(new SortItem(res.getString(ff.length), "A5.name"));
        ff = findFieldByName("place");
        if (ff != null && ff.editable)
            list.add(new SortItem(res.getString(ff.length), "A6.name"));
        ff = findFieldByName("category");
        if (ff != null && ff.editable)
            list.add(new SortItem(res.getString(R.string.text_coin_category), "A7.name"));
        ff = findFieldByName("status");
        if (ff != null && ff.editable)
            list.add(new SortItem(res.getString(ff.length), "A8.name"));
        ff = findFieldByName("mint");
        if (ff != null && ff.editable)
            list.add(new SortItem(res.getString(ff.length), "A9.name"));
        ff = findFieldByName("album");
        if (ff != null && ff.editable)
            list.add(new SortItem(res.getString(ff.length), "A10.name"));
        ff = findFieldByName("catalog");
        if (ff != null && ff.editable)
            list.add(new SortItem(res.getString(ff.length), "A11.name"));
        ff = findFieldByName("region");
        if (ff != null && ff.editable)
            list.add(new SortItem(res.getString(ff.length), "A12.name"));
        ff = findFieldByName("series");
        if (ff != null && ff.editable)
            list.add(new SortItem(res.getString(ff.length), "A13.name"));
        ff = findFieldByName("ruler");
        if (ff != null && ff.editable)
            list.add(new SortItem(res.getString(ff.length), "A14.name"));

        list.sort();
        return list;
    }

    StatItemList buildStatList() {
        StatItemList list = new StatItemList();
        Resources res = context.getResources();
        // Parallel to fieldTypes: the entry at position i is classified by fieldTypes[i]. For
        // example, "mass" at 4 pairs with ftMass and "nominali" at 8 with ftNominal. Both arrays
        // must keep the same length and order, or fields get the wrong type or the loop throws
        // ArrayIndexOutOfBoundsException.
        String [] statFields = {
                "buy_price",
                "diameter",
                "height",
                "width",
                "mass",
                "price",
                "sale_price",
                "thickness",
                "nominali",
                "duplicates"
        };

        FieldType [] fieldTypes = {
                FieldType.ftPrice,
                FieldType.ftSize,
                FieldType.ftSize,
                FieldType.ftSize,
                FieldType.ftMass,
                FieldType.ftPrice,
                FieldType.ftPrice,
                FieldType.ftSize,
                FieldType.ftNominal,
                FieldType.ftQuantity
        };

        // Fields the user has made non-editable are left out, so the list can be shorter than the
        // arrays.
        for (int i = 0; i < statFields.length; i++) {
            FilterField ff = findFieldByName(statFields[i]);
            if (ff != null && ff.editable)
                list.addItem(new StatItem(res.getString(ff.length), ff.name, fieldTypes[i]));
        }

        list.sortItems();
        return list;
    }

    String serializeFieldsToPrint () {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        StringBuilder sb = new StringBuilder();
        String delimiter = ";";
        Set<String> set = prefs.getStringSet("fields2print", null);
        List<IntPair> list = new ArrayList<>();
        if (set != null) {
            String [] data;
            int order, index;
            for (String val : set) {
                data = val.split("@@@");
                if (data.length == 3) {
                    try {
                        if (data[2].equalsIgnoreCase("1")) {
                            order = Integer.parseInt(data[0]);
                            index = Integer.parseInt(data[1]);
                            list.add(new IntPair(order, index));
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        Collections.sort(list);
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i).second);
            sb.append(delimiter);
        }
        return sb.toString();
    }

    /**
     * Persists the current ORDER BY expression under the key that initSortOrder reads back.
     */
    void saveSortOrder() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("coinSortOrder", getOrderClause());
        editor.apply();
    }

    /**
     * The "coin_fields" set lists the column numbers of optional fields to enable. Slot 0 of
     * indexes is filled with 0 before the others, and the stored values fill slots 1 onward. A
     * non-numeric entry makes parseInt throw NumberFormatException out of this method.
     */
    void loadCoinFields () {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> set = preferences.getStringSet("coin_fields", null);
        int [] indexes;
        if (set != null) {
            indexes = new int[set.size() + 1];
            int i = 1;
            for (String val : set) {
                indexes[i] = Integer.parseInt(val);
                i++;
            }
        }
        else
            indexes = new int[1];
        indexes[0] = 0;

        // Only fields with a positive columnIndex that are not sortable are switched. Each is
        // turned off, then back on if its columnIndex appears in indexes. For example, with the
        // set {"45"}, a field with columnIndex 45 stays editable and one with 46 does not. With no
        // stored set, every such field becomes non-editable. Fields with columnIndex 0, or
        // sortable ones, keep the flags they were built with.
        for (FilterField ff : fieldDefs) {
            if (ff.columnIndex > 0 && !ff.sortable) {
                ff.setEditable(false);
                for (int index : indexes) {
                    if (ff.columnIndex == index) {
                        ff.setEditable(true);
                        break;
                    }
                }
            }
        }
        // Must come after the loop above, because isFieldShown reads the editable flags that the
        // loop just set.
        charsShown = isFieldShown("chars");
        massShown = isFieldShown("mass");
        diameterShown = isFieldShown("diameter");
        widthShown = isFieldShown("width");
        heightShown = isFieldShown("height");
        thicknessShown = isFieldShown("thickness");
        formShown = isFieldShown("form");
        obvToRevShown = isFieldShown("obv_to_rev");
        munitShown = isFieldShown("munit");
        metalShown = isFieldShown("metal");
        categoryShown = isFieldShown("category");
        rarityShown = isFieldShown("rarity");
        mintShown = isFieldShown("mint");
        placeShown = isFieldShown("place");
        statusShown = isFieldShown("status");
        edgeShown = isFieldShown("edge");
        buyDateShown = isFieldShown("buy_date");
        saleDateShown = isFieldShown("sale_date");
        metalProbeShown = isFieldShown("metal_probe");
        circulationShown = isFieldShown("circulation");
        fromYearShown = isFieldShown("from_year");
        toYearShown = isFieldShown("to_year");
        descriptionShown = isFieldShown("description");
        edgeInscriptionShown = isFieldShown("edge_inscription");
        buyPriceShown = isFieldShown("buy_price");
        salePriceShown = isFieldShown("sale_price");
        priceShown = isFieldShown("price");
        duplicatesShown = isFieldShown("duplicates");
        catalogShown = isFieldShown("catalog");
        catalogNumShown = isFieldShown("catalog_num");
        linkShown = isFieldShown("link");
        nominalShown = isFieldShown("nominali");
        sYearShown = isFieldShown("s_year");
        addDateShown = isFieldShown("add_date");
        virtual4Shown = isFieldShown("virtual4");
        virtual5Shown = isFieldShown("virtual5");
        regionShown = isFieldShown("region");
        seriesShown = isFieldShown("series");
        rulerShown = isFieldShown("ruler");
    }

    /**
     * Each "coin_shown_fields" entry is an order and a column number joined by "@@@". Entries that
     * do not split into exactly two numeric parts are skipped silently.
     */
    void loadShownFields () {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> set = prefs.getStringSet("coin_shown_fields", null);
        List<IntPair> list = new ArrayList<>();
        if (set != null) {
            String [] data;
            int order, index;
            for (String val : set) {
                data = val.split("@@@");
                if (data.length == 2) {
                    try {
                        order = Integer.parseInt(data[0]);
                        index = Integer.parseInt(data[1]);
                        list.add(new IntPair(order, index));
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Every field with a positive columnIndex is first reset to index 0, then given order + 1
        // from the first pair naming its column. For example, "0@@@7" puts the field with
        // columnIndex 7 at index 1. Adding 1 keeps 0 free to mean "not placed". Pairs whose column
        // number is 0 are ignored.
        for (FilterField ff : fieldDefs) {
            if (ff.columnIndex > 0) {
                ff.setIndex(0);
                for (IntPair el : list) {
                    int sValue = el.second;
                    if (sValue != 0) {
                        if (ff.columnIndex == sValue) {
                            ff.setIndex(el.first + 1);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a new filter with the source's id, album, name and new-flag, and adds one field per
     * editable, filterable definition. Values and comparison types are copied from the source by
     * column name. Each new field records the new filter's id. Source fields whose definition is
     * no longer editable or filterable are not copied.
     */
    FilterItem copyFilterItem(FilterItem src) {
        FilterItem filter = new FilterItem(context, src.id, src.albumId, src.name, src.isNew);
        FilterFieldItem f;
        FilterFieldItem f_;
        Resources res = context.getResources();
        for (FilterField ff : fieldDefs)
            if (ff.editable && ff.filterable) {
                f = new FilterFieldItem(0, filter.id, res.getString(ff.length), ff.name, ff.fieldType, "", "", 0, 0);
                f_ = src.findField(ff.name);
                if (f_ != null) {
                    f.value1 = f_.value1;
                    f.value2 = f_.value2;
                    f.setType1(f_.getType1());
                    f.setType2(f_.getType2());
                }
                filter.addField(f);
            }
        filter.sortFields();
        return filter;
    }

    /**
     * Refreshes each given item's label and type from the current stat list, matched by code, and
     * logs every update. Items whose code is not found there are left as they are. The same list
     * is returned, changed in place.
     */
    StatItemList updateStatItems(StatItemList items) {
        StatItemList all = buildStatList();
        int index = 0;
        for (StatItem si : items.getItems()) {
            index = all.indexOfName(si.code);
            if (index >= 0) {
                si.label = all.getItem(index).label;
                si.type = all.getItem(index).type;
                FileUtils.logDebug(si.code+" :" + si.label + ":" + si.type.toString());
            }
        }
        return items;
    }

    /**
     * The user filter's clause comes from the argument, not from the copy just made. Parts are
     * joined with AND in a fixed order: album, primary filter, user filter. For example, default
     * album 3, primary "A1.place=2" and user "A1.year>1900" give "A1.album=3 AND A1.place=2 AND
     * A1.year>1900". A default album rowId of 0 adds no album condition, and if nothing applies
     * the clause is empty.
     */
    @Override
    public void setFilterItem(FilterItem filterItem) {
        getFilterItem().copyFrom(filterItem);
        String currentFilterExp = filterItem.toWhereClause().trim();
        String albumFilterExp_ = (settings.getAlbumDefault().rowId == 0) ? "" : "A1.album=" + settings.getAlbumDefault().rowId;
        String locationFilterExp = (settings.primaryFilter.filtered) ? settings.primaryFilter.toWhereClause() : "";

        // When both the album and primary-filter parts exist, they are merged first so that the
        // user clause is appended only once.
        if (!albumFilterExp_.isEmpty() && !locationFilterExp.isEmpty()) {
            albumFilterExp_ += " AND " + locationFilterExp;
            if (!currentFilterExp.isEmpty())
                currentFilterExp = albumFilterExp_ + " AND " + currentFilterExp;
            else
                currentFilterExp = albumFilterExp_;
        }
        else {
            if (!albumFilterExp_.isEmpty()) {
                if (!currentFilterExp.isEmpty())
                    currentFilterExp = albumFilterExp_ + " AND " + currentFilterExp;
                else
                    currentFilterExp = albumFilterExp_;
            } else if (!locationFilterExp.isEmpty()) {
                if (!currentFilterExp.isEmpty())
                    currentFilterExp = locationFilterExp + " AND " + currentFilterExp;
                else
                    currentFilterExp = locationFilterExp;
            } else if (currentFilterExp.isEmpty()) {
                currentFilterExp = "";
            }
        }
        setWhereClause(currentFilterExp);
    }

    /**
     * Reads one coin through the full joined base query, so the lookup names come along with it.
     * The current WHERE clause is not applied here. An id with no row yields a blank CoinItem
     * rather than null. The cursor is closed whether or not a row was found.
     */
    CoinItem loadCoin(Database db, long coinId) {
        CoinItem coin = null;
        Cursor c = db.rawQuery(getBaseQuery() + " WHERE A1._id=" + coinId);
        if (c.moveToFirst())
            coin = new CoinItem(c);
        else
            coin = new CoinItem();
        c.close();
        return coin;
    }

    @Override
    public String[] getColumns() {
        // Column names here must match those selected in initDefaults and the field names defined
        // in initColumns. The trailing-underscore columns are selected alongside their base
        // columns but have no field definitions. The indexes cover lookup by name, by country and
        // by album. The AFTER DELETE trigger removes a coin's photo rows, matched on _coin_id,
        // whenever that coin is deleted.
        return new String[] {
                "CREATE TABLE coin (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "name TEXT," +
                        "name_ TEXT," +

                        "nominali REAL," +
                        "year INTEGER," +
                        "chars TEXT," +
                        "chars_ TEXT," +

                        "obverse TEXT," +
                        "obverse_ TEXT," +
                        "obverse_is_link INTEGER," +
                        "reverse TEXT," +
                        "reverse_ TEXT," +
                        "reverse_is_link INTEGER," +

                        "from_year INTEGER," +
                        "to_year INTEGER," +
                        "circulation INTEGER," +

                        "edge_inscription TEXT," +
                        "edge_inscription_ TEXT," +

                        "metal_probe TEXT," +
                        "metal_probe_ TEXT," +

                        "mass REAL," +
                        "description TEXT," +
                        "description_ TEXT," +

                        "diameter REAL," +
                        "width REAL," +
                        "height REAL," +
                        "thickness REAL," +

                        "price REAL," +
                        "buy_price REAL," +
                        "buy_date INTEGER," +
                        "sale_price REAL," +
                        "sale_date INTEGER," +

                        "country INTEGER," +
                        "munit INTEGER," +
                        "mint INTEGER," +
                        "region INTEGER," +
                        "series INTEGER," +
                        "ruler INTEGER," +
                        "metal INTEGER," +
                        "form INTEGER," +
                        "edge INTEGER," +
                        "obv_to_rev INTEGER," +
                        "rarity INTEGER," +
                        "place INTEGER," +
                        "safety INTEGER," +
                        "category INTEGER," +
                        "status INTEGER," +
                        "album INTEGER," +
                        "catalog INTEGER," +

                        "catalog_num TEXT," +
                        "catalog_num_ TEXT," +

                        "link TEXT," +
                        "s_year TEXT," +
                        "s_year_ TEXT," +
                        "add_date INTEGER," +
                        "duplicates INTEGER);",

                "CREATE INDEX idx_coin_name on coin (name)",
                "CREATE INDEX idx_coin_country on coin (country,name)",
                "CREATE INDEX idx_coin__name on coin (album,name)",
                "CREATE INDEX idx_coin__nominal on coin (album,nominali)",
                "CREATE INDEX idx_coin__country on coin (album,country,name)",

                "CREATE TRIGGER coin_ad AFTER DELETE ON coin FOR EACH ROW BEGIN DELETE FROM photo WHERE _coin_id = OLD._id; END;"
        };
    }

    /**
     * Primary key column, also used by loadCoin's WHERE and by the "_id" field definition.
     */
    @Override
    public String getKeyColumn() {
        return "_id";
    }

    /**
     * Table name, which must match the CREATE TABLE statement and the "coin A1" in the base query.
     */
    @Override
    public String getBaseTable() {
        return "coin";
    }
}
