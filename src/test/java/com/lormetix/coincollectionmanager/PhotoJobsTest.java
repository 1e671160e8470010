/*
 * Robolectric tests that drive the coin photo screen (PhotosActivity), the crop screen
 * (CropImageActivity) and the album picture screen (PhotoActivity) end to end. Each test seeds
 * coin, photo or album rows and shared preferences, then starts Main and opens a photo screen by
 * clicking a list row or an album cell. Outside apps are played by taking each started intent from
 * the Robolectric shadow and answering it with receiveResult. The database is read only after
 * saveAndReturn has relayed the photo screen's result to Main. Camera and gallery apps and
 * permissions are registered on the shadow package manager and application, and they only count
 * for queries made after they are added.
 */
package com.lormetix.coincollectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lormetix.common.FileUtils;
import com.sun.net.httpserver.HttpServer;
import com.theartofdev.edmodo.cropper.CropImageView;

import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

/** Jobs 9-11: a coin's photos, crop and rotate, an album's picture. */
public class PhotoJobsTest extends AppTest {

    /**
     * Grants both permissions on the application's shadow, so permission checks made after this
     * call succeed. The missing-apps test calls it only after the request has been started, to
     * check that the camera start is held back until the result arrives.
     */
    private static void grant() {
        shadowOf((android.app.Application) context()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Installs a camera app and a gallery app (for the intents the code queries). */
    private static void apps() {
        // One resolver entry for the capture intent and one for an image pick. Without them the
        // screens show the no-camera and no-media dialogs that the third test expects.
        addApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        addApp(new Intent(Intent.ACTION_PICK).setType("image/*"));
    }

    /**
     * Makes exactly this intent resolve to one activity in the shadow package manager. Intents
     * that differ from it still resolve to nothing.
     */
    private static void addApp(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.app";
        info.activityInfo.name = "App";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Writes to the default preferences file, which is named after the package plus
     * "_preferences". A Boolean goes in with putBoolean and anything else is cast to String.
     * commit is synchronous, so the value is stored before startMain runs.
     */
    private static void setPref(String key, Object value) {
        android.content.SharedPreferences.Editor e =
                context().getSharedPreferences(context().getPackageName() + "_preferences", 0).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putString(key, (String) value);
        e.commit();
    }

    /**
     * Only the size of this picture matters. Tests check it by decoding the stored file and
     * reading its width.
     */
    private static byte[] jpeg(int w, int h) {
        return jpeg(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
    }

    /**
     * JPEG at quality 90 is lossy, so colours come back only close to the originals. That is why
     * the crop test compares pixels through nearest.
     */
    private static byte[] jpeg(Bitmap picture) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static File jpegFile(String name, int w, int h) throws Exception {
        return jpegFile(name, jpeg(w, h));
    }

    /**
     * The file goes under the app's files directory. mkdirs creates a subfolder such as "shots",
     * which the default_photos_path tests use as the folder the in-app file dialog opens in.
     */
    private static File jpegFile(String name, byte[] jpeg) throws Exception {
        File file = new File(context().getFilesDir(), name);
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        out.write(jpeg);
        out.close();
        return file;
    }

    /**
     * Builds the path where the app is expected to save its own pictures. Tests compare its
     * absolute path with the stored column text.
     */
    private static File photoFile(String name) {
        return new File(FileUtils.getPhotoDir(context()), name);
    }

    /** Taps the obverse (1) or reverse (2) area of a coin's list row; PhotosActivity opens. */
    private static PhotosActivity openPhotos(Main main, long coinId, int side) {
        // There is no bound on the scan, so the coin must be in the list before this helper is
        // called.
        ListView list = current(main).getView().findViewById(android.R.id.list);
        int pos = 0;
        while (list.getAdapter().getItemId(pos) != coinId) pos++;
        // The row view is built straight from the adapter instead of being taken from the laid-out
        // list. Side 1 clicks the first image view and any other value clicks the second.
        View row = list.getAdapter().getView(pos, null, list);
        row.findViewById(side == 1 ? R.id.coinImageL1 : R.id.coinImageL2).performClick();
        // Under Robolectric the click only records the intent. The activity is then built by hand
        // from that same intent, and setup() takes it through create, start and resume.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PhotosActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PhotosActivity.class, intent).setup().get();
    }

    /** Plays the camera app: writes a picture to EXTRA_OUTPUT and answers RESULT_OK. */
    private static void camera(Activity activity, int w, int h) throws Exception {
        // Clicking records an image capture request. The asserted action proves the camera path
        // was taken, not a permission request or a no-camera dialog.
        activity.findViewById(R.id.action_image_camera).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
        // written through the provider's descriptor (closing it needs java.io opened to Robolectric)
        new FileOutputStream(context().getContentResolver().openFileDescriptor(
                (Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "w").getFileDescriptor()).write(jpeg(w, h));
        // The result carries no data intent, so the picture exists only in the file behind
        // EXTRA_OUTPUT. Passing the recorded intent lets the shadow find the request code the
        // activity used.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        idle();
    }

    /** Back, "save changes?" Yes, and the result handed back to Main. */
    private static void saveAndReturn(Main main, Activity activity) {
        activity.onBackPressed();
        idle();
        // The positive button of the newest dialog is the Yes of the save prompt that the back
        // press raised.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // receiveResult matches activity.getIntent() against what Main started to find Main's
        // request code. So it must be the very intent the photo screen was built from.
        shadowOf(main).receiveResult(activity.getIntent(), Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        idle();
    }

    /**
     * With null text the field keeps whatever it already holds before OK is pressed.
     */
    private static void enterLink(Activity activity, String text) {
        activity.findViewById(R.id.action_image_link).performClick();
        idle();
        AlertDialog link = latestAlert();
        if (text != null) ((EditText) link.findViewById(R.id.editName)).setText(text);
        link.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps a file's row in the in-app file dialog. */
    private static void chooseInFileDialog(FragmentActivity activity, File file) {
        // Runs pending work first, so the dialog fragment shown by the gallery click is attached
        // under the tag "tag" before the lookup.
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag");
        ListView files = dialog.getDialog().findViewById(android.R.id.list);
        for (int i = 0; i < files.getCount(); i++) {
            // A row matches when any of its texts contains the file name. The first matching row
            // is clicked, and the helper fails if none matches.
            if (texts(files.getAdapter().getView(i, null, files)).contains(file.getName())) {
                files.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("not listed: " + file);
    }

    /**
     * sql must end in "=" because the id is appended as text. Every column is read with getString,
     * so integer flags come back as "0" or "1".
     */
    private static String[] row(String sql, long id) {
        Cursor c = Database.getInstance(context()).rawQuery(sql + id);
        assertTrue(c.moveToFirst());
        String[] r = new String[c.getColumnCount()];
        for (int i = 0; i < r.length; i++) r[i] = c.getString(i);
        c.close();
        return r;
    }

    @Test
    public void coinPhotosFromCameraLinkAndSystemPickerAreSaved() throws Exception {
        // With the custom selector off, the gallery button must start the system
        // ACTION_GET_CONTENT picker instead of the in-app file dialog.
        setPref("custom_photo_selector", false);
        insert("coin", "name", "Thaler");
        long coin = insert("coin", "name", "Ducat");
        grant();
        apps();
        Main main = startMain();

        PhotosActivity photos = openPhotos(main, coin, 1);
        // The camera picture goes to page 0, the obverse. Page 1 gets the link, page 2 the picked
        // file, and page 3 a second camera shot.
        camera(photos, 400, 300);
        ((ViewPager) photos.findViewById(R.id.pager)).setCurrentItem(1);
        enterLink(photos, "https://example.com/r.jpg");
        shadowOf(photos).clickMenuItem(R.id.action_image_new);
        idle();
        File picked = jpegFile("picked.jpg", 50, 50);
        photos.findViewById(R.id.action_image_gallery).performClick();
        Intent pick = shadowOf(photos).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        shadowOf(photos).clickMenuItem(R.id.action_image_new);
        idle();
        camera(photos, 20, 20);
        saveAndReturn(main, photos);

        // Worked result: the obverse is copied to o_<coin>.jpg with width 400 and flag "0". The
        // reverse keeps the typed link text with flag "1".
        String[] c = row("SELECT obverse, obverse_is_link, reverse, reverse_is_link FROM coin WHERE _id=", coin);
        File obverse = photoFile("o_" + coin + ".jpg");
        assertEquals(obverse.getAbsolutePath(), c[0]);
        assertEquals(400, BitmapFactory.decodeFile(c[0]).getWidth());
        assertEquals("0", c[1]);
        assertEquals("https://example.com/r.jpg", c[2]);
        assertEquals("1", c[3]);
        // The extra pages become photo rows in page order. The picked file is stored under its own
        // path, while the later camera shot is saved as d_<coin>_3.jpg in the photo directory.
        Cursor p = Database.getInstance(context()).rawQuery("SELECT _file FROM photo WHERE _coin_id=" + coin + " ORDER BY _id");
        assertEquals(2, p.getCount());
        p.moveToFirst();
        assertEquals(picked.getAbsolutePath(), p.getString(0));
        p.moveToNext();
        assertEquals(photoFile("d_" + coin + "_3.jpg").getAbsolutePath(), p.getString(0));
        assertTrue(new File(p.getString(0)).exists());
        p.close();
    }

    @Test
    public void inAppSelectorPickAndClearingAnExtraPageAreSaved() throws Exception {
        File picked = jpegFile("shots/rev.jpg", 60, 40);
        // Points the in-app file dialog at the "shots" folder, so the picked file is listed
        // without any browsing.
        setPref("default_photos_path", picked.getParent());
        long coin = insert("coin", "name", "Florin");
        insert("coin", "name", "Groat");
        ContentValues v = new ContentValues();
        v.put("_coin_id", coin);
        v.put("_file", jpegFile("extra.jpg", 10, 10).getAbsolutePath());
        long first = Database.getInstance(context()).insertRow("photo", v);
        v.put("_file", jpegFile("kept.jpg", 10, 10).getAbsolutePath());
        Database.getInstance(context()).insertRow("photo", v);
        grant();
        apps();
        Main main = startMain();

        // Opening the reverse side starts on page 1. The pager holds obverse, reverse and the two
        // existing extra photos, 4 pages in all.
        PhotosActivity photos = openPhotos(main, coin, 2);
        ViewPager pager = photos.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(4, pager.getAdapter().getCount());
        photos.findViewById(R.id.action_image_gallery).performClick();
        chooseInFileDialog(photos, picked);
        // Page 2 is the first extra photo, extra.jpg. Clearing it removes the page, leaving 3.
        pager.setCurrentItem(2);
        photos.findViewById(R.id.action_image_clear).performClick();
        idle();
        assertEquals(3, pager.getAdapter().getCount());
        saveAndReturn(main, photos);

        assertEquals(picked.getAbsolutePath(), row("SELECT reverse FROM coin WHERE _id=", coin)[0]);
        // After saving, one photo row remains. It keeps the id of the first inserted row but now
        // holds kept.jpg, so the remaining pictures are written back in order over the lowest ids.
        Cursor c = Database.getInstance(context()).rawQuery("SELECT _id, _file FROM photo WHERE _coin_id=" + coin);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(first, c.getLong(0));
        assertTrue(c.getString(1).endsWith("kept.jpg"));
        c.close();
    }

    @Test
    public void missingAppsPermissionsLinksAndLeavingWithoutSaving() throws Exception {
        // No apps and no permissions are set up yet, so both buttons must fall back to their
        // explanation dialogs.
        long coin = insert("coin", "name", "Penny");
        insert("coin", "name", "Shilling");
        Main main = startMain();
        PhotosActivity photos = openPhotos(main, coin, 1);
        photos.findViewById(R.id.action_image_camera).performClick();
        idle();
        assertTrue(texts(latestAlert().getWindow().getDecorView())
                .contains(photos.getString(R.string.dialog_no_camera_message)));
        latestAlert().dismiss();
        photos.findViewById(R.id.action_image_gallery).performClick();
        idle();
        assertTrue(texts(latestAlert().getWindow().getDecorView())
                .contains(photos.getString(R.string.dialog_no_media_message)));
        latestAlert().dismiss();
        // with a camera app but no permission yet, the camera starts once it is granted
        apps();
        // With a camera app present but no permission, the click starts the permission request
        // instead of the capture.
        photos.findViewById(R.id.action_image_camera).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(photos).getNextStartedActivityForResult().intent.getAction());
        grant();
        // Robolectric does not answer the request itself, so the grant is set first and the result
        // is delivered by hand. Only then does the capture intent appear.
        photos.onRequestPermissionsResult(102, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(photos).getNextStartedActivityForResult().intent.getAction());

        // the crop button shows only for a page with a picture
        FloatingActionsMenu menu = photos.findViewById(R.id.fab);
        // The menu is expanded before the crop button's visibility is read. On this empty obverse
        // page the button is GONE.
        menu.expand();
        assertEquals(View.GONE, photos.findViewById(R.id.action_image_crop).getVisibility());
        menu.collapse();

        // the link is not checked; "clear" only empties the field
        photos.findViewById(R.id.action_image_link).performClick();
        idle();
        AlertDialog link = latestAlert();
        ((EditText) link.findViewById(R.id.editName)).setText("not a url");
        // The neutral button empties the field and leaves the dialog open.
        link.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(link.isShowing());
        link.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // "save changes?" No: nothing is returned
        photos.onBackPressed();
        idle();
        // Choosing No finishes the screen with RESULT_CANCELED, so Main receives nothing to store.
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(photos.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(photos).getResultCode());

        photos = openPhotos(main, coin, 1);
        // The same text entered again and saved is stored unchanged, with the link flag set.
        enterLink(photos, "not a url");
        saveAndReturn(main, photos);
        String[] c = row("SELECT obverse, obverse_is_link FROM coin WHERE _id=", coin);
        assertEquals("not a url", c[0]);
        assertEquals("1", c[1]);
    }

    /** A finger's drag on the crop view, from one picture point to another, given in picture pixels. */
    private static void drag(CropImageView view, float fromX, float fromY, float toX, float toY) {
        // The points are given in picture pixels and mapped through the image matrix into view
        // coordinates. The view's padding is added afterwards, because the matrix places the
        // picture inside the padded area.
        float[] points = {fromX, fromY, toX, toY};
        view.getImageMatrix().mapPoints(points);
        // down at the start, a move halfway, a move to the end, up at the end
        float[][] at = {{points[0], points[1]}, {(points[0] + points[2]) / 2, (points[1] + points[3]) / 2},
                {points[2], points[3]}, {points[2], points[3]}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // All four events share one down time and are 1 ms apart, which makes them a single
        // gesture.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i, actions[i],
                    at[i][0] + view.getPaddingLeft(), at[i][1] + view.getPaddingTop(), 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the test reads the cropped picture's pixels
    public void cropRotatesThePictureAndBackReturnsNothing() throws Exception {
        insert("coin", "name", "Real");
        long coin = insert("coin", "name", "Escudo");
        ContentValues v = new ContentValues();
        // The second coin's obverse is set through updateRow on its _id, so the screen opens with
        // a picture on page 0.
        v.put("_id", coin);
        // 400 x 200: the left half red, the right half blue
        Bitmap halves = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.RED);
        // Columns 200 to 399 are repainted blue over the red fill, which gives the two halves.
        for (int x = 200; x < 400; x++) for (int y = 0; y < 200; y++) halves.setPixel(x, y, Color.BLUE);
        v.put("obverse", jpegFile("wide.jpg", jpeg(halves)).getAbsolutePath());
        Database.getInstance(context()).updateRow("coin", v);
        grant();
        apps();
        Main main = startMain();
        PhotosActivity photos = openPhotos(main, coin, 1);
        ((FloatingActionsMenu) photos.findViewById(R.id.fab)).expand();
        assertEquals(View.VISIBLE, photos.findViewById(R.id.action_image_crop).getVisibility());

        photos.findViewById(R.id.action_image_crop).performClick();
        Intent cropIntent = shadowOf(photos).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // Backing out of the crop screen returns RESULT_CANCELED. A fresh crop activity is then
        // built from the same intent for the real crop.
        crop.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());

        crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        shadowOf(crop).clickMenuItem(R.id.action_rotate);
        // Turned, the picture is 200 x 400, red above blue. The left-top corner is dragged to (50, 250),
        // then the window, dragged from inside, moves up by 150 (and no further than the top edge).
        CropImageView view = crop.findViewById(R.id.cropImage);
        // Assuming the window starts over the whole turned picture, (0,0) to (200,400), moving its
        // left-top corner to (50,250) leaves (50,250) to (200,400), a 150 by 150 square.
        drag(view, 0, 0, 50, 250);
        drag(view, 125, 325, 125, 175);
        // This drag is cut at the top edge, leaving the window at (50,0) to (200,150). The next
        // drag moves it down by 100, to (50,100) to (200,250).
        drag(view, 125, 175, 125, -500);
        drag(view, 125, 75, 125, 175);
        shadowOf(crop).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The crop result is relayed to the photo screen with the recorded intent, just as the
        // camera result is.
        shadowOf(photos).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        idle();
        saveAndReturn(main, photos);

        String obverse = row("SELECT obverse FROM coin WHERE _id=", coin)[0];
        assertEquals(photoFile("o_" + coin + ".jpg").getAbsolutePath(), obverse);
        Bitmap saved = BitmapFactory.decodeFile(obverse);
        // The saved file is the 150 by 150 window. Its rows 0 to 99 come from picture rows 100 to
        // 199, which are red, and rows 100 to 149 from picture rows 200 to 249, which are blue.
        // Rows 40 and 110 are sampled.
        assertEquals(150, saved.getWidth());
        assertEquals(150, saved.getHeight());
        // (50, 100) to (200, 250) of the turned picture: red above, blue below its line 100
        assertEquals(Color.RED, nearest(saved.getPixel(75, 40)));
        assertEquals(Color.BLUE, nearest(saved.getPixel(75, 110)));
    }

    private static int nearest(int pixel) {
        // Each pixel is reduced to whichever of its red and blue channels is larger, so JPEG noise
        // does not change the result.
        return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
    }

    @Test
    public void aLinkedPictureIsDownloadedBeforeCropping() throws Exception {
        byte[] image = jpeg(30, 20);
        // The server binds to a free loopback port (port 0) with the default backlog. Only /c.jpg
        // returns the picture, and any other path gets 404 with length -1, which means no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.sendResponseHeaders(path.equals("/c.jpg") ? 200 : 404, path.equals("/c.jpg") ? image.length : -1);
            if (path.equals("/c.jpg")) exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            long coin = insert("coin", "name", "Obol");
            insert("coin", "name", "Drachm");
            grant();
            Main main = startMain();
            PhotosActivity photos = openPhotos(main, coin, 1);
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            enterLink(photos, base + "/gone.jpg");
            // The linked address answers 404, so the crop click must start no activity.
            photos.findViewById(R.id.action_image_crop).performClick();
            assertNull(shadowOf(photos).getNextStartedActivityForResult());
            enterLink(photos, base + "/c.jpg");
            photos.findViewById(R.id.action_image_crop).performClick();
            Intent cropIntent = shadowOf(photos).getNextStartedActivityForResult().intent;
            // The crop intent points at a local copy of the downloaded picture, with width 30.
            assertEquals(30, BitmapFactory.decodeFile(cropIntent.getStringExtra("picture_path")).getWidth());
        } finally {
            // Stopping with delay 0 ends open exchanges at once, whether the test passed or
            // failed.
            server.stop(0);
        }
    }

    /** Taps the menu icon of an album's cell and chooses Picture; PhotoActivity opens. */
    private static PhotoActivity openAlbumPicture(Main main, long album) {
        GridView grid = current(main).getView().findViewById(R.id.gridview);
        int pos = 0;
        while (grid.getAdapter().getItemId(pos) != album) pos++;
        // The menu icon opens a popup in its own window, which Robolectric's window manager shadow
        // records.
        grid.getAdapter().getView(pos, null, grid).findViewById(R.id.albumFunc).performClick();
        idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(
                main.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The last view added is taken as the popup just opened.
        ListView items = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < items.getCount(); i++) {
            if (texts(items.getAdapter().getView(i, null, items)).contains(main.getString(R.string.picture))) {
                // The loop does not stop at the first match, so every item whose texts contain
                // "picture" is clicked.
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
            }
        }
        idle();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
    }

    @Test
    public void albumPictureFromCameraAndFromGallery() throws Exception {
        File picked = jpegFile("shots/cover.jpg", 30, 30);
        setPref("default_photos_path", picked.getParent());
        long first = insert("album", "name", "Europe");
        long second = insert("album", "name", "Asia");
        grant();
        apps();
        Main main = startMain();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();

        PhotoActivity photo = openAlbumPicture(main, second);
        // The link action is hidden for album pictures.
        assertEquals(View.GONE, photo.findViewById(R.id.action_image_link).getVisibility());
        camera(photo, 120, 80);
        // the photo folder gone (storage removed): Save keeps the screen open, nothing is handed back
        File dir = FileUtils.getPhotoDir(context()), away = new File(dir.getPath() + ".away");
        // The photo directory is swapped for a plain file of the same name, and both steps must
        // succeed. Saving then fails: the screen stays open and hands nothing back.
        assertTrue(dir.renameTo(away) && dir.createNewFile());
        photo.onBackPressed();
        idle();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(photo.isFinishing());
        // Both steps are undone before the real save.
        assertTrue(dir.delete() && away.renameTo(dir));
        saveAndReturn(main, photo);
        // The camera picture is copied to album_<id>.jpg, with width 120.
        File saved = photoFile("album_" + second + ".jpg");
        assertEquals(saved.getAbsolutePath(), row("SELECT img FROM album WHERE _id=", second)[0]);
        assertEquals(120, BitmapFactory.decodeFile(saved.getPath()).getWidth());

        photo = openAlbumPicture(main, first);
        photo.findViewById(R.id.action_image_gallery).performClick();
        chooseInFileDialog(photo, picked);
        saveAndReturn(main, photo);
        assertEquals(picked.getAbsolutePath(), row("SELECT img FROM album WHERE _id=", first)[0]);
        photo = openAlbumPicture(main, first);
        // Clearing the picture stores an empty string in img, not null.
        photo.findViewById(R.id.action_image_clear).performClick();
        saveAndReturn(main, photo);
        assertEquals("", row("SELECT img FROM album WHERE _id=", first)[0]);
    }
}
