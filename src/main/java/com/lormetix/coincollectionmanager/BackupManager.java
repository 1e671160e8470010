/*
 * Backs up and restores the coin collection. A backup copies the default shared preferences file,
 * every photo file and an XML dump of the database tables into one folder on external storage,
 * then writes a "v" marker file holding the backup time; with Google Drive storage that folder is
 * zipped, uploaded and removed. Recovery reverses the steps: for Drive it downloads and unzips the
 * archive, then requires the "v" marker, restores preferences, copies prefixed photos back,
 * deletes matching thumbnails, and finally empties the tables and reinserts the rows parsed from
 * the XML. Both run as AsyncTasks that hold the manager weakly, show a progress dialog, lock the
 * screen orientation and end with an OkDialogFragment whose callback reports success to the
 * listener. The context passed in must be a SettingsActivity, because both tasks cast it to
 * Activity and to SettingsActivity.
 */
package com.lormetix.coincollectionmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Xml;

import com.lormetix.common.AndroidUtils;
import com.lormetix.common.AppConstants;
import com.lormetix.common.CheckedItemRegistry;
import com.lormetix.common.DateUtils;
import com.lormetix.common.DriveHelper;
import com.lormetix.common.FileUtils;
import com.lormetix.common.OkDialogFragment;
import com.lormetix.common.PrefsCopier;
import com.lormetix.common.ResultListener;
import com.lormetix.common.StorageType;
import com.lormetix.common.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds what both background tasks need: the context, the storage choice, the Drive helper, the
 * result listener and the database. Each start call creates a new task, and the task reads these
 * fields through a weak reference. The caller therefore has to keep this manager reachable until
 * the result dialog is shown. If the manager is collected first, the task steps quietly skip their
 * work.
 */
class BackupManager {

    /**
     * Used for resources, dialogs and app folders. The tasks cast it to Activity for orientation
     * locking and to SettingsActivity for the fragment manager, so any other context type fails at
     * those casts.
     */
    private Context context;
    /**
     * Chooses the working folder. rtGoogleDrive uses APP_NAME/temp, which holds a scratch copy
     * that is zipped or unzipped; any other value uses APP_NAME/backup, which is itself the
     * backup.
     */
    private StorageType storageType;
    /**
     * May be null. Recovery from Drive then returns at once with an empty error message and
     * success false. Backup to Drive still zips the folder but skips the upload and reports
     * success.
     */
    private DriveHelper driveHelper;
    /**
     * Read only inside the result dialog's callback in onPostExecute, so it can be set after a
     * task has been started.
     */
    private ResultListener listener;
    /**
     * Shared Database instance, taken once in the constructor. Both the XML writer and the reader
     * use it.
     */
    private Database database;

    BackupManager(Context context, StorageType storageType, DriveHelper driveHelper) {
        this.context = context;
        this.database = Database.getInstance(context);
        this.storageType = storageType;
        this.driveHelper = driveHelper;
    }

    /**
     * Starts a fresh RecoveryTask on each call. No state in this manager tracks whether a task is
     * already running.
     */
    void startRecovery() {
        new RecoveryTask(this).execute();
    }

    /**
     * The listener receives the task's success flag only after the result dialog reports back
     * through its contentListener.
     */
    void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Starts a fresh BackupTask on each call. The folder it writes is emptied at its start.
     */
    void startBackup() {
        new BackupTask(this).execute();
    }

    // Write DB table
    private void writeTable(XmlSerializer serializer, String tableName) throws IllegalArgumentException, IllegalStateException, IOException {
        // Writes one table as a wrapper element named "_" + table holding one element per row,
        // with every column as an attribute. For example, a metal row (1, "Gold", "Au") becomes
        // <metal _id="1" name="Gold" short_name="Au"/> inside <_metal>. An empty table yields an
        // empty wrapper. The reader matches only row element names, so the "_" wrappers are
        // skipped there.
        serializer.startTag("", "_" + tableName);
        // The table name is concatenated into the SQL. The only callers pass fixed names from
        // writeDatabaseXml.
        Cursor cursor = database.rawQuery("select * from " + tableName);
        // Attribute names are taken straight from the cursor's column names, so they match the
        // database schema exactly. This includes the upper-cased helper columns, which the reader
        // ignores and rebuilds.
        String[] columns = cursor.getColumnNames();
        if (cursor.moveToFirst()) {
            String value;
            do {
                serializer.startTag("", tableName);
                for (int i = 0; i < columns.length; i++) {
                    value = Database.getStringAt(cursor, i);
                    serializer.attribute("", columns[i], value);
                }
                serializer.endTag("", tableName);
            } while (cursor.moveToNext());
        }
        cursor.close();
        serializer.endTag("", "_" + tableName);
    }

    // Write DB table with file names
    private void writeTableWithFiles(XmlSerializer serializer, String tableName, String[] fileFields, String[] linkFields) throws IllegalArgumentException, IllegalStateException, IOException {
        // Like writeTable, but file columns that are not links are stored relative to the external
        // storage root, so a restore can rebuild them under the root that is current at that time.
        // For example, if the root is "/storage/emulated/0", the prefix "/storage/emulated/0/" has
        // length 20. Then "/storage/emulated/0/CCM/o_1.jpg" is written as "CCM/o_1.jpg".
        String externalStoragePath = FileUtils.getExternalStoragePath() + "/";
        int externalStoragePathLength = externalStoragePath.length();

        // Debug logging of the prefix and its length, which is used to cut it off below.
        FileUtils.logDebug(externalStoragePath);
        FileUtils.logDebug(String.valueOf(externalStoragePathLength));

        serializer.startTag("", "_" + tableName);
        Cursor cursor = database.rawQuery("select * from " + tableName);
        String[] columns = cursor.getColumnNames();
        if (cursor.moveToFirst()) {
            String value;
            String compacted;
            boolean isLink;
            do {
                serializer.startTag("", tableName);
                for (int i = 0; i < columns.length; i++) {
                    FileUtils.logDebug(columns[i]);
                    value = Database.getStringAt(cursor, i);
                    FileUtils.logDebug(value);
                    // fileFields and linkFields are parallel arrays. linkFields[j] names the
                    // column whose value 1 marks fileFields[j] as a link, and an empty entry means
                    // that field is never treated as a link, as for the album image.
                    for (int j = 0; j < fileFields.length; j++) {
                        if (columns[i].equalsIgnoreCase(fileFields[j])) {
                            // The link flag is read by column name from the same cursor row, so it
                            // does not depend on the order of the columns.
                            if (!TextUtils.isEmpty(linkFields[j]))
                                isLink = Database.getIntColumn(cursor, linkFields[j]) == 1;
                            else
                                isLink = false;
                            // Link values are written exactly as stored. Only non-link values are
                            // resolved to a file path through getPathFromUri.
                            if (!isLink) {
                                String path = FileUtils.getPathFromUri(context, value);
                                // A value is shortened only when it resolves to a path under the
                                // storage root. Otherwise the column value is written unchanged.
                                if (path != null && path.startsWith(externalStoragePath)) {
                                    value = path;
                                    // Drops the root plus its trailing slash. The reader adds the
                                    // slash back with externalStoragePath + "/" + value.
                                    value = value.substring(externalStoragePathLength);
                                }
                            }
                            // Stops after the first matching file field, so each column is checked
                            // against at most one link flag.
                            break;
                        }
                    }
                    // Every column is written, whether or not it was rewritten above, so the row
                    // keeps all its attributes.
                    serializer.attribute("", columns[i], value);
                }
                serializer.endTag("", tableName);
            } while (cursor.moveToNext());
        }
        cursor.close();
        serializer.endTag("", "_" + tableName);
    }

    private void writeDatabaseXml(File file) throws IOException {
        // Builds the whole database dump under one root element named APP_NAME + "_database". The
        // reader collects every table before it inserts anything, so the order of tables here does
        // not constrain recovery.
        XmlSerializer serializer = Xml.newSerializer();
        FileWriter fileWriter = new FileWriter(file);
        try {
            // The FileWriter is closed in the finally block even if serializing throws. A partial
            // file can then remain, and BackupTask reports the exception.
            serializer.setOutput(fileWriter);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", AppConstants.APP_NAME + "_database");
            writeTable(serializer, "country");
            writeTable(serializer, "category");
            writeTable(serializer, "metal");
            writeTable(serializer, "place");
            writeTable(serializer, "safety");
            writeTable(serializer, "status");
            writeTable(serializer, "munit");
            writeTable(serializer, "mint");
            writeTable(serializer, "region");
            writeTable(serializer, "series");
            writeTable(serializer, "ruler");
            writeTable(serializer, "catalog");
            writeTable(serializer, "filter");
            writeTable(serializer, "filter_field");
            // Album images have no link column, so the empty linkFields entry always takes the
            // relative-path branch.
            writeTableWithFiles(serializer, "album", new String[]{"img"}, new String[]{""});
            // Each coin has two file columns, obverse and reverse, each paired with its own link
            // flag.
            writeTableWithFiles(serializer, "coin", new String[]{"obverse", "reverse"}, new String[]{"obverse_is_link", "reverse_is_link"});
            // Photo rows keep their file in "_file", flagged by "_is_link". The same
            // underscore-prefixed names are read back in readDatabaseXml.
            writeTableWithFiles(serializer, "photo", new String[]{"_file"}, new String[]{"_is_link"});
            serializer.endTag("", AppConstants.APP_NAME + "_database");
            serializer.endDocument();
        } finally {
            fileWriter.close();
        }
    }

    /**
     * Restores the tables from the dump written by writeDatabaseXml, then adds saved filters from
     * the optional filters file. When the dump does not exist it returns at once without touching
     * the tables. RecoveryTask then still reports success, with preferences and photos already
     * restored. FileNotFound and parser errors are wrapped in RuntimeException. Other IOExceptions
     * propagate as declared.
     */
    private void readDatabaseXml(File file, File filtersFile) throws IOException {
        try {

            if (!file.exists()) return;

            // Has no trailing slash. Relative paths below are rebuilt as root + "/" + value,
            // mirroring the way the writer stripped them.
            String externalStoragePath = FileUtils.getExternalStoragePath();

            // Clear tables
            database.deleteAll("coin");
            // Tables are emptied before the file is parsed. If parsing throws below, they stay
            // empty and the exception reaches RecoveryTask's catch block.
            database.deleteAll("category");
            database.deleteAll("metal");
            database.deleteAll("place");
            database.deleteAll("safety");
            database.deleteAll("status");
            database.deleteAll("munit");
            database.deleteAll("mint");
            database.deleteAll("region");
            database.deleteAll("series");
            database.deleteAll("ruler");
            database.deleteAll("country");
            database.deleteAll("album");
            database.deleteAll("catalog");
            database.deleteAll("filter");
            database.deleteAll("photo");

            // Holders for the item built from the current element. Each one is added to its list
            // at once.
            CountryItem countryItem;
            MunitItem munitItem;
            MintItem mintItem;
            RegionItem regionItem;
            SeriesItem seriesItem;
            RulerItem rulerItem;
            CategoryItem categoryItem;
            MetalItem metalItem;
            PlaceItem placeItem;
            SafetyItem safetyItem;
            StatusItem statusItem;
            AlbumItem albumItem;
            CatalogItem catalogItem;
            CoinItem coinItem = null;
            FilterItem filterItem;
            FilterFieldItem filterFieldItem;
            PhotoItem photoItem;

            // Rows are collected into per-table lists during a single pass and inserted only after
            // the whole document has been read. The order of elements in the file therefore does
            // not affect the order of inserts.
            List<CountryItem> countryList = new ArrayList<>();
            List<MunitItem> munitList = new ArrayList<>();
            List<MintItem> mintList = new ArrayList<>();
            List<RegionItem> regionList = new ArrayList<>();
            List<SeriesItem> seriesList = new ArrayList<>();
            List<RulerItem> rulerList = new ArrayList<>();
            List<CategoryItem> categoryList = new ArrayList<>();
            List<MetalItem> metalList = new ArrayList<>();
            List<PlaceItem> placeList = new ArrayList<>();
            List<SafetyItem> safetyList = new ArrayList<>();
            List<StatusItem> statusList = new ArrayList<>();
            List<AlbumItem> albumList = new ArrayList<>();
            List<CatalogItem> catalogList = new ArrayList<>();
            List<CoinItem> coinList = new ArrayList<>();
            List<FilterItem> filtersList = new ArrayList<>();
            List<FilterFieldItem> filterFieldsList = new ArrayList<>();
            List<PhotoItem> photoList = new ArrayList<>();

            // Read xml
            try {
                // XML Parser
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, getName returns plain element names that match the
                // empty-namespace tags the writer produced.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                InputStream stream = new FileInputStream(file);

                try {
                    parser.setInput(stream, null);
                    // Starting at -1 makes the first iteration simply call next(). That call moves
                    // the parser from the document start to the first real event.
                    int eventType = -1;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            String tagName = parser.getName();
                            // Only row element names are matched, case-insensitively. The root
                            // element and the "_"-prefixed wrappers fall through every branch and
                            // are ignored, as is any unknown element.
                            if (tagName.equalsIgnoreCase("country")) {
                                // Attributes are looked up by name, so their order in the file
                                // does not matter. The names must match the column names the
                                // writer took from the table.
                                long recordId = AndroidUtils.getLongAttr(parser, "_id");
                                String recordName = AndroidUtils.getStringAttr(parser, "name");
                                String recordDescription = AndroidUtils.getStringAttr(parser, "description");
                                countryItem = new CountryItem(recordId, recordName, recordDescription);
                                countryList.add(countryItem);
                            } else if (tagName.equalsIgnoreCase("munit")) {
                                long recordId = AndroidUtils.getLongAttr(parser, "_id");
                                String recordName = AndroidUtils.getStringAttr(parser, "name");
                                String recordDescription = AndroidUtils.getStringAttr(parser, "description");
                                long recordCountry = AndroidUtils.getLongAttr(parser, "country");
                                munitItem = new MunitItem(recordId, recordName, recordDescription, recordCountry, "", "");
                                munitList.add(munitItem);
                            } else if (tagName.equalsIgnoreCase("mint")) {
                                long recordId = AndroidUtils.getLongAttr(parser, "_id");
                                String recordName = AndroidUtils.getStringAttr(parser, "name");
                                // Mint rows use a "country_id" attribute, while munit, region,
                                // series and ruler use "country". Each name follows its table's
                                // column.
                                long recordCountry = AndroidUtils.getLongAttr(parser, "country_id");
                                mintItem = new MintItem(recordId, recordName, recordCountry, "", "");
                                mintList.add(mintItem);
                            } else if (tagName.equalsIgnoreCase("region")) {
                                long recordId = AndroidUtils.getLongAttr(parser, "_id");
                                String recordName = AndroidUtils.getStringAttr(parser, "name");
                                long recordCountry = AndroidUtils.getLongAttr(parser, "country");
                                regionItem = new RegionItem(recordId, recordName, recordCountry, "", "");
                                regionList.add(regionItem);
                            } else if (tagName.equalsIgnoreCase("series")) {
                                long recordId = AndroidUtils.getLongAttr(parser, "_id");
                                String recordName = AndroidUtils.getStringAttr(parser, "name");
                                long recordCountry = AndroidUtils.getLongAttr(parser, "country");
                                seriesItem = new SeriesItem(recordId, recordName, recordCountry, "", "");
                                seriesList.add(seriesItem);
                            } else if (tagName.equalsIgnoreCase("ruler")) {
                                long recordId = AndroidUtils.getLongAttr(parser, "_id");
                                String recordName = AndroidUtils.getStringAttr(parser, "name");
                                String recordDescription = AndroidUtils.getStringAttr(parser, "description");
                                long recordCountry = AndroidUtils.getLongAttr(parser, "country");
                                rulerItem = new RulerItem(recordId, recordName, recordDescription, recordCountry, "", "");
                                rulerList.add(rulerItem);
                            } else if (tagName.equalsIgnoreCase("category")) {
                                long recordId = AndroidUtils.getLongAttr(parser, "_id");
                                String recordName = AndroidUtils.getStringAttr(parser, "name");
                                categoryItem = new CategoryItem(recordId, recordName);
                                categoryList.add(categoryItem);
                            } else if (tagName.equalsIgnoreCase("metal")) {
                                long recordId = AndroidUtils.getLongAttr(parser, "_id");
                                String recordName = AndroidUtils.getStringAttr(parser, "name");
                                String recordShortName = AndroidUtils.getStringAttr(parser, "short_name");
                                metalItem = new MetalItem(recordId, recordName, recordShortName);
                                metalList.add(metalItem);
                            } else if (tagName.equalsIgnoreCase("place")) {
                                long recordId = AndroidUtils.getLongAttr(parser, "_id");
                                String recordName = AndroidUtils.getStringAttr(parser, "name");
                                placeItem = new PlaceItem(recordId, recordName);
                                placeList.add(placeItem);
                            } else if (tagName.equalsIgnoreCase("catalog")) {
                                long recordId = AndroidUtils.getLongAttr(parser, "_id");
                                String recordName = AndroidUtils.getStringAttr(parser, "name");
                                catalogItem = new CatalogItem(recordId, recordName);
                                catalogList.add(catalogItem);
                            } else if (tagName.equalsIgnoreCase("safety")) {
                                long recordId = AndroidUtils.getLongAttr(parser, "_id");
                                String recordName = AndroidUtils.getStringAttr(parser, "name");
                                String recordLongName = AndroidUtils.getStringAttr(parser, "name_long");
                                int recordPosition = AndroidUtils.getIntAttr(parser, "position");
                                // Only id, name, long name and position are read for safety rows.
                                // The fourth constructor argument is always false here.
                                safetyItem = new SafetyItem(recordId, recordName, recordLongName, false, recordPosition);
                                safetyList.add(safetyItem);
                            } else if (tagName.equalsIgnoreCase("status")) {
                                long recordId = AndroidUtils.getLongAttr(parser, "_id");
                                String recordName = AndroidUtils.getStringAttr(parser, "name");
                                statusItem = new StatusItem(recordId, recordName);
                                statusList.add(statusItem);
                            } else if (tagName.equalsIgnoreCase("album")) {
                                long recordId = AndroidUtils.getLongAttr(parser, "_id");
                                String recordName = AndroidUtils.getStringAttr(parser, "name");
                                String recordImage = AndroidUtils.getStringAttr(parser, "img");
                                // An empty image stays empty, and the length check also keeps
                                // substring(0, 1) in range. A value starting with "/" is kept as
                                // an absolute path. Anything else is joined to the current root,
                                // so "CCM/album_3.jpg" becomes root + "/CCM/album_3.jpg".
                                if (recordImage.length() > 0) {
                                    if (!recordImage.substring(0, 1).equals("/")) {
                                        recordImage = externalStoragePath + "/" + recordImage;
                                    }
                                }
                                albumItem = new AlbumItem(recordId, recordName, recordImage);
                                albumList.add(albumItem);
                            } else if (tagName.equalsIgnoreCase("filter")) {
                                long recordId = AndroidUtils.getLongAttr(parser, "_id");
                                long recordAlbum = AndroidUtils.getLongAttr(parser, "album");
                                String recordName = AndroidUtils.getStringAttr(parser, "name");
                                int recordIsNew = AndroidUtils.getIntAttr(parser, "is_new");
                                // is_new is stored as an integer, and only the value 1 counts as
                                // new.
                                filterItem = new FilterItem(context, recordId, recordAlbum, recordName, recordIsNew == 1);
                                filtersList.add(filterItem);
                            } else if (tagName.equalsIgnoreCase("filter_field")) {
                                long recordId = AndroidUtils.getLongAttr(parser, "_id");
                                long recordIdFilter = AndroidUtils.getLongAttr(parser, "filter_id");
                                String recordFieldName = AndroidUtils.getStringAttr(parser, "field_name");
                                String recordValue1 = AndroidUtils.getStringAttr(parser, "value1");
                                String recordValue2 = AndroidUtils.getStringAttr(parser, "value2");
                                int recordType1 = AndroidUtils.getIntAttr(parser, "type1");
                                int recordType2 = AndroidUtils.getIntAttr(parser, "type2");
                                filterFieldItem = new FilterFieldItem(recordId, recordIdFilter, recordFieldName, recordValue1, recordValue2, recordType1, recordType2);
                                filterFieldsList.add(filterFieldItem);
                            } else if (tagName.equalsIgnoreCase("coin")) {
                                // Reads every coin column by its attribute name. The upper-cased
                                // "_" columns in the file are not read, because they are rebuilt
                                // from these values when the coin is inserted.
                                long coinId = AndroidUtils.getLongAttr(parser, "_id");
                                String coinName = AndroidUtils.getStringAttr(parser, "name");
                                int coinYear = AndroidUtils.getIntAttr(parser, "year");
                                String coinSYear = AndroidUtils.getStringAttr(parser, "s_year");
                                String coinChars = AndroidUtils.getStringAttr(parser, "chars");
                                int coinFromYear = AndroidUtils.getIntAttr(parser, "from_year");
                                int coinToYear = AndroidUtils.getIntAttr(parser, "to_year");
                                long coinCirc = AndroidUtils.getLongAttr(parser, "circulation");
                                String coinEdgeInscription = AndroidUtils.getStringAttr(parser, "edge_inscription");
                                String coinLink = AndroidUtils.getStringAttr(parser, "link");
                                String coinMetalProbe = AndroidUtils.getStringAttr(parser, "metal_probe");
                                double coinMass = AndroidUtils.getDoubleAttr(parser, "mass");
                                String coinDescription = AndroidUtils.getStringAttr(parser, "description");
                                String coinCatalogNum = AndroidUtils.getStringAttr(parser, "catalog_num");
                                double coinDiameter = AndroidUtils.getDoubleAttr(parser, "diameter");
                                String coinDuplicates = AndroidUtils.getStringAttr(parser, "duplicates");
                                double coinNominali = AndroidUtils.getDoubleAttr(parser, "nominali");
                                double coinWidth = AndroidUtils.getDoubleAttr(parser, "width");
                                double coinHeight = AndroidUtils.getDoubleAttr(parser, "height");
                                double coinThickness = AndroidUtils.getDoubleAttr(parser, "thickness");
                                double coinBuyPrice = AndroidUtils.getDoubleAttr(parser, "buy_price");
                                double coinSalePrice = AndroidUtils.getDoubleAttr(parser, "sale_price");
                                double coinPrice = AndroidUtils.getDoubleAttr(parser, "price");
                                long coinBuyDate = AndroidUtils.getLongAttr(parser, "buy_date");
                                long coinAddDate = AndroidUtils.getLongAttr(parser, "add_date");
                                long coinSaleDate = AndroidUtils.getLongAttr(parser, "sale_date");
                                // The link flags are read before the image paths because they
                                // decide whether each path gets the storage root prepended.
                                boolean coinObverseIsLink = AndroidUtils.getIntAttr(parser, "obverse_is_link") == 1;
                                boolean coinReverseIsLink = AndroidUtils.getIntAttr(parser, "reverse_is_link") == 1;
                                String coinObverse = AndroidUtils.getStringAttr(parser, "obverse");
                                // A linked obverse is kept verbatim. Otherwise the same rule as
                                // for album images applies: empty stays empty, "/" means absolute,
                                // anything else is joined to the root.
                                if (!coinObverseIsLink) {
                                    if (coinObverse.length() > 0) {
                                        if (!coinObverse.substring(0, 1).equals("/")) {
                                            coinObverse = externalStoragePath + "/" + coinObverse;
                                        }
                                    }
                                }
                                String coinReverse = AndroidUtils.getStringAttr(parser, "reverse");
                                // Follows the same rule as the obverse, using the reverse link
                                // flag.
                                if (!coinReverseIsLink) {
                                    if (coinReverse.length() > 0) {
                                        if (!coinReverse.substring(0, 1).equals("/")) {
                                            coinReverse = externalStoragePath + "/" + coinReverse;
                                        }
                                    }
                                }
                                long coinCountry = AndroidUtils.getLongAttr(parser, "country");
                                long coinMunit = AndroidUtils.getLongAttr(parser, "munit");
                                long coinMint = AndroidUtils.getLongAttr(parser, "mint");
                                long coinRegion = AndroidUtils.getLongAttr(parser, "region");
                                long coinSeries = AndroidUtils.getLongAttr(parser, "series");
                                long coinRuler = AndroidUtils.getLongAttr(parser, "ruler");
                                long coinCategory = AndroidUtils.getLongAttr(parser, "category");
                                long coinEdge = AndroidUtils.getLongAttr(parser, "edge");
                                long coinForm = AndroidUtils.getLongAttr(parser, "form");
                                long coinMetal = AndroidUtils.getLongAttr(parser, "metal");
                                long coinObvToRev = AndroidUtils.getLongAttr(parser, "obv_to_rev");
                                long coinPlace = AndroidUtils.getLongAttr(parser, "place");
                                long coinRarity = AndroidUtils.getLongAttr(parser, "rarity");
                                long coinSafety = AndroidUtils.getLongAttr(parser, "safety");
                                long coinStatus = AndroidUtils.getLongAttr(parser, "status");
                                long coinAlbum = AndroidUtils.getLongAttr(parser, "album");
                                long coinCatalog = AndroidUtils.getLongAttr(parser, "catalog");
                                // The constructor's argument order differs from the order in which
                                // the values are read above, for example sYear near the end. Each
                                // position must match CoinItem's parameter list.
                                coinItem = new CoinItem(coinId, coinName, coinYear, coinChars, coinFromYear, coinToYear,
                                        coinCirc, coinEdgeInscription, coinMetalProbe, coinMass, coinDescription, coinDiameter,
                                        coinDuplicates, coinWidth, coinHeight, coinThickness, coinBuyPrice, coinSalePrice,
                                        coinPrice, coinBuyDate, coinAddDate, coinSaleDate, coinObverse, coinReverse, coinCountry,
                                        coinMunit, coinMint, coinRegion, coinSeries, coinRuler, coinCategory, coinEdge, coinForm,
                                        coinMetal, coinObvToRev, coinPlace, coinRarity, coinSafety, coinStatus, coinAlbum,
                                        coinCatalog, coinCatalogNum, coinLink, coinNominali, coinSYear, coinObverseIsLink,
                                        coinReverseIsLink);
                                coinList.add(coinItem);
                            } else if (tagName.equalsIgnoreCase("photo")) {
                                long photoId = AndroidUtils.getLongAttr(parser, "_id");
                                long photoCoinId = AndroidUtils.getLongAttr(parser, "_coin_id");
                                String photoComment = AndroidUtils.getStringAttr(parser, "_comment");
                                String photoFile = AndroidUtils.getStringAttr(parser, "_file");
                                boolean photoIsLink = AndroidUtils.getIntAttr(parser, "_is_link") == 1;
                                // A photo file is rebuilt under the root only when it is not a
                                // link, not empty and not already absolute.
                                if (!photoIsLink && photoFile.length() > 0) {
                                    if (!photoFile.substring(0, 1).equals("/")) {
                                        photoFile = externalStoragePath + "/" + photoFile;
                                    }
                                }
                                photoItem = new PhotoItem(photoId, photoCoinId, photoFile, photoIsLink, photoComment);
                                photoList.add(photoItem);
                            }
                        }
                        // next() moves to the following event, and the loop ends once END_DOCUMENT
                        // is returned.
                        eventType = parser.next();
                    }
                } finally {
                    // The input stream is closed even when parsing throws.
                    stream.close();
                }
            } catch (FileNotFoundException | XmlPullParserException e) {
                // Missing-file and malformed-XML errors become unchecked exceptions. They abort
                // the restore with the tables already cleared.
                throw new RuntimeException(e);
            }

            // Insert items in database
            CheckedItemRegistry checkedItemRegistry = CheckedItemRegistry.getInstance();
            // One ContentValues object is reused for every row. It is cleared before each row so
            // that no column of an earlier table or row is carried into the next insert.
            ContentValues contentValues = new ContentValues();

            FileUtils.logDebug("Country: " + countryList.size());
            // Each row is inserted with its saved _id, so the ids that coins, filters and photos
            // refer to stay valid after the restore.
            for (int i = 0; i < countryList.size(); i++) {
                contentValues.clear();
                contentValues.put("_id", countryList.get(i).id);
                contentValues.put("name", countryList.get(i).name);
                contentValues.put("description", countryList.get(i).description);
                database.insertRow("country", contentValues);
                FileUtils.logDebug("Insert: " + countryList.get(i).toString());
            }

            FileUtils.logDebug("Munit: " + munitList.size());
            for (int i = 0; i < munitList.size(); i++) {
                contentValues.clear();
                contentValues.put("_id", munitList.get(i).id);
                contentValues.put("name", munitList.get(i).name);
                contentValues.put("description", munitList.get(i).description);
                contentValues.put("country", munitList.get(i).countryId);
                database.insertRow("munit", contentValues);
                FileUtils.logDebug("Insert: " + munitList.get(i).toString());
            }

            FileUtils.logDebug("Mint: " + mintList.size());
            for (int i = 0; i < mintList.size(); i++) {
                contentValues.clear();
                contentValues.put("_id", mintList.get(i).id);
                contentValues.put("name", mintList.get(i).name);
                contentValues.put("country_id", mintList.get(i).countryId);
                database.insertRow("mint", contentValues);
                FileUtils.logDebug("Insert: " + mintList.get(i).toString());
            }

            FileUtils.logDebug("Region: " + regionList.size());
            for (int i = 0; i < regionList.size(); i++) {
                contentValues.clear();
                contentValues.put("_id", regionList.get(i).id);
                contentValues.put("name", regionList.get(i).name);
                contentValues.put("country", regionList.get(i).countryId);
                database.insertRow("region", contentValues);
                FileUtils.logDebug("Insert: " + regionList.get(i).toString());
            }

            FileUtils.logDebug("Series: " + seriesList.size());
            for (int i = 0; i < seriesList.size(); i++) {
                contentValues.clear();
                // Series, ruler, category, safety, status, album and catalog items expose their
                // key as rowId, while the other item classes use id.
                contentValues.put("_id", seriesList.get(i).rowId);
                contentValues.put("name", seriesList.get(i).name);
                contentValues.put("country", seriesList.get(i).countryId);
                database.insertRow("series", contentValues);
                FileUtils.logDebug("Insert: " + seriesList.get(i).toString());
            }

            FileUtils.logDebug("Rulers: " + rulerList.size());
            for (int i = 0; i < rulerList.size(); i++) {
                contentValues.clear();
                contentValues.put("_id", rulerList.get(i).rowId);
                contentValues.put("name", rulerList.get(i).name);
                contentValues.put("description", rulerList.get(i).description);
                contentValues.put("country", rulerList.get(i).countryId);
                database.insertRow("ruler", contentValues);
                FileUtils.logDebug("Insert: " + rulerList.get(i).toString());
            }

            FileUtils.logDebug("Category: " + categoryList.size());
            for (int i = 0; i < categoryList.size(); i++) {
                contentValues.clear();
                contentValues.put("_id", categoryList.get(i).rowId);
                contentValues.put("name", categoryList.get(i).name);
                database.insertRow("category", contentValues);
                FileUtils.logDebug("Insert: " + categoryList.get(i).toString());
            }

            FileUtils.logDebug("Metal: " + metalList.size());
            for (int i = 0; i < metalList.size(); i++) {
                contentValues.clear();
                contentValues.put("_id", metalList.get(i).id);
                contentValues.put("name", metalList.get(i).name);
                contentValues.put("short_name", metalList.get(i).shortName);
                database.insertRow("metal", contentValues);
                FileUtils.logDebug("Insert: " + metalList.get(i).toString());
            }

            FileUtils.logDebug("Place: " + placeList.size());
            for (int i = 0; i < placeList.size(); i++) {
                contentValues.clear();
                contentValues.put("_id", placeList.get(i).id);
                contentValues.put("name", placeList.get(i).name);
                database.insertRow("place", contentValues);
                FileUtils.logDebug("Insert: " + placeList.get(i).toString());
            }

            FileUtils.logDebug("Safety: " + safetyList.size());
            for (int i = 0; i < safetyList.size(); i++) {
                contentValues.clear();
                contentValues.put("_id", safetyList.get(i).rowId);
                contentValues.put("name", safetyList.get(i).name);
                contentValues.put("name_long", safetyList.get(i).longName);
                contentValues.put("position", safetyList.get(i).position);
                database.insertRow("safety", contentValues);
                FileUtils.logDebug("Insert: " + safetyList.get(i).toString());
            }

            FileUtils.logDebug("Status: " + statusList.size());
            for (int i = 0; i < statusList.size(); i++) {
                contentValues.clear();
                contentValues.put("_id", statusList.get(i).rowId);
                contentValues.put("name", statusList.get(i).name);
                database.insertRow("status", contentValues);
                FileUtils.logDebug("Insert: " + statusList.get(i).toString());
            }

            FileUtils.logDebug("Album: " + albumList.size());
            for (int i = 0; i < albumList.size(); i++) {
                contentValues.clear();
                contentValues.put("_id", albumList.get(i).rowId);
                contentValues.put("name", albumList.get(i).name);
                contentValues.put("img", albumList.get(i).imagePath);
                database.insertRow("album", contentValues);
                FileUtils.logDebug("Insert: " + albumList.get(i).toString());
            }

            FileUtils.logDebug("Catalog: " + catalogList.size());
            for (int i = 0; i < catalogList.size(); i++) {
                contentValues.clear();
                contentValues.put("_id", catalogList.get(i).rowId);
                contentValues.put("name", catalogList.get(i).name);
                database.insertRow("catalog", contentValues);
                FileUtils.logDebug("Insert: " + catalogList.get(i).toString());
            }

            FileUtils.logDebug("Filter: " + filtersList.size());
            // Each filter is inserted with its saved id, and then its fields are inserted right
            // after it. Fields are matched by filter_id, and a field whose filter_id matches no
            // filter is never inserted.
            for (int i = 0; i < filtersList.size(); i++) {
                contentValues.clear();
                long currentFilterId = filtersList.get(i).id;
                contentValues.put("_id", currentFilterId);
                contentValues.put("album", filtersList.get(i).albumId);
                contentValues.put("name", filtersList.get(i).name);
                contentValues.put("is_new", filtersList.get(i).isNew ? 1 : 0);
                database.insertRow("filter", contentValues);
                FileUtils.logDebug("Insert: " + filtersList.get(i).toString());
                // j advances only when the field at j belongs to another filter, because remove(j)
                // shifts the next field into slot j. For example, with filter_ids [2, 5, 2] and
                // filter 2: index 0 matches and is removed, giving [5, 2]. Then 5 is skipped, j
                // becomes 1, that 2 matches and is removed, leaving [5].
                int j = 0;
                while (j < filterFieldsList.size()) {
                    if (filterFieldsList.get(j).filterId == currentFilterId) {
                        contentValues.clear();
                        contentValues.put("_id", filterFieldsList.get(j).id);
                        contentValues.put("filter_id", currentFilterId);
                        contentValues.put("field_name", filterFieldsList.get(j).fieldName);
                        contentValues.put("value1", filterFieldsList.get(j).value1);
                        contentValues.put("value2", filterFieldsList.get(j).value2);
                        // The types go through getType1 and getType2 rather than fields. They were
                        // passed to the constructor as ints read from type1 and type2.
                        contentValues.put("type1", filterFieldsList.get(j).getType1());
                        contentValues.put("type2", filterFieldsList.get(j).getType2());
                        database.insertRow("filter_field", contentValues);
                        FileUtils.logDebug(filterFieldsList.get(j).toString());
                        filterFieldsList.remove(j);
                    } else {
                        j++;
                    }
                }
            }

            FileUtils.logDebug("Photo: " + photoList.size());
            // Photos are inserted with their saved ids and coin ids. Their file values were
            // already rebuilt to absolute paths during parsing unless they are links.
            for (int i = 0; i < photoList.size(); i++) {
                contentValues.clear();
                contentValues.put("_id", photoList.get(i).id);
                contentValues.put("_coin_id", photoList.get(i).coinId);
                contentValues.put("_file", photoList.get(i).file);
                contentValues.put("_comment", photoList.get(i).comment);
                contentValues.put("_is_link", photoList.get(i).isLink);
                database.insertRow("photo", contentValues);
                FileUtils.logDebug("Insert: " + photoList.get(i).toString());
            }

            FileUtils.logDebug("Coins: " + coinList.size());
            // The default locale is captured once. Each "_"-suffixed column holds an upper-cased
            // copy of its text column, for example "Rouble" becomes "ROUBLE", and it is computed
            // here instead of being taken from the file.
            Locale locale = Locale.getDefault();
            for (int i = 0; i < coinList.size(); i++) {
                contentValues.clear();
                contentValues.put("_id", coinList.get(i).id);
                contentValues.put("name", coinList.get(i).name);
                contentValues.put("name_", coinList.get(i).name.toUpperCase(locale));
                contentValues.put("year", coinList.get(i).year);
                contentValues.put("s_year", coinList.get(i).sYear);
                contentValues.put("s_year_", coinList.get(i).sYear.toUpperCase(locale));
                contentValues.put("chars", coinList.get(i).chars);
                contentValues.put("chars_", coinList.get(i).chars.toUpperCase(locale));
                contentValues.put("from_year", coinList.get(i).fromYear);
                contentValues.put("to_year", coinList.get(i).toYear);
                contentValues.put("circulation", coinList.get(i).circulation);
                contentValues.put("edge_inscription", coinList.get(i).edgeInscription);
                contentValues.put("edge_inscription_", coinList.get(i).edgeInscription.toUpperCase(locale));
                contentValues.put("metal_probe", coinList.get(i).metalProbe);
                contentValues.put("metal_probe_", coinList.get(i).metalProbe.toUpperCase(locale));
                contentValues.put("mass", coinList.get(i).mass);
                contentValues.put("description", coinList.get(i).description);
                contentValues.put("description_", coinList.get(i).description.toUpperCase(locale));
                contentValues.put("catalog_num", coinList.get(i).catalogNum);
                contentValues.put("catalog_num_", coinList.get(i).catalogNum.toUpperCase(locale));
                contentValues.put("link", coinList.get(i).link);
                contentValues.put("diameter", coinList.get(i).diameter);
                contentValues.put("duplicates", coinList.get(i).duplicates);
                contentValues.put("nominali", coinList.get(i).nominal);
                contentValues.put("width", coinList.get(i).width);
                contentValues.put("height", coinList.get(i).height);
                contentValues.put("thickness", coinList.get(i).thickness);
                contentValues.put("buy_price", coinList.get(i).buyPrice);
                contentValues.put("sale_price", coinList.get(i).salePrice);
                contentValues.put("price", coinList.get(i).price);
                contentValues.put("buy_date", coinList.get(i).buyDate);
                contentValues.put("add_date", coinList.get(i).addDate);
                contentValues.put("sale_date", coinList.get(i).saleDate);
                contentValues.put("obverse", coinList.get(i).obverse);
                // Upper-cased copies are also stored for the image paths, using the path after the
                // root has been prepended.
                contentValues.put("obverse_", coinList.get(i).obverse.toUpperCase(locale));
                contentValues.put("obverse_is_link", coinList.get(i).obverseIsLink);
                contentValues.put("reverse", coinList.get(i).reverse);
                contentValues.put("reverse_", coinList.get(i).reverse.toUpperCase(locale));
                contentValues.put("reverse_is_link", coinList.get(i).reverseIsLink);
                // Reference columns are written from the objects CoinItem holds for each
                // reference, taking id or rowId as each item class names it.
                contentValues.put("country", coinList.get(i).country.id);
                contentValues.put("munit", coinList.get(i).munit.id);
                contentValues.put("mint", coinList.get(i).mint.id);
                contentValues.put("region", coinList.get(i).region.id);
                contentValues.put("series", coinList.get(i).series.rowId);
                contentValues.put("ruler", coinList.get(i).ruler.rowId);
                contentValues.put("category", coinList.get(i).category.rowId);
                contentValues.put("edge", coinList.get(i).edge.id);
                contentValues.put("form", coinList.get(i).form.id);
                contentValues.put("metal", coinList.get(i).metal.id);
                contentValues.put("obv_to_rev", coinList.get(i).obvToRev.id);
                contentValues.put("place", coinList.get(i).place.id);
                contentValues.put("rarity", coinList.get(i).rarity.id);
                contentValues.put("safety", coinList.get(i).safety.rowId);
                contentValues.put("status", coinList.get(i).status.rowId);
                contentValues.put("album", coinList.get(i).album.rowId);
                contentValues.put("catalog", coinList.get(i).catalog.rowId);
                database.insertRow("coin", contentValues);
                FileUtils.logDebug("Insert: " + coinList.get(i).toString());
            }

            // Read filters from the filters xml file
            if (filtersFile.exists()) {
                filtersList = new ArrayList<>();
                XmlPullParser parser = Xml.newPullParser();
                try {
                    FileReader fileReader = new FileReader(filtersFile);
                    try {
                        parser.setInput(fileReader);
                        int eventType = -1;
                        filterItem = null;
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            String tagName;
                            if (eventType == XmlPullParser.START_TAG) {
                                tagName = parser.getName();
                                if (tagName.equalsIgnoreCase("filter")) {
                                    // A filter element carries "name" and "new" attributes. It
                                    // counts as new only when "new" is exactly "1".
                                    filterItem = new FilterItem(context, 0, 0, parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "new").equals("1"));
                                    filtersList.add(filterItem);
                                } else if (tagName.equalsIgnoreCase("field")) {
                                    // type1 and type2 are parsed with Integer.parseInt. A
                                    // non-numeric value throws NumberFormatException, which is not
                                    // caught here and ends the recovery.
                                    filterFieldItem = new FilterFieldItem(0, 0, parser.getAttributeValue(null, "fieldname"),
                                            parser.getAttributeValue(null, "value1"), parser.getAttributeValue(null, "value2"),
                                            Integer.parseInt(parser.getAttributeValue(null, "type1")), Integer.parseInt(parser.getAttributeValue(null, "type2")));
                                    // A field is attached to the most recently read filter, so in
                                    // this file each field element must come after its filter
                                    // element.
                                    filterItem.addField(filterFieldItem);
                                }
                            }
                            eventType = parser.next();
                        }
                    } finally {
                        // The reader is closed even when parsing fails.
                        fileReader.close();
                    }
                } catch (IOException | XmlPullParserException e) {
                    throw new RuntimeException(e);
                }
                ContentValues values = new ContentValues();
                for (FilterItem item : filtersList) {
                    // Filters marked new in the file are skipped, so only the others are stored.
                    if (!item.isNew) {
                        FileUtils.logDebug(item.toString());
                        values.clear();
                        values.put("album", 0);
                        values.put("name", item.name);
                        values.put("is_new", item.isNew ? 1 : 0);
                        // _id is left out so the database assigns the id. Fields are inserted only
                        // when the returned id is positive, and they use that new id as their
                        // filter_id.
                        long newFilterId = database.insertRow("filter", values);
                        if (newFilterId > 0) {
                            for (FilterFieldItem fi : item.getFields()) {
                                values.clear();
                                values.put("filter_id", newFilterId);
                                values.put("field_name", fi.fieldName);
                                values.put("value1", fi.value1);
                                values.put("value2", fi.value2);
                                values.put("type1", fi.getType1());
                                values.put("type2", fi.getType2());
                                database.insertRow("filter_field", values);
                            }
                        }
                    }
                }
            }

            // Mark tables as checked
            checkedItemRegistry.setChecked(database.getTablePosition("country"), true);
            // For each lookup table, two registry entries are marked: the table's position and
            // that position plus 100. Album, filter, filter_field and coin have only their
            // position marked.
            checkedItemRegistry.setChecked(database.getTablePosition("country") + 100, true);
            checkedItemRegistry.setChecked(database.getTablePosition("munit"), true);
            checkedItemRegistry.setChecked(database.getTablePosition("munit") + 100, true);
            checkedItemRegistry.setChecked(database.getTablePosition("mint"), true);
            checkedItemRegistry.setChecked(database.getTablePosition("mint") + 100, true);
            checkedItemRegistry.setChecked(database.getTablePosition("region"), true);
            checkedItemRegistry.setChecked(database.getTablePosition("region") + 100, true);
            checkedItemRegistry.setChecked(database.getTablePosition("series"), true);
            checkedItemRegistry.setChecked(database.getTablePosition("series") + 100, true);
            checkedItemRegistry.setChecked(database.getTablePosition("ruler"), true);
            checkedItemRegistry.setChecked(database.getTablePosition("ruler") + 100, true);
            checkedItemRegistry.setChecked(database.getTablePosition("category"), true);
            checkedItemRegistry.setChecked(database.getTablePosition("category") + 100, true);
            checkedItemRegistry.setChecked(database.getTablePosition("metal"), true);
            checkedItemRegistry.setChecked(database.getTablePosition("metal") + 100, true);
            checkedItemRegistry.setChecked(database.getTablePosition("place"), true);
            checkedItemRegistry.setChecked(database.getTablePosition("place") + 100, true);
            checkedItemRegistry.setChecked(database.getTablePosition("safety"), true);
            checkedItemRegistry.setChecked(database.getTablePosition("safety") + 100, true);
            checkedItemRegistry.setChecked(database.getTablePosition("status"), true);
            checkedItemRegistry.setChecked(database.getTablePosition("status") + 100, true);
            checkedItemRegistry.setChecked(database.getTablePosition("album"), true);
            checkedItemRegistry.setChecked(database.getTablePosition("catalog"), true);
            checkedItemRegistry.setChecked(database.getTablePosition("catalog") + 100, true);
            checkedItemRegistry.setChecked(database.getTablePosition("filter"), true);
            checkedItemRegistry.setChecked(database.getTablePosition("filter_field"), true);
            checkedItemRegistry.setChecked(database.getTablePosition("coin"), true);

        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * Performs recovery on a background thread. It holds the manager through a WeakReference, so
     * the task does not keep it alive. getManager returns null once the manager is gone or has no
     * context, and every step then returns early.
     */
    private static class RecoveryTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<BackupManager> managerRef;
        private ProgressDialog progressDialog;

        /**
         * Becomes true only after the whole restore, including the database, has finished without
         * an exception. errorMessage is shown in the result dialog otherwise.
         */
        private boolean success = false;
        private String errorMessage = "";

        RecoveryTask(BackupManager manager) {
            managerRef = new WeakReference<>(manager);
        }

        @SuppressWarnings("ResultOfMethodCallIgnored")
        @Override
        protected Void doInBackground(Void... params) {

            BackupManager manager = getManager();
            if (manager == null) return null;

            File temp;
            String externalStoragePath = Environment.getExternalStorageDirectory().toString();
            // The folder is built with the same formula BackupTask uses, root + "/" + APP_NAME +
            // "/temp" or "/backup", so recovery looks where the backup was written.
            File dir = new File(externalStoragePath + "/" + AppConstants.APP_NAME + (manager.storageType == StorageType.rtGoogleDrive ? "/temp" : "/backup"));

            if (manager.storageType == StorageType.rtGoogleDrive) {
                // With Drive storage but no helper, the task returns with the default empty
                // errorMessage and success false.
                if (manager.driveHelper == null) return null;
                if (!dir.exists()) {
                    // If the temp folder cannot be created, the error text is just the folder's
                    // absolute path.
                    if (!dir.mkdirs()) {
                        errorMessage = dir.getAbsolutePath();
                        return null;
                    }
                }
                // Downloads the file named "coin_collection.zip", the name BackupTask uploads,
                // into dir/temp.zip. It is then unzipped into the same folder.
                temp = manager.driveHelper.downloadFile("coin_collection.zip", "applicatiom/zip", dir + "/temp.zip");
                if (temp != null && temp.exists()) {
                    // A failed unzip is reported with the same "backup not found" message as a
                    // missing download.
                    if (!ZipUtils.unzip(dir.getAbsolutePath(), "temp.zip")) {
                        errorMessage = manager.context.getResources().getString(R.string.backup_not_found, dir.toString());
                        return null;
                    }
                } else {
                    errorMessage = manager.context.getResources().getString(R.string.backup_not_found, dir.toString());
                    return null;
                }
            }

            // For local storage, the backup folder must already exist, since nothing above creates
            // it.
            if (!dir.exists()) {
                errorMessage = manager.context.getResources().getString(R.string.backup_not_found, dir.toString());
                return null;
            }

            // BackupTask writes "v" after the preferences, photos and database XML. Its presence
            // is the only check that the folder holds a backup.
            temp = new File(dir, "v");
            if (!temp.exists()) {
                errorMessage = manager.context.getResources().getString(R.string.backup_is_not_valid, dir.toString());
                return null;
            }

            // Every restore step runs in one try block. An exception at any step stops the later
            // steps and leaves the earlier ones already applied.
            try {
                // Delete filters file
                FileUtils.deleteFile(new File(manager.context.getFilesDir(), "ccm_filters.xml"));
                // Update preferences
                FileUtils.logDebug("Recovery preferences...");
                // The saved preferences are copied into the shared_prefs folder under a timestamp
                // name and opened as a SharedPreferences of that name. Their contents are copied
                // into the default preferences, and then the temporary file is deleted.
                File srcFile = new File(dir, "ccm_preferences.xml");
                String stamp = FileUtils.currentTimestamp();
                File dstFile = new File(FileUtils.getSharedPrefsDir(manager.context), stamp + ".xml");
                FileUtils.copyFile(srcFile, dstFile);
                PrefsCopier.copyPreferences(manager.context.getSharedPreferences(stamp, Context.MODE_PRIVATE), PreferenceManager.getDefaultSharedPreferences(manager.context), false);
                FileUtils.deleteFile(dstFile);
                // Update photos
                FileUtils.logDebug("Recovery photos...");
                // Only files starting with "o_", "r_", "d_" or "album_" are copied into the photo
                // folder. Other files in the backup folder, such as "v", the XML files or
                // temp.zip, stay where they are.
                File photoDir = FileUtils.getPhotoDir(manager.context);
                String name;
                // Existing photos with the same name are replaced by the copy from the backup.
                for (File file : dir.listFiles()) {
                    if (file.isFile()) {
                        name = file.getName();
                        if (name.startsWith("o_") || name.startsWith("r_") || name.startsWith("d_") || name.startsWith("album_")) {
                            dstFile = new File(photoDir, name);
                            FileUtils.logDebug(file.toString() + " => " + dstFile.toString());
                            FileUtils.copyFile(file, dstFile);
                        }
                    }
                }
                // Delete thumbnails
                FileUtils.logDebug("Delete thumbs...");
                // Thumbnails starting with "o_", "r_" or "album_" are deleted. Files starting with
                // "d_" in the thumbnail folder are left in place.
                for (File file : FileUtils.getThumbDir(manager.context).listFiles()) {
                    if (file.isFile()) {
                        name = file.getName();
                        if (name.startsWith("o_") || name.startsWith("r_") || name.startsWith("album_")) {
                            FileUtils.logDebug(file.toString() + " => deleted");
                            FileUtils.deleteFile(file);
                        }
                    }
                }
                // Update DB
                FileUtils.logDebug("Recovery database...");
                // The database is restored last, after the photo files are in place. The filters
                // file is read from the same backup folder.
                manager.readDatabaseXml(new File(dir, AppConstants.APP_NAME + "_db.xml"), new File(dir, "ccm_filters.xml"));
                // Delete Google Drive temporary files
                if (manager.storageType == StorageType.rtGoogleDrive) {
                    // The Drive scratch folder is removed only on this success path. After a
                    // failure it keeps the downloaded and unzipped files.
                    FileUtils.deleteRecursive(dir, false);
                }
                success = true;
            } catch (Exception e) {
                // Any exception, including the RuntimeExceptions wrapped during XML parsing, ends
                // here. Its toString becomes the message shown to the user.
                e.printStackTrace();
                errorMessage = e.toString();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // If the manager is gone, no progress dialog or orientation lock is set up.
            // doInBackground makes the same check and also does nothing.
            BackupManager manager = getManager();
            if (manager == null) return;
            // The orientation is locked for the length of the task and released in onPostExecute.
            AndroidUtils.setOrientationFromRotation((Activity) manager.context);
            progressDialog = new ProgressDialog(manager.context);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The progress dialog is closed before the manager is checked, so it disappears even
            // when the manager is gone.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.hide();
                progressDialog.dismiss();
            }

            BackupManager manager = getManager();
            if (manager == null) return;

            // The orientation is unlocked only when the manager is still available.
            AndroidUtils.unlockOrientation((Activity) manager.context);

            OkDialogFragment fragment = new OkDialogFragment();
            // The listener is not called here directly. It receives the success flag from the
            // dialog's contentListener, and the lambda reads manager.listener at that moment.
            fragment.contentListener = (DialogInterface dialog, Bundle bundle) -> {
                if (manager.listener != null) manager.listener.onResult(success);
            };
            // On success the dialog shows the recovery success text with the launcher icon.
            // Otherwise it shows errorMessage with the theme's warning icon.
            if (success) {
                fragment.setContent(manager.context.getResources().getString(R.string.menu_recovery_title), manager.context.getResources().getString(R.string.recovery_success), R.drawable.ic_launcher);
            } else {
                fragment.setContent(manager.context.getResources().getString(R.string.menu_recovery_title), errorMessage, AndroidUtils.getThemeResourceId(manager.context, R.attr.warning_resource_src));
            }
            // This cast requires the context to be a SettingsActivity.
            fragment.show(((SettingsActivity) manager.context).getSupportFragmentManager(), "info");
        }

        /**
         * Returns null when the manager has been collected or its context is null. Every caller
         * treats null as a reason to stop.
         */
        private BackupManager getManager() {
            BackupManager manager = managerRef.get();
            return (manager == null || manager.context == null ? null : manager);
        }

    }

    /**
     * Creates a backup on a background thread. It follows the same weak-reference, progress-dialog
     * and result-dialog pattern as RecoveryTask. The files it writes, ccm_preferences.xml, the
     * photos, APP_NAME + "_db.xml", "v" and, for Drive, coin_collection.zip, use exactly the names
     * RecoveryTask reads.
     */
    private static class BackupTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<BackupManager> managerRef;
        private ProgressDialog progressDialog;

        private boolean success = false;
        /**
         * Kept as a field because onPostExecute puts its path into the local-storage success
         * message.
         */
        private File backupDir = null;
        private String errorMessage = "";
        /**
         * Set only for Drive storage. onPostExecute deletes the zip once the task is finished.
         */
        private File zipFile;

        BackupTask(BackupManager manager) {
            managerRef = new WeakReference<>(manager);
        }

        @Override
        protected Void doInBackground(Void... params) {

            BackupManager manager = getManager();
            if (manager == null) return null;

            String externalStoragePath = Environment.getExternalStorageDirectory().toString();

            // Uses the same formula as RecoveryTask, with "/temp" for Drive and "/backup"
            // otherwise.
            backupDir = new File(externalStoragePath + "/" + AppConstants.APP_NAME + (manager.storageType == StorageType.rtGoogleDrive ? "/temp" : "/backup"));

            // A missing folder is created, and a creation failure is reported with just its path.
            // An existing folder is passed to deleteRecursive with true before new files are
            // written.
            if (!backupDir.exists()) {
                if (!backupDir.mkdirs()) {
                    errorMessage = backupDir.getAbsolutePath();
                    return null;
                }
            } else {
                FileUtils.deleteRecursive(backupDir, true);
            }

            try {

                // Copy preferences
                FileUtils.logDebug("Backup preferences...");
                // packageName + "_preferences.xml" is the file Android uses for the default shared
                // preferences. It is saved under the fixed name ccm_preferences.xml, which
                // recovery looks for.
                PackageInfo info = manager.context.getPackageManager().getPackageInfo(manager.context.getPackageName(), 0);
                String fileName = info.applicationInfo.packageName + "_preferences.xml";
                File sourceFile = new File(FileUtils.getSharedPrefsDir(manager.context), fileName);
                File destFile = new File(backupDir, "ccm_preferences.xml");
                FileUtils.copyFile(sourceFile, destFile);

                // Copy photos
                FileUtils.logDebug("Backup photos...");
                // Photos are copied flat into the backup folder by name. Recovery picks them out
                // again by their "o_", "r_", "d_" and "album_" prefixes.
                for (File file : FileUtils.getPhotoDir(manager.context).listFiles()) {
                    // Subfolders of the photo folder are skipped, and only plain files are copied.
                    if (file.isFile()) {
                        destFile = new File(backupDir, file.getName());
                        FileUtils.logDebug(file.toString() + " => " + destFile.toString());
                        FileUtils.copyFile(file, destFile);
                    }
                }

                // Create xml file for database
                FileUtils.logDebug("Backup database...");
                // Written after the photos. Its name, APP_NAME + "_db.xml", is the one recovery
                // passes to readDatabaseXml.
                manager.writeDatabaseXml(new File(backupDir, AppConstants.APP_NAME + "_db.xml"));

                // Create version file
                destFile = new File(backupDir, "v");
                // The "v" file holds the current time as "yyyy-MM-dd HH:mm". Recovery only checks
                // that it exists. It is written after the database XML, so it appears only when
                // the earlier steps succeeded.
                FileOutputStream out = new FileOutputStream(destFile);
                try {
                    out.write(DateUtils.formatDateWithPattern(new Date(), "yyyy-MM-dd HH:mm").getBytes());
                } finally {
                    out.close();
                }

                if (manager.storageType == StorageType.rtGoogleDrive) {
                    // Zip backup
                    zipFile = ZipUtils.zip(backupDir);
                    // Delete temporary files
                    FileUtils.deleteRecursive(backupDir, false);
                    // The temp folder is deleted before the null check, so a failed zip leaves
                    // neither the folder nor an archive.
                    if (zipFile == null) {
                        errorMessage = manager.context.getString(R.string.backup_error);
                        return null;
                    }
                    // Backup success, upload it to google drive
                    if (manager.driveHelper != null) {
                        // Uploads the archive as "coin_collection.zip", the name recovery
                        // downloads. A null return counts as failure and shows the generic backup
                        // error.
                        if (manager.driveHelper.uploadFile(zipFile.getAbsolutePath(), "application/zip", "coin_collection.zip", true) == null) {
                            errorMessage = manager.context.getString(R.string.backup_error);
                            return null;
                        }
                    }
                }

                // Reached when every step finished. For Drive without a helper this includes the
                // case where no upload was made.
                success = true;

            } catch (Exception e) {
                // Any exception, such as a missing preferences file or a failed copy, is reported
                // through its toString. The files written so far are left in the folder.
                e.printStackTrace();
                errorMessage = e.toString();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // If the manager is gone, no dialog or orientation lock is set up, and doInBackground
            // also returns at once.
            BackupManager manager = getManager();
            if (manager == null) return;
            AndroidUtils.setOrientationFromRotation((Activity) manager.context);
            progressDialog = new ProgressDialog(manager.context);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Closes the progress dialog first, before the manager is checked, so it closes even
            // when the manager is gone.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.hide();
                progressDialog.dismiss();
            }

            BackupManager manager = getManager();
            if (manager == null) return;

            AndroidUtils.unlockOrientation((Activity) manager.context);

            OkDialogFragment fragment = new OkDialogFragment();
            // As in recovery, the listener is reached only through the dialog's contentListener.
            // It then receives this task's success flag.
            fragment.contentListener = (DialogInterface dialog, Bundle bundle) -> {
                if (manager.listener != null) manager.listener.onResult(success);
            };
            if (manager.storageType == StorageType.rtGoogleDrive) {
                // The local zip is deleted whether or not the upload succeeded. A zip failure
                // leaves zipFile null, so there is nothing to delete.
                if (zipFile != null) FileUtils.deleteFile(zipFile);
            }
            if (success) {
                // Drive backups get a generic success text. Local backups get a message that
                // includes the backup folder's path.
                String message = manager.storageType == StorageType.rtGoogleDrive ? manager.context.getResources().getString(R.string.backup_success_common) : manager.context.getResources().getString(R.string.backup_success, backupDir.toString());
                fragment.setContent(manager.context.getResources().getString(R.string.menu_backup_title), message, R.drawable.ic_launcher);
            } else {
                fragment.setContent(manager.context.getResources().getString(R.string.menu_backup_title), errorMessage, AndroidUtils.getThemeResourceId(manager.context, R.attr.warning_resource_src));
            }
            // Like RecoveryTask, this requires the context to be a SettingsActivity.
            fragment.show(((SettingsActivity) manager.context).getSupportFragmentManager(), "info");
        }

        /**
         * Returns null when the manager is gone or its context is null. Both callers then skip
         * their work.
         */
        private BackupManager getManager() {
            BackupManager manager = managerRef.get();
            return (manager == null || manager.context == null ? null : manager);
        }

    }

}
