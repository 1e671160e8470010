/*
 * Shows one coin's full record in a fragment: text fields, a photo pane with a thumbnail strip,
 * and menu actions to export the record to a spreadsheet, share it and print it. loadCoin hands
 * the id to LoadCoinTask, which queries the coin row on a background thread and swaps id-only
 * lookup values for full items from the lookup tables, after which fillDetails fills the views on
 * the main thread. The coin field is state shared by every action, so export, share and print
 * always work on the coin loaded last. The static visibility flags in CoinFieldRegistry decide
 * which rows the screen and the spreadsheet show, while share and print list the fields named in
 * the fieldsToPrint setting. onCreateView must run before loadCoin, because it binds the views and
 * creates the tables that the load and fillDetails use.
 */
package com.lormetix.coincollectionmanager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lormetix.common.ConfirmDialogFragment;
import com.lormetix.common.CustomImageView;
import com.lormetix.common.DateUtils;
import com.lormetix.common.FileUtils;
import com.lormetix.common.ImageUtils;
import com.lormetix.common.OkDialogFragment;
import com.lormetix.common.AndroidUtils;

import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableWorkbook;
import jxl.Workbook;
import jxl.WorkbookSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Retained across configuration changes (setRetainInstance in both onCreate and onCreateView), so
 * the loaded coin, the lookup tables and the photo list live on while the view hierarchy is
 * rebuilt.
 */
public class CoinDetailFragment extends Fragment {

    /**
     * Main photo view. It starts with the first entry of the photo list, and a tap on a thumbnail
     * replaces its image.
     */
    private ImageView imageView;
    /**
     * Container of the main photo. refreshLayoutVisibility shows or hides it by screen mode, and
     * showPlaceholder hides it when there is no image path.
     */
    private View photoLayout;
    /**
     * Horizontal thumbnail strip. fillDetails hides it when the coin has at most one photo, since
     * that photo is already in the main view.
     */
    private RecyclerView thumbnailList;
    /**
     * Created once in onCreateView. It reads the fragment's photos field directly, so
     * notifyDataSetChanged must follow each replacement of that list.
     */
    private PhotoAdapter photoAdapter;

    /**
     * Value views, one per coin field, all bound in onCreateView. fillDetails writes only those
     * whose CoinFieldRegistry flag is set, so a view whose flag is off keeps whatever text it last
     * held.
     */
    private TextView nominalText, yearText, countryText, safetyText, charsText, mintUnitText
            , rarityText, categoryText, placeText, descriptionText, duplicatesText, massText
            , diameterText, widthText, heightText, thicknessText, formText, obvToRevText, edgeText
            , edgeInscriptionText, fromYearText, toYearText, circulationText, mintText, regionText
            , seriesText, rulerText, metalText, metalProbeText, statusText
            , buyDateText, addDateText, buyPriceText, saleDateText, salePriceText, priceText
            , albumText, catalogText, catalogNumText, obversePathText, reversePathText;
    /**
     * Wrapper around all detail content. It is hidden when the id is not positive or the query
     * finds no row, and shown again by the next valid load.
     */
    private View scrollView;

    /**
     * Coin table found by name in the database. It supplies the base SELECT used by LoadCoinTask
     * and maps the ids in fieldsToPrint to field descriptors.
     */
    private CoinFieldRegistry coinTable;
    /**
     * Lookup tables, built in onCreateView with the hosting activity. LoadCoinTask uses them to
     * turn the ids read from the coin row into full items whose toString gives the display text.
     */
    private RarityStore rarityTable;
    private FormList formTable;
    private ObvToRevTable obvToRevTable;
    private CoinEdgeList edgeTable;
    /**
     * Stays null until fillDetails takes its photo branch. The adapter is attached to the strip
     * only after this list has been assigned, which keeps getItemCount from running against an
     * unset list.
     */
    private PhotoList photos;

    /**
     * Size requested from the image loader for thumbnails and the main image. It is read from the
     * icon size setting once in onCreate, so later changes to that setting do not reach this
     * instance.
     */
    private int imageSize;

    /**
     * Starts as an empty item, so before any load the id checks in shareCoin and printCoin see 0
     * and return at once.
     */
    private CoinItem coin = new CoinItem();

    /**
     * Shared Database instance, used for the coin query and to look up the coin and photo tables
     * by name.
     */
    private Database database = Database.getInstance(getActivity());

    /**
     * Shared settings: icon size, the autoBackup flag that selects the large-screen layout, the
     * notifications flag passed to the image loader, and the fieldsToPrint list.
     */
    private Preferences settings = Preferences.getInstance();

    /**
     * Binds the fragment's current photos list to the thumbnail strip. Each item is one PhotoItem,
     * and a tap sends that photo to the main image view.
     */
    private class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoHolder> {

        PhotoAdapter() {
        }

        @Override
        public void onBindViewHolder(PhotoHolder holder, int position) {
            // The position indexes the photos list as it stands when the row is bound, so the list
            // and the notification must stay in step.
            PhotoItem item = photos.get(position);
            ImageUtils.displayImage(getActivity(), false, false, item.file, 0, imageSize, holder.imageView, true);
        }

        @Override
        public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each thumbnail cell comes from the galery_item layout, and its image view is found
            // once in the holder.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.galery_item, null);
            return new PhotoHolder(v);
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }

        /**
         * The whole item view is the click target, so a tap anywhere on the cell selects its
         * photo.
         */
        class PhotoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            protected final CustomImageView imageView;

            PhotoHolder(View v) {
                super(v);
                this.imageView = v.findViewById(R.id.image);
                v.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The adapter position is read at tap time, so it maps to the current photos list
                // even after that list has been replaced and the adapter notified.
                int position = getAdapterPosition();
                PhotoItem photo = photos.get(position);
                // show the tapped photo in the main image
                loadImage(photo.file, CoinDetailFragment.this.imageView, imageSize, photo.isLink);
            }
        }
    }

    /**
     * Static class with a weak reference, so a pending load does not keep a destroyed fragment
     * alive. The query runs in doInBackground, and the views are filled in onPostExecute on the
     * main thread.
     */
    private static class LoadCoinTask extends AsyncTask<Long, Void, Void> {

        private WeakReference<CoinDetailFragment> fragmentRef;
        /**
         * Set on the worker thread and read in onPostExecute. AsyncTask makes background writes
         * visible to onPostExecute, so no extra synchronisation is needed here.
         */
        private boolean found = false;

        public LoadCoinTask(CoinDetailFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Long... params) {
            // If the fragment has been collected, the task returns without querying, and
            // onPostExecute will find the reference empty as well.
            CoinDetailFragment fragment = getFragment();
            if (fragment == null)
                return null;

            long id = params[0];

            // The id is appended to the table's base query, which must define the alias A1.
            // Because the id is a primitive long, only its digits go into the SQL text.
            Cursor cursor = fragment.database.rawQuery(fragment.coinTable.getBaseQuery() + " WHERE A1._id=" + id);
            // At most the first row is used. A row means the coin exists, and its column values
            // are copied into a new CoinItem.
            if (cursor.moveToFirst()) {
                found = true;
                fragment.coin = new CoinItem(cursor);
                // The cursor gives only ids for rarity, edge, obverse-to-reverse and form. Each is
                // replaced by the full item from its lookup table, so that fillDetails and the
                // export show names rather than bare ids. Edge goes through findEdgeOrNew, the
                // other three through findById.
                fragment.coin.rarity = fragment.rarityTable.findById(fragment.coin.rarity.id);
                fragment.coin.edge = fragment.edgeTable.findEdgeOrNew(fragment.coin.edge.id);
                fragment.coin.obvToRev = fragment.obvToRevTable.findById(fragment.coin.obvToRev.id);
                fragment.coin.form = fragment.formTable.findById(fragment.coin.form.id);
            }
            else
                fragment.coin = new CoinItem();
            // The cursor is closed on both branches, after the last column read.
            cursor.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            CoinDetailFragment fragment = getFragment();
            if (fragment == null)
                return;

            // found picks between filling the views and hiding the scroll view.
            fragment.fillDetails(found);
        }

        private CoinDetailFragment getFragment() {
            return fragmentRef.get();
        }
    }

    /**
     * On success, writes each flagged field of the loaded coin into its view and then rebuilds the
     * photo list and main image. On failure, only the scroll view is hidden and every other view
     * is left as it was.
     */
    private void fillDetails(boolean isOk) {
        if (isOk) {
            // The name becomes an HTML anchor only when the link field is shown, non-empty and
            // accepted by URLUtil.isValidUrl. The anchor can be tapped because onCreateView sets
            // LinkMovementMethod on this view. Otherwise the plain name is shown.
            if (CoinFieldRegistry.linkShown && coin.link.length() > 0 && URLUtil.isValidUrl(coin.link))
                AndroidUtils.setHtmlText(nominalText, "<a href=\"" + coin.link + "\">" + coin.name + "</a>");
            else
                nominalText.setText(coin.name);
            if (CoinFieldRegistry.charsShown)
                charsText.setText(coin.chars);
            if (CoinFieldRegistry.munitShown)
                mintUnitText.setText(coin.munit.toString());
            // The text year wins when its flag is on and it is non-empty. Otherwise the numeric
            // year goes through formatSignedInt. For example, an empty sYear and a year of 1921
            // show the formatted 1921.
            if (CoinFieldRegistry.sYearShown && !TextUtils.isEmpty(coin.sYear))
                yearText.setText(coin.sYear);
            else
                yearText.setText(Preferences.formatSignedInt(coin.year));
            // Country, safety and album have no visibility flag and are written for every coin.
            countryText.setText(coin.country.toString());
            safetyText.setText(coin.safety.toString());
            albumText.setText(coin.album.toString());
            if (CoinFieldRegistry.rarityShown) {
                RarityItem rarity = coin.rarity;
                // A negative id marks an unset lookup value, which shows as an empty string
                // instead of the item's text. The same check applies to form, obverse-to-reverse
                // and edge below.
                if (rarity.id >= 0)
                    rarityText.setText(rarity.toString());
                else
                    rarityText.setText("");
            }
            if (CoinFieldRegistry.categoryShown)
                categoryText.setText(coin.category.toString());
            if (CoinFieldRegistry.placeShown)
                placeText.setText(coin.place.toString());
            if (CoinFieldRegistry.catalogShown)
                catalogText.setText(coin.catalog.toString());
            if (CoinFieldRegistry.catalogNumShown)
                catalogNumText.setText(coin.catalogNum);
            if (CoinFieldRegistry.descriptionShown)
                descriptionText.setText(coin.description);
            if (CoinFieldRegistry.duplicatesShown)
                duplicatesText.setText(Preferences.formatPieceCount(coin.duplicates));
            if (CoinFieldRegistry.massShown)
                massText.setText(Preferences.formatMass(coin.mass));
            if (CoinFieldRegistry.diameterShown)
                diameterText.setText(Preferences.formatLength(coin.diameter));
            if (CoinFieldRegistry.widthShown)
                widthText.setText(Preferences.formatLength(coin.width));
            if (CoinFieldRegistry.heightShown)
                heightText.setText(Preferences.formatLength(coin.height));
            if (CoinFieldRegistry.thicknessShown)
                thicknessText.setText(Preferences.formatLength(coin.thickness));
            if (CoinFieldRegistry.formShown) {
                FormItem form = coin.form;
                if (form.id >= 0)
                    formText.setText(form.toString());
                else
                    formText.setText("");
            }
            if (CoinFieldRegistry.obvToRevShown) {
                ObvToRevItem obvToRev = coin.obvToRev;
                if (obvToRev.id >= 0)
                    obvToRevText.setText(obvToRev.toString());
                else
                    obvToRevText.setText("");
            }
            if (CoinFieldRegistry.edgeShown) {
                EdgeItem edge = coin.edge;
                if (edge.id >= 0)
                    edgeText.setText(edge.toString());
                else
                    edgeText.setText("");
            }
            if (CoinFieldRegistry.edgeInscriptionShown)
                edgeInscriptionText.setText(coin.edgeInscription);
            if (CoinFieldRegistry.fromYearShown)
                fromYearText.setText(Preferences.formatSignedInt(coin.fromYear));
            if (CoinFieldRegistry.toYearShown)
                toYearText.setText(Preferences.formatSignedInt(coin.toYear));
            if (CoinFieldRegistry.circulationShown)
                circulationText.setText(String.valueOf(coin.circulation));
            if (CoinFieldRegistry.mintShown)
                mintText.setText(coin.mint.toString());
            if (CoinFieldRegistry.regionShown)
                regionText.setText(coin.region.toString());
            if (CoinFieldRegistry.seriesShown)
                seriesText.setText(coin.series.toString());
            if (CoinFieldRegistry.rulerShown)
                rulerText.setText(coin.ruler.toString());
            if (CoinFieldRegistry.metalShown)
                metalText.setText(coin.metal.toString());
            if (CoinFieldRegistry.metalProbeShown)
                metalProbeText.setText(coin.metalProbe);
            if (CoinFieldRegistry.buyPriceShown)
                buyPriceText.setText(Preferences.formatPrice(coin.buyPrice));
            if (CoinFieldRegistry.buyDateShown)
                buyDateText.setText(DateUtils.formatMillis(coin.buyDate));
            if (CoinFieldRegistry.addDateShown)
                addDateText.setText(DateUtils.formatMillis(coin.addDate));
            if (CoinFieldRegistry.salePriceShown)
                salePriceText.setText(Preferences.formatPrice(coin.salePrice));
            if (CoinFieldRegistry.saleDateShown)
                saleDateText.setText(DateUtils.formatMillis(coin.saleDate));
            if (CoinFieldRegistry.priceShown)
                priceText.setText(Preferences.formatPrice(coin.price));
            if (CoinFieldRegistry.statusShown)
                statusText.setText(coin.status.toString());
            if (CoinFieldRegistry.virtual4Shown)
                obversePathText.setText(coin.obverse);
            if (CoinFieldRegistry.virtual5Shown)
                reversePathText.setText(coin.reverse);

            // Photos are loaded unless the large-screen layout with autoBackup is active. That is
            // the case in which refreshLayoutVisibility hides the photo pane and shows the info
            // layout instead.
            if (!Preferences.largeScreen || !settings.autoBackup) {
                // Gallery photos stored for this coin id in the photo table. The obverse and
                // reverse paths are added to this list next.
                photos = ((PhotoTable) database.findTable("photo")).listPhotos(coin.id);

                // The obverse goes to index 0 and the reverse to index 1, ahead of the gallery
                // photos. For example, three gallery photos plus both sides give obverse, reverse,
                // then the three gallery photos, five entries in all.
                if (!TextUtils.isEmpty(coin.obverse))
                    photos.insert(new PhotoItem(coin.obverse, coin.obverseIsLink), 0);
                if (!TextUtils.isEmpty(coin.reverse))
                    photos.insert(new PhotoItem(coin.reverse, coin.reverseIsLink), 1);
                // The adapter is notified before the visibility decisions, so an already attached
                // strip redraws from the new list.
                photoAdapter.notifyDataSetChanged();

                // With zero or one photo the strip is hidden, since a single photo is only shown
                // in the main view. The adapter is attached only when two or more photos exist.
                if (photos.size() <= 1)
                    thumbnailList.setVisibility(View.GONE);
                else {
                    thumbnailList.setAdapter(photoAdapter);
                    thumbnailList.setVisibility(View.VISIBLE);
                }
                // The first entry, which is the obverse when it has a path, becomes the main
                // image. An empty list clears the image view.
                if (photos.size() > 0)
                    loadImage(photos.get(0).file, imageView, imageSize, photos.get(0).isLink);
                else
                    imageView.setImageDrawable(null);
            }
        } else
            scrollView.setVisibility(View.GONE);
    }

    /**
     * Inflates the detail layout, binds every view and creates the lookup tables. Everything
     * later, including loadCoin, fillDetails and the visibility methods, expects these fields to
     * be set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.coin_detail_view, container, false);
        imageView = v.findViewById(R.id.detailImage);
        photoLayout = v.findViewById(R.id.detailPhotoL);
        thumbnailList = v.findViewById(R.id.recyclerView);
        // A horizontal LinearLayoutManager lays the thumbnails out as a single scrolling row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        thumbnailList.setLayoutManager(layoutManager);
        thumbnailList.setItemAnimator(new DefaultItemAnimator());
        photoAdapter = new PhotoAdapter();
        // The coin table comes from the database by name, and its query and field lookup serve
        // LoadCoinTask and getVisibleColumns.
        coinTable = (CoinFieldRegistry) database.findTable("coin");
        FragmentActivity context = getActivity();
        // The lookup tables are made with the hosting activity as context each time the view is
        // created.
        rarityTable = new RarityStore(context);
        formTable = new FormList(context);
        obvToRevTable = new ObvToRevTable(context);
        edgeTable = new CoinEdgeList(context);
        nominalText = v.findViewById(R.id.detailNominal);
        nominalText.setMovementMethod(LinkMovementMethod.getInstance()); // make links clickable
        yearText = v.findViewById(R.id.detailYear);
        countryText = v.findViewById(R.id.detailCountry);
        safetyText = v.findViewById(R.id.detailSafety);
        charsText = v.findViewById(R.id.detailChars);
        mintUnitText = v.findViewById(R.id.detailMunit);
        rarityText = v.findViewById(R.id.detailRarity);
        categoryText = v.findViewById(R.id.detailCategory);
        placeText = v.findViewById(R.id.detailPlace);
        descriptionText = v.findViewById(R.id.detailDescription);
        duplicatesText = v.findViewById(R.id.detailDuplicates);
        massText = v.findViewById(R.id.detailMass);
        widthText = v.findViewById(R.id.detailWidth);
        diameterText = v.findViewById(R.id.detailDiameter);
        heightText = v.findViewById(R.id.detailHeight);
        thicknessText = v.findViewById(R.id.detailThickness);
        formText = v.findViewById(R.id.detailForm);
        obvToRevText = v.findViewById(R.id.detailObvToRev);
        edgeText = v.findViewById(R.id.detailEdge);
        edgeInscriptionText = v.findViewById(R.id.detailEdgeInscription);
        fromYearText = v.findViewById(R.id.detailFromYear);
        toYearText = v.findViewById(R.id.detailToYear);
        circulationText = v.findViewById(R.id.detailCirculation);
        mintText = v.findViewById(R.id.detailMint);
        regionText = v.findViewById(R.id.detailRegion);
        seriesText = v.findViewById(R.id.detailSeries);
        rulerText = v.findViewById(R.id.detailRuler);
        metalText = v.findViewById(R.id.detailMetal);
        metalProbeText = v.findViewById(R.id.detailMetalProbe);
        statusText = v.findViewById(R.id.detailStatus);
        buyDateText = v.findViewById(R.id.detailBuyDate);
        addDateText = v.findViewById(R.id.detailAddDate);
        buyPriceText = v.findViewById(R.id.detailBuyPrice);
        saleDateText = v.findViewById(R.id.detailSaleDate);
        salePriceText = v.findViewById(R.id.detailSalePrice);
        priceText = v.findViewById(R.id.detailPrice);
        albumText = v.findViewById(R.id.detailAlbum);
        catalogText = v.findViewById(R.id.detailCatalog);
        catalogNumText = v.findViewById(R.id.detailCatalogNum);
        obversePathText = v.findViewById(R.id.detailObversePath);
        reversePathText = v.findViewById(R.id.detailReversePath);
        scrollView = v.findViewById(R.id.detailScrollView);

        // Retaining the instance keeps coin, photos and tables across configuration changes while
        // the views themselves are bound again on the next onCreateView.
        setRetainInstance(true);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The size is read once, before any view exists, and is then used for both thumbnails and
        // the main image.
        imageSize = settings.getIconSize();
        // Registers for menu callbacks, so the export, print and share items reach
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Screen size and orientation may have changed, so the layout choice and the photo pane
        // width are applied again.
        refreshLayoutVisibility();
    }

    /**
     * In the large-screen autoBackup layout, export starts at once. Otherwise a dialog shows the
     * coin's label first, and ExportTask runs only from that dialog's content listener.
     */
    void exportExcel() {
        if (Preferences.largeScreen && settings.autoBackup)
            new ExportTask(this).execute();
        else {
            if (getActivity() == null)
                return;

            CoinItem coin = this.coin;
            // Label made from name, year, text year, chars and country name, passed as a
            // one-element array under the key "string_array".
            String label = Preferences.formatFullLabel(coin.name, coin.year, coin.sYear, coin.chars, coin.country.name);

            Bundle args = new Bundle();
            args.putStringArray("string_array", new String[]{label});

            ExcelExportDialog dialog = new ExcelExportDialog();
            dialog.setArguments(args);
            // Each confirmation starts a new ExportTask. The task holds the fragment only weakly.
            dialog.contentListener = (dialog1, args1) -> new ExportTask(this).execute();

            dialog.show(getActivity().getSupportFragmentManager(), "excel");
        }
    }

    /**
     * Builds the spreadsheet off the main thread and then shows its path in a dialog with an Open
     * button.
     */
    private static class ExportTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<CoinDetailFragment> fragmentRef;
        private File exportedFile;

        ExportTask(CoinDetailFragment context) {
            fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            CoinDetailFragment fragment = getFragment();
            if (fragment == null)
                return null;

            // buildExcelFile reads the fragment's coin and resources from the worker thread.
            exportedFile = fragment.buildExcelFile();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            CoinDetailFragment context = getFragment();
            if (context == null)
                return;

            // buildExcelFile returns its file whether or not writing succeeded, so the dialog
            // reports that path either way.
            context.showExportResult(exportedFile.getAbsolutePath());
        }

        private CoinDetailFragment getFragment() {
            return fragmentRef.get();
        }
    }

    /**
     * Writes a two-column sheet with field labels in column 0 and values in column 1, one field
     * per row. The label rows and value rows advance under the same flags in the same order, so
     * each value lands beside its label. A new field must be added to both lists at the same
     * position. For example, with only the mint-unit and rarity flags on, the rows are name 0,
     * mint unit 1, year 2, country 3, safety 4, album 5 and rarity 6.
     */
    private File buildExcelFile() {
        // FileUtils creates the target file with the activity as context, and this same File
        // object is what the method returns.
        File file = FileUtils.createXlsFile(getActivity());
        WorkbookSettings ws = new WorkbookSettings();
        // The workbook uses the device's default locale.
        ws.setLocale(Locale.getDefault());
        try {
            WritableWorkbook workbook = Workbook.createWorkbook(file, ws);
            // The sheet starts with the coins menu string as its name and is renamed to the coin's
            // label once data is written.
            workbook.createSheet(getResources().getString(R.string.menu_coins), 0);
            jxl.write.WritableSheet sheet = workbook.getSheet(0);
            jxl.format.Border border = jxl.format.Border.ALL;
            jxl.format.BorderLineStyle borderStyle = jxl.format.BorderLineStyle.THIN;
            WritableFont fontFormat = new WritableFont(WritableFont.TIMES, 12);
            WritableCellFormat format = new WritableCellFormat(fontFormat);
            format.setBorder(border, borderStyle);
            // Date rows use this dd/MM/yyyy cell format, though the values themselves go in as
            // strings from DateUtils.formatMillis.
            jxl.write.DateFormat dateFormat = new jxl.write.DateFormat("dd/MM/yyyy");
            WritableCellFormat dateFormat1 = new WritableCellFormat(fontFormat, dateFormat);
            dateFormat1.setBorder(border, borderStyle);
            WritableFont titleFormat = new WritableFont(WritableFont.TIMES, 12, WritableFont.BOLD);
            WritableCellFormat titleFormat1 = new WritableCellFormat(titleFormat);
            titleFormat1.setBackground(jxl.format.Colour.GREY_25_PERCENT);
            titleFormat1.setBorder(border, borderStyle);
            // Header cells are bold, grey, bordered and wrapped, so long labels stay within the
            // autosized column.
            titleFormat1.setWrap(true);

            Resources res = getResources();
            int headerRow = 0;

            // write column headers
            CriteriaHelper.addStringCriterion(sheet, 0, headerRow, res.getString(R.string.text_coin_name), titleFormat1);
            if (CoinFieldRegistry.munitShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_munit), titleFormat1);
            if (CoinFieldRegistry.charsShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_chars), titleFormat1);
            CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_year), titleFormat1);
            CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_country), titleFormat1);
            CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_safety), titleFormat1);
            CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_album), titleFormat1);
            if (CoinFieldRegistry.rarityShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_rarity), titleFormat1);
            if (CoinFieldRegistry.statusShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_status), titleFormat1);
            if (CoinFieldRegistry.categoryShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_category), titleFormat1);
            if (CoinFieldRegistry.placeShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_place), titleFormat1);
            if (CoinFieldRegistry.descriptionShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_description), titleFormat1);
            if (CoinFieldRegistry.duplicatesShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_duplicates), titleFormat1);
            if (CoinFieldRegistry.massShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_mass), titleFormat1);
            if (CoinFieldRegistry.diameterShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_diameter), titleFormat1);
            if (CoinFieldRegistry.widthShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_width), titleFormat1);
            if (CoinFieldRegistry.heightShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_height), titleFormat1);
            if (CoinFieldRegistry.thicknessShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_thickness), titleFormat1);
            if (CoinFieldRegistry.formShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_form), titleFormat1);
            if (CoinFieldRegistry.obvToRevShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_obv_to_rev), titleFormat1);
            if (CoinFieldRegistry.edgeShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_edge), titleFormat1);
            if (CoinFieldRegistry.edgeInscriptionShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_edge_inscription), titleFormat1);
            if (CoinFieldRegistry.fromYearShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_from_year), titleFormat1);
            if (CoinFieldRegistry.toYearShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_to_year), titleFormat1);
            if (CoinFieldRegistry.circulationShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_circulation), titleFormat1);
            if (CoinFieldRegistry.regionShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_region), titleFormat1);
            if (CoinFieldRegistry.mintShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_mint), titleFormat1);
            if (CoinFieldRegistry.seriesShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_series), titleFormat1);
            if (CoinFieldRegistry.rulerShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_ruler), titleFormat1);
            if (CoinFieldRegistry.metalShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_metal), titleFormat1);
            if (CoinFieldRegistry.metalProbeShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_metal_probe), titleFormat1);
            if (CoinFieldRegistry.catalogShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_catalog), titleFormat1);
            if (CoinFieldRegistry.catalogNumShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_catalog_num), titleFormat1);
            if (CoinFieldRegistry.buyPriceShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_buy_price), titleFormat1);
            if (CoinFieldRegistry.buyDateShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_buy_date), titleFormat1);
            if (CoinFieldRegistry.addDateShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_add_date), titleFormat1);
            if (CoinFieldRegistry.salePriceShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_sale_price), titleFormat1);
            if (CoinFieldRegistry.saleDateShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_sale_date), titleFormat1);
            if (CoinFieldRegistry.priceShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_price), titleFormat1);
            if (CoinFieldRegistry.linkShown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_link), titleFormat1);
            if (CoinFieldRegistry.virtual4Shown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_obverse), titleFormat1);
            if (CoinFieldRegistry.virtual5Shown)
                CriteriaHelper.addStringCriterion(sheet, 0, ++headerRow, res.getString(R.string.text_coin_reverse), titleFormat1);

            // write coin data
            CoinItem coin = this.coin;
            // Values are written only for a coin with a positive id. Otherwise the file holds the
            // label column alone, keeps the default sheet name and skips autosizing.
            if (coin != null && coin.id > 0) {
                int row = 0;

                CriteriaHelper.addStringCriterion(sheet, 1, row, coin.name, format);
                if (CoinFieldRegistry.munitShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.munit.toString(), format);
                if (CoinFieldRegistry.charsShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.chars, format);
                // One year row is written on either branch, matching the single year label.
                if (CoinFieldRegistry.sYearShown && !TextUtils.isEmpty(coin.sYear))
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.sYear, format);
                else
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, Preferences.formatSignedInt(coin.year), format);
                CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.country.toString(), format);
                CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.safety.toString(), format);
                CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.album.toString(), format);
                if (CoinFieldRegistry.rarityShown) {
                    // An unset rarity still takes a row, written as an empty string, to keep the
                    // rows that follow aligned. Form, obverse-to-reverse and edge follow the same
                    // rule.
                    if (coin.rarity.id >= 0)
                        CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.rarity.toString(), format);
                    else
                        CriteriaHelper.addStringCriterion(sheet, 1, ++row, "", format);
                }
                if (CoinFieldRegistry.statusShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.status.toString(), format);
                if (CoinFieldRegistry.categoryShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.category.toString(), format);
                if (CoinFieldRegistry.placeShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.place.toString(), format);
                if (CoinFieldRegistry.descriptionShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.description, format);
                if (CoinFieldRegistry.duplicatesShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, Preferences.formatPieceCount(coin.duplicates), format);
                if (CoinFieldRegistry.massShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, Preferences.formatMass(coin.mass), format);
                if (CoinFieldRegistry.diameterShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, Preferences.formatLength(coin.diameter), format);
                if (CoinFieldRegistry.widthShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, Preferences.formatLength(coin.width), format);
                if (CoinFieldRegistry.heightShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, Preferences.formatLength(coin.height), format);
                if (CoinFieldRegistry.thicknessShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, Preferences.formatLength(coin.thickness), format);
                if (CoinFieldRegistry.formShown) {
                    if (coin.form.id >= 0)
                        CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.form.toString(), format);
                    else
                        CriteriaHelper.addStringCriterion(sheet, 1, ++row, "", format);
                }
                if (CoinFieldRegistry.obvToRevShown) {
                    if (coin.obvToRev.id >= 0)
                        CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.obvToRev.toString(), format);
                    else
                        CriteriaHelper.addStringCriterion(sheet, 1, ++row, "", format);
                }
                if (CoinFieldRegistry.edgeShown) {
                    if (coin.edge.id >= 0)
                        CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.edge.toString(), format);
                    else
                        CriteriaHelper.addStringCriterion(sheet, 1, ++row, "", format);
                }
                if (CoinFieldRegistry.edgeInscriptionShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.edgeInscription, format);
                if (CoinFieldRegistry.fromYearShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, Preferences.formatSignedInt(coin.fromYear), format);
                if (CoinFieldRegistry.toYearShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, Preferences.formatSignedInt(coin.toYear), format);
                if (CoinFieldRegistry.circulationShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, String.valueOf(coin.circulation), format);
                if (CoinFieldRegistry.regionShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.region.toString(), format);
                if (CoinFieldRegistry.mintShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.mint.toString(), format);
                if (CoinFieldRegistry.seriesShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.series.toString(), format);
                if (CoinFieldRegistry.rulerShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.ruler.toString(), format);
                if (CoinFieldRegistry.metalShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.metal.toString(), format);
                if (CoinFieldRegistry.metalProbeShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.metalProbe, format);
                if (CoinFieldRegistry.catalogShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.catalog.toString(), format);
                if (CoinFieldRegistry.catalogNumShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.catalogNum, format);
                if (CoinFieldRegistry.buyPriceShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, Preferences.formatPrice(coin.buyPrice), format);
                if (CoinFieldRegistry.buyDateShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, DateUtils.formatMillis(coin.buyDate), dateFormat1);
                if (CoinFieldRegistry.addDateShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, DateUtils.formatMillis(coin.addDate), dateFormat1);
                if (CoinFieldRegistry.salePriceShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, Preferences.formatPrice(coin.salePrice), format);
                if (CoinFieldRegistry.saleDateShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, DateUtils.formatMillis(coin.saleDate), dateFormat1);
                if (CoinFieldRegistry.priceShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, Preferences.formatPrice(coin.price), format);
                if (CoinFieldRegistry.linkShown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.link, format);
                if (CoinFieldRegistry.virtual4Shown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.obverse, format);
                if (CoinFieldRegistry.virtual5Shown)
                    CriteriaHelper.addStringCriterion(sheet, 1, ++row, coin.reverse, format);

                // A shared autosizing CellView is applied to both columns so labels and values are
                // not cut off.
                jxl.CellView cellView = new jxl.CellView();
                cellView.setAutosize(true);
                sheet.setColumnView(0, cellView);
                sheet.setColumnView(1, cellView);

                // The sheet takes the same label the export dialog shows.
                sheet.setName(Preferences.formatFullLabel(coin.name, coin.year, coin.sYear, coin.chars, coin.country.toString()));
            }

            // write emits the workbook and close releases the file. Both sit inside the try, so an
            // exception anywhere skips them, prints its trace, and the method still returns the
            // file.
            workbook.write();
            workbook.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Reports the file path in a confirm dialog whose positive Open button calls openFile. Nothing
     * is shown once the fragment is detached.
     */
    private void showExportResult(String path) {
        if (getActivity() == null)
            return;

        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setContent(getResources().getString(R.string.export_to_excel)
                , getResources().getString(R.string.saved_to_file) + " " + path
                , AndroidUtils.getThemeResourceId(getActivity(), R.attr.info_resource_src));
        dialog.setPositiveButtonId(R.string.action_open);
        // The path is turned back into a File for openFile, which picks the MIME type from its
        // extension.
        dialog.contentListener = (dialog1, args) -> openFile(new File(path));

        dialog.show(getActivity().getSupportFragmentManager(), "excel");
    }

    /**
     * Shows or hides each optional field row to match its CoinFieldRegistry flag. It does nothing
     * before the view exists. Name, year, country, safety and album rows are not touched here.
     */
    void updateFieldVisibility() {
        View v = getView();
        if (v != null) {
            v.findViewById(R.id.detailCharsLayout).setVisibility(CoinFieldRegistry.charsShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailMunitLayout).setVisibility(CoinFieldRegistry.munitShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailRarityLayout).setVisibility(CoinFieldRegistry.rarityShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailStatusLayout).setVisibility(CoinFieldRegistry.statusShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailCategoryLayout).setVisibility(CoinFieldRegistry.categoryShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailPlaceLayout).setVisibility(CoinFieldRegistry.placeShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailDescriptionLayout).setVisibility(CoinFieldRegistry.descriptionShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailDuplicatesLayout).setVisibility(CoinFieldRegistry.duplicatesShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailMassLayout).setVisibility(CoinFieldRegistry.massShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailDiameterLayout).setVisibility(CoinFieldRegistry.diameterShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailWidthLayout).setVisibility(CoinFieldRegistry.widthShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailHeightLayout).setVisibility(CoinFieldRegistry.heightShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailThicknessLayout).setVisibility(CoinFieldRegistry.thicknessShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailFormLayout).setVisibility(CoinFieldRegistry.formShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailObvToRevLayout).setVisibility(CoinFieldRegistry.obvToRevShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailEdgeLayout).setVisibility(CoinFieldRegistry.edgeShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailEdgeILayout).setVisibility(CoinFieldRegistry.edgeInscriptionShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailFromYearLayout).setVisibility(CoinFieldRegistry.fromYearShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailToYearLayout).setVisibility(CoinFieldRegistry.toYearShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailCirculationLayout).setVisibility(CoinFieldRegistry.circulationShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailMintLayout).setVisibility(CoinFieldRegistry.mintShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailRegionLayout).setVisibility(CoinFieldRegistry.regionShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailSeriesLayout).setVisibility(CoinFieldRegistry.seriesShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailRulerLayout).setVisibility(CoinFieldRegistry.rulerShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailMetalLayout).setVisibility(CoinFieldRegistry.metalShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailProbeLayout).setVisibility(CoinFieldRegistry.metalProbeShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailCatalogLayout).setVisibility(CoinFieldRegistry.catalogShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailCatalogNumLayout).setVisibility(CoinFieldRegistry.catalogNumShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailBuyPriceLayout).setVisibility(CoinFieldRegistry.buyPriceShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailBuyDateLayout).setVisibility(CoinFieldRegistry.buyDateShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailAddDateLayout).setVisibility(CoinFieldRegistry.addDateShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailSalePriceLayout).setVisibility(CoinFieldRegistry.salePriceShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailSaleDateLayout).setVisibility(CoinFieldRegistry.saleDateShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailPriceLayout).setVisibility(CoinFieldRegistry.priceShown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailObversePathLayout).setVisibility(CoinFieldRegistry.virtual4Shown ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.detailReversePathLayout).setVisibility(CoinFieldRegistry.virtual5Shown ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * On large screens autoBackup decides between the info layout and the photo pane with its
     * strip. On other screens the info layout is hidden. The pane width is then recalculated in
     * both cases.
     */
    void refreshLayoutVisibility() {
        View v = getView();

        if (Preferences.largeScreen) {
            int visibility1 = settings.autoBackup ? View.GONE : View.VISIBLE; // photo layout and thumbnail list
            int visibility2 = settings.autoBackup ? View.VISIBLE : View.GONE; // coin info layout
            if (v != null)
                v.findViewById(R.id.coinInfoLayout).setVisibility(visibility2);
            // photoLayout and thumbnailList are used without a null check, so this must run after
            // onCreateView has bound them.
            photoLayout.setVisibility(visibility1);
            thumbnailList.setVisibility(visibility1);
        } else if (v != null)
            v.findViewById(R.id.coinInfoLayout).setVisibility(View.GONE);

        resizePhotoPane();
    }

    /**
     * Applies only to the large-screen photo layout. Width and height are reduced by 20
     * density-scaled units, and on a landscape screen the pane width is set to the usable height.
     * For example, 1280x800 at density 2 gives 1240x760, so the pane becomes 760 wide.
     */
    private void resizePhotoPane() {
        if (Preferences.largeScreen && !settings.autoBackup && getActivity() != null) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int padding = 20;
            float screenWidthPix = displaymetrics.widthPixels;
            float screenHeightPix = displaymetrics.heightPixels;
            float density = displaymetrics.density;
            // The margin is multiplied by density, so the same 20 units take more pixels on denser
            // screens.
            screenHeightPix -= padding * density;
            screenWidthPix -= padding * density;
            int height = (int) screenHeightPix;
            int width = (int) screenWidthPix;

            // on a wide screen limit the photo pane width to the screen height
            if (width > height) {
                ViewGroup.LayoutParams params = photoLayout.getLayoutParams();
                params.width = height;
                // Changing the layout params alone does not resize the view, so a new layout pass
                // is requested.
                photoLayout.requestLayout();
            }
        }
    }

    /**
     * Needs a loaded coin. The dialog is told which photo files exist under share1 and share2, and
     * on confirm it returns the user's choices under share1, share2 and share3, the last one
     * standing for the text of the fields.
     */
    void shareCoin() {
        if (coin.id == 0 || getActivity() == null)
            return;

        final ShareDialogFragment dialog = new ShareDialogFragment();
        Bundle args = new Bundle();

        final Context context = getActivity();

        // Existence is checked once, when the dialog is built. The listener relies on these values
        // rather than checking the files again.
        final boolean obverseExists = fileExists(coin.obverse);
        final boolean reverseExists = fileExists(coin.reverse);

        args.putBoolean("share1", obverseExists);
        args.putBoolean("share2", reverseExists);
        dialog.setArguments(args);

        dialog.secondaryListener = (dialog1, args1) -> dialog1.dismiss();
        dialog.contentListener = (dialog1, args1) -> {
            final boolean share1 = args1.getBoolean("share1");
            final boolean share2 = args1.getBoolean("share2");
            final boolean share3 = args1.getBoolean("share3");

            // If nothing is ticked, the listener returns without dismissing, so the dialog stays
            // open.
            if (!share1 && !share2 && !share3)
                return;

            Uri obverseUri = null, reverseUri = null;

            // A side is attached only when it was ticked and its file existed when the dialog
            // opened.
            if (share1 && obverseExists) {
                File file = new File(coin.obverse);
                // Files with a tmp extension are first copied to a file from getTmpFile, using
                // true for the obverse and false for the reverse. A failed copy leaves the URI
                // null, so that side drops out of the attachments instead of stopping the share.
                if (!FileUtils.getFileExtension(file).equalsIgnoreCase("tmp"))
                    obverseUri = FileUtils.getUriForFile(context, "com.lormetix.coincollectionmanager", file);
                else { // copy the temporary file before sharing
                    File tmpFile = FileUtils.getTmpFile(context, true);
                    try {
                        FileUtils.copyFile(file, tmpFile);
                        obverseUri = FileUtils.getUriForFile(context, "com.lormetix.coincollectionmanager", tmpFile);
                    } catch (IOException e) {
                        obverseUri = null;
                    }
                }
            }
            if (share2 && reverseExists) {
                File file = new File(coin.reverse);
                if (!FileUtils.getFileExtension(file).equalsIgnoreCase("tmp"))
                    reverseUri = FileUtils.getUriForFile(context, "com.lormetix.coincollectionmanager", file);
                else { // copy the temporary file before sharing
                    File tmpFile = FileUtils.getTmpFile(context, false);
                    try {
                        FileUtils.copyFile(file, tmpFile);
                        reverseUri = FileUtils.getUriForFile(context, "com.lormetix.coincollectionmanager", tmpFile);
                    } catch (IOException e) {
                        reverseUri = null;
                    }
                }
            }

            Intent intent;
            // Action and type follow whether either photo file existed, not which boxes were
            // ticked. A coin with no photo files is sent as a single text item.
            if (!obverseExists && !reverseExists) {
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/*");
            } else {
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/*");
            }

            // Adds one "label: value" line per field in getVisibleColumns. The label resource id
            // is column.position when it is non-zero and column.length otherwise, the same choice
            // print makes.
            if (share3) {
                StringBuilder shareBody = new StringBuilder();

                List<FilterField> columns = getVisibleColumns();

                Resources res = getResources();

                for (int c = 0; c < columns.size(); c++) {
                    FilterField column = columns.get(c);
                    shareBody.append(res.getString(column.position != 0 ? column.position : column.length)).append(": ").append(formatColumnValue(column)).append("\n");
                }

                intent.putExtra(Intent.EXTRA_TEXT, shareBody.toString());
            }

            // Null URIs are skipped, so the stream list holds only the sides that were ticked and
            // resolved. From API 24 the intent grants the receiver read access to those content
            // URIs.
            if (obverseExists || reverseExists) {
                ArrayList<Uri> imageUris = new ArrayList<>();
                if (obverseUri != null) imageUris.add(obverseUri);
                if (reverseUri != null) imageUris.add(reverseUri);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            }

            // A chooser with no title lets the user pick the target app, and the dialog is
            // dismissed after it is launched.
            startActivity(Intent.createChooser(intent, null));
            dialog1.dismiss();
        };

        dialog.show(getActivity().getSupportFragmentManager(), "share_dialog");
    }

    /**
     * Requires a loaded coin, an attached activity and API 19. It queues a print job with A4 as
     * the default media, and PrintAdapter supplies the PDF.
     */
    @TargetApi(19)
    void printCoin() {
        if (coin.id == 0 || getActivity() == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return;

        PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
        // The job name shown by the print system is the app name plus " Document".
        String jobName = getActivity().getString(R.string.app_name) + " Document";
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();

        // Any exception from queuing the job is printed and the method returns normally.
        try {
            printManager.print(jobName, new PrintAdapter(getActivity()), attributes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces one page per layout. onLayout creates the PDF and works out the page size in
     * points, and onWrite draws the requested pages and writes the document to the descriptor.
     * onWrite relies on the pdfDocument from the latest onLayout, because each write closes and
     * clears it.
     */
    @TargetApi(19)
    private class PrintAdapter extends PrintDocumentAdapter {

        private Paint linePaint;
        private TextPaint textPaint;
        private int pageHeight;
        private int pageWidth;
        private PdfDocument pdfDocument;
        /**
         * Fixed at 1 in the shown code, so the table is cut off when the rows run past the bottom
         * of that page.
         */
        private int pageCount = 1;
        private List<FilterField> columns;

        PrintAdapter(Activity context) {
            // The field list is taken when the adapter is built, so changing the print settings
            // mid-job has no effect on it.
            columns = getVisibleColumns();
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
            if (getActivity() == null)
                return;

            if (newAttributes.getMediaSize() == null)
                return;

            // The PDF file name from FileUtils is what PrintDocumentInfo receives as the
            // document's name.
            String jobName = FileUtils.createPdfFileName(getActivity());

            // A new PrintedPdfDocument is made on every layout pass with the attributes chosen at
            // that moment.
            pdfDocument = new PrintedPdfDocument(getActivity(), newAttributes);
            // Media sizes are in thousandths of an inch and PDF pages are in 1/72-inch points, so an
            // 8270 x 11690 mil page gives 595 by 841 points.
            pageHeight = newAttributes.getMediaSize().getHeightMils() * 72 / 1000;
            pageWidth = newAttributes.getMediaSize().getWidthMils() * 72 / 1000;
            newAttributes.getMediaSize().isPortrait();

            linePaint = new Paint();
            textPaint = new TextPaint();

            if (cancellationSignal.isCanceled())
                callback.onLayoutCancelled();
            else {
                // Layout always reports the fixed page count and passes true, telling the
                // framework the content changed, so onWrite follows each new layout.
                if (pageCount > 0)
                    callback.onLayoutFinished(new PrintDocumentInfo.Builder(jobName).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pageCount).build(), true);
                else
                    callback.onLayoutFailed("");
            }
        }

        @Override
        public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor fileDescriptor, CancellationSignal cancellationSignal, WriteResultCallback callback) {
            // Only pages inside a requested range are started and drawn. With one page, only index
            // 0 can be produced.
            for (int i = 0; i < pageCount; i++)
                if (isPageInRange(pageRanges, i)) {
                    PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i).create();

                    PdfDocument.Page page = pdfDocument.startPage(newPage);

                    // On cancellation the document is closed and cleared before returning, so a
                    // retry needs a fresh onLayout.
                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                        pdfDocument.close();
                        pdfDocument = null;
                        return;
                    }
                    drawPage(page);
                    pdfDocument.finishPage(page);
                }

            try {
                // The finally block closes and clears the document on both success and failure.
                // onWriteFinished echoes back the requested ranges.
                pdfDocument.writeTo(new FileOutputStream(fileDescriptor.getFileDescriptor()));
            } catch (IOException e) {
                callback.onWriteFailed(e.toString());
                return;
            } finally {
                pdfDocument.close();
                pdfDocument = null;
            }
            callback.onWriteFinished(pageRanges);
        }

        /**
         * Draws the whole page: a centred title, then one or two photos sized to leave room for
         * the field table, then the table. The table's height is measured first, since the photos
         * get only the space it does not need.
         */
        private void drawPage(PdfDocument.Page page) {
            Canvas canvas = page.getCanvas();

            linePaint.setColor(Color.BLACK);
            linePaint.setStyle(Paint.Style.STROKE);
            textPaint.setColor(Color.BLACK);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(16);

            int textHeight = 0;
            // Half the page minus a 50-point margin. On A4 (595 points wide) that gives 247, with
            // 237 of it available for text after the inset.
            int columnWidthPoints = pageWidth / 2 - 50;

            // measure the height of the field table
            for (int c = 0; c < columns.size(); c++) {
                FilterField column = columns.get(c);

                Resources res = getResources();
                String column1 = res.getString(column.position != 0 ? column.position : column.length);
                String column2 = formatColumnValue(column);
                StaticLayout layout1 = new StaticLayout(column1, textPaint, columnWidthPoints - 10, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                StaticLayout layout2 = new StaticLayout(column2, textPaint, columnWidthPoints - 10, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                int row_height = layout1.getHeight() > layout2.getHeight() ? layout1.getHeight() : layout2.getHeight();
                // Each row counts as at least 25 points, the same floor the drawing loop applies.
                textHeight += row_height > 25 ? row_height : 25;
            }

            textPaint.setTextSize(20);

            String title = Preferences.formatFullLabel(coin.name, coin.year, coin.sYear, coin.chars, coin.country.toString());

            float textWidth = textPaint.measureText(title);
            // The title is set at size 20 and centred by its measured width, with its baseline 50
            // points from the top.
            canvas.drawText(title, (pageWidth - textWidth) / 2, 50, textPaint);

            int lineHeight;
            boolean f1 = fileExists(coin.obverse);
            boolean f2 = fileExists(coin.reverse);
            // Both photos exist: each gets half the width minus margins and the height left after
            // the title and the table, with a floor of 100 points on each side. For example, A4
            // gives (595-120)/2 = 237 wide, and with a 400-point table, 841-150-400 = 291 high.
            if (f1 && f2) {
                int imgHeight = pageHeight - 100 - 50 - textHeight;
                int imgWidth = (pageWidth - 100 - 20) / 2;
                if (imgWidth < 100) imgWidth = 100;
                if (imgHeight < 100) imgHeight = 100;
                Matrix matrix1;

                Bitmap bitmap1 = ImageUtils.decodeSampledBitmap(coin.obverse, imgWidth, imgHeight);

                // scale vertical and horizontal photo axes in the same ratio in order to fit into rect
                float ratio = Math.min((float) imgWidth / bitmap1.getWidth(), (float) imgHeight / bitmap1.getHeight());
                float height = imgHeight - (bitmap1.getHeight() * ratio);
                float width = imgWidth - (bitmap1.getWidth() * ratio);

                matrix1 = new Matrix();
                matrix1.setScale(ratio, ratio);

                Bitmap bitmap2 = ImageUtils.decodeSampledBitmap(coin.reverse, imgWidth, imgHeight);

                ratio = Math.min((float) imgWidth / bitmap2.getWidth(), (float) imgHeight / bitmap2.getHeight());
                float height2 = imgHeight - (bitmap2.getHeight() * ratio);
                Matrix matrix2 = new Matrix();
                matrix2.setScale(ratio, ratio);

                // The obverse is shifted right by its unused width so it ends about 5 points left
                // of the centre, and the reverse starts 5 points right of it. On A4: 55 + 237 =
                // 292 and 297 + 5 = 302.
                matrix1.postTranslate(50 + width + 5, 80);
                canvas.drawBitmap(bitmap1, matrix1, linePaint);
                matrix2.postTranslate(pageWidth / 2 + 5, 80);
                canvas.drawBitmap(bitmap2, matrix2, linePaint);

                // The table starts below the taller scaled image, because imgHeight minus the
                // smaller leftover height equals the larger drawn height.
                lineHeight = (int) (80 + (imgHeight - Math.min(height, height2)));
            } else if (!f1 && !f2)
                lineHeight = 50;
            else {
                // One photo takes the full width between the 50-point margins and is centred by
                // shifting it half of its unused width.
                String photoPath = f1 ? coin.obverse : coin.reverse;
                int imgHeight = pageHeight - 100 - 50 - textHeight;
                int imgWidth = pageWidth - 100;
                if (imgWidth < 100)
                    imgWidth = 100;
                if (imgHeight < 100)
                    imgHeight = 100;
                Matrix matrix;

                Bitmap bitmap = ImageUtils.decodeSampledBitmap(photoPath, imgWidth, imgHeight);

                // scale vertical and horizontal photo axes in the same ratio in order to fit into rect
                float ratio = Math.min((float) imgWidth / bitmap.getWidth(), (float) imgHeight / bitmap.getHeight());
                float height = imgHeight - (bitmap.getHeight() * ratio);
                float width = imgWidth - (bitmap.getWidth() * ratio);

                matrix = new Matrix();
                matrix.setScale(ratio, ratio);

                matrix.postTranslate(50 + width / 2, 80);
                canvas.drawBitmap(bitmap, matrix, linePaint);

                lineHeight = (int) (80 + (imgHeight - height));
            }

            // A 20-point gap separates the images or the title from the table.
            lineHeight += 20;

            textPaint.setTextSize(16);

            // The label column runs from the left margin to the middle, and the value column from
            // the middle to the right margin. Each row is at least 25 tall.
            Rect rect1 = new Rect(50, lineHeight, pageWidth / 2, lineHeight + 25);
            Rect rect2 = new Rect(pageWidth / 2, lineHeight, pageWidth - 50, lineHeight + 25);

            for (int c = 0; c < columns.size(); c++) {
                FilterField column = columns.get(c);

                Resources res = getResources();
                String column1 = res.getString(column.position != 0 ? column.position : column.length);
                String column2 = formatColumnValue(column);
                canvas.save();
                // Widths are 10 narrower than the cells, and the drawing is shifted 5 right,
                // leaving padding on both sides.
                StaticLayout layout1 = new StaticLayout(column1, textPaint, rect1.width() - 10, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                StaticLayout layout2 = new StaticLayout(column2, textPaint, rect2.width() - 10, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                int row_height = layout1.getHeight() > layout2.getHeight() ? layout1.getHeight() : layout2.getHeight();
                if (row_height < 25)
                    row_height = 25;
                rect1.bottom = rect1.top + row_height;
                rect2.bottom = rect1.bottom;
                // A row whose bottom would pass pageHeight minus 10 is neither drawn nor boxed,
                // and the loop stops there, so the remaining fields are left off the page.
                if (rect1.bottom <= pageHeight - 10) {
                    // The canvas moves to the row's top-left corner plus padding for the label,
                    // then right by the column offset for the value.
                    canvas.translate(rect1.left + 5, rect1.top);
                    layout1.draw(canvas);
                    canvas.translate(rect2.left - rect1.left, 0);
                    layout2.draw(canvas);
                }
                // Restoring undoes both translations, so the borders below are drawn in page
                // coordinates.
                canvas.restore();

                if (rect1.bottom > pageHeight - 10)
                    break;
                canvas.drawRect(rect1, linePaint);
                canvas.drawRect(rect2, linePaint);
                // Both cells move down by the row height, so the next row starts where this one
                // ended.
                rect1.offset(0, row_height);
                rect2.offset(0, row_height);
            }
        }

        /**
         * Page ranges are inclusive at both ends. PageRange.ALL_PAGES spans 0 to
         * Integer.MAX_VALUE, so it matches every page.
         */
        private boolean isPageInRange(PageRange[] pageRanges, int p) {
            for (int i = 0; i < pageRanges.length; i++)
                if (p >= pageRanges[i].getStart() && p <= pageRanges[i].getEnd())
                    return true;
            return false;
        }
    }

    /**
     * A null or empty path gives false without touching the file system.
     */
    private boolean fileExists(final String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * A coin that has a path but no file shows the holder drawable in the main view. A coin with
     * no path hides the main view together with the whole photo container.
     */
    private void showPlaceholder(boolean havePath) {
        if (havePath)
            ImageUtils.displayImage(getActivity(), false, false, "", R.drawable.holder, 0, imageView, settings.notifications);
        else {
            imageView.setVisibility(View.GONE);
            photoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Empty paths hide the photo pane. Links go to the image loader with its link flag set. Local
     * paths are shown only when the file exists, and otherwise the placeholder is shown.
     */
    private void loadImage(String path, ImageView imageView, int desiredSize, boolean isLink) {
        if (TextUtils.isEmpty(path))
            showPlaceholder(false);
        else if (isLink)
            ImageUtils.displayImage(getActivity(), false, true, path, R.drawable.holder, desiredSize, imageView, settings.notifications);
        else { // find file in storage
            File file = new File(path);
            if (file.exists())
                ImageUtils.displayImage(getActivity(), false, false, path, R.drawable.holder, desiredSize, imageView, settings.notifications);
            else
                showPlaceholder(true);
        }
    }

    /**
     * A non-positive id hides the details and resets the coin right away. A positive id shows the
     * scroll view and starts an asynchronous load, and until that load ends the coin field still
     * holds the previous coin.
     */
    public void loadCoin(long coinId) {
        if (coinId <= 0) {
            scrollView.setVisibility(View.GONE);
            coin = new CoinItem();
        } else {
            if (scrollView.getVisibility() == View.GONE)
                scrollView.setVisibility(View.VISIBLE);
            new LoadCoinTask(this).execute(coinId);
        }
    }

    /**
     * Parses fieldsToPrint as ids separated by semicolons, keeping their order and skipping empty
     * entries. For example, "3;7;;12" looks up 3, 7 and 12. Only fields marked editable or
     * searchable are kept, and a non-numeric entry throws NumberFormatException from parseInt.
     */
    private List<FilterField> getVisibleColumns() {
        List<FilterField> columns = new ArrayList<>();
        String[] fields = settings.fieldsToPrint.split(";");
        for (String field : fields)
            if (!field.isEmpty()) {
                FilterField column = coinTable.findFieldById(Integer.parseInt(field));
                if (column.editable || column.searchable)
                    columns.add(column);
            }
        return columns;
    }

    private void openFile(File file) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) mimeType = "*/*";
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);

        if (android.os.Build.VERSION.SDK_INT >= 24) {
            viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri fileUri = FileProvider.getUriForFile(activity, "com.lormetix.coincollectionmanager.provider", file);
            viewIntent.setDataAndType(fileUri, mimeType);
        } else
            viewIntent.setDataAndType(Uri.fromFile(file), mimeType);
        try {
            startActivity(viewIntent);
        } catch (ActivityNotFoundException e) {
            OkDialogFragment dialog = new OkDialogFragment();
            dialog.setContentFromResources(R.string.dialog_no_app_title, R.string.dialog_no_app_message, AndroidUtils.getThemeResourceId(activity, R.attr.warning_resource_src), getResources());
            dialog.show(getActivity().getSupportFragmentManager(), "info");
        }
    }

    /**
     * Formats one field of the loaded coin as display text. The casts assume getColumnValue
     * returns an int for year, a double for mass, lengths and prices, a long for dates and a
     * String for duplicates. Named fields are checked before the date type, so a named field is
     * formatted by its name even if its type is a date.
     */
    private String formatColumnValue(FilterField column) {
        if (column == null)
            return "";
        Object data = coin.getColumnValue(column);
        // Both year columns apply the same rule as the screen: a non-empty text year is used when
        // its flag is on, and otherwise the numeric year is formatted.
        if (column.name.equalsIgnoreCase("year") || column.name.equalsIgnoreCase("s_year")) {
            if (CoinFieldRegistry.sYearShown && !TextUtils.isEmpty(coin.sYear))
                return coin.sYear;
            else
                return Preferences.formatSignedInt((int) data);
        } else if (column.name.equalsIgnoreCase("mass"))
            return Preferences.formatMass((double) data);
        else if (column.name.equalsIgnoreCase("width") || column.name.equalsIgnoreCase("height") || column.name.equalsIgnoreCase("diameter") || column.name.equalsIgnoreCase("thickness"))
            return Preferences.formatLength((double) data);
        else if (column.fieldType == FieldType2.ftDate)
            return DateUtils.formatMillis((long) data);
        else if (column.name.equalsIgnoreCase("duplicates"))
            return Preferences.formatPieceCount((String) data);
        else if (column.name.equalsIgnoreCase("price") || column.name.equalsIgnoreCase("buy_price") || column.name.equalsIgnoreCase("sale_price"))
            return Preferences.formatPrice((double) data);
        else
            return String.valueOf(data);
    }

    /**
     * Export, print and share are handled here and return true, and any other item goes to the
     * superclass. Print is also gated on API 19 here, just as printCoin checks it itself.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_excel:
                exportExcel();
                break;
            case R.id.action_print:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    printCoin();
                break;
            case R.id.action_share:
                shareCoin();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
