/*
 * Static helpers for app storage. The folder getters prefer the app's external folders and fall
 * back to internal storage when those are unavailable, calling ensureDir each time. File names are
 * built from APP_NAME and currentTimestamp, or from prefix and id patterns. The copy helpers close
 * the streams they are given. Results of delete and mkdirs are ignored, so these calls report no
 * failure.
 */
package com.lormetix.common;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File, path and temp-file helpers plus debug logging.
 */
public final class FileUtils {

    private static final String TAG = "ccm";

    private FileUtils() {
    }

    public static void logDebug(String message) {
        // Log.d throws on a null message, so null is logged as text.
        Log.d(TAG, message == null ? "null" : message);
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Resolves a stored image value (a plain path, a file: URI or a content: URI) to a file path,
     * or null when it cannot be resolved.
     */
    public static String getPathFromUri(Context context, String value) {
        if (TextUtils.isEmpty(value)) return null;
        // A value starting with a slash is taken as a path without parsing it.
        if (value.startsWith("/")) return value;
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(scheme) && context != null) {
            // content: URIs need a context; other schemes such as http give null.
            return UriUtils.queryFilePath(context, uri);
        }
        return null;
    }

    /**
     * Deletes the file if it exists; never throws.
     */
    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * Deletes a folder with everything in it. With contentsOnly the folder itself is kept.
     */
    public static void deleteRecursive(File dir, boolean contentsOnly) {
        if (dir == null || !dir.exists()) return;
        // Children are deleted first because File.delete fails on a folder that is not empty.
        // listFiles returns null on an I/O error, and then the children are skipped.
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    // false, so subfolders are removed completely.
                    deleteRecursive(child, false);
                }
            }
        }
        if (!contentsOnly) {
            //noinspection ResultOfMethodCallIgnored
            dir.delete();
        }
    }

    public static void copyFile(File source, File destination) throws IOException {
        // The mkdirs result is ignored, so a folder that cannot be made shows up as a
        // FileNotFoundException from the output stream. The source is opened before anything is
        // written, so a missing source leaves the destination untouched.
        File parent = destination.getParentFile();
        if (parent != null && !parent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        copyStream(new FileInputStream(source), destination);
    }

    /**
     * Writes the stream to the file and closes both.
     */
    public static void copyStream(InputStream in, File destination) throws IOException {
        // The nested finally blocks close out first and then in, even when a write fails or the
        // output file cannot be opened.
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * A unique name part made of the current time.
     */
    public static String currentTimestamp() {
        // Milliseconds keep names apart, but two calls in the same millisecond give the same
        // string; the US locale keeps the digits ASCII.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    public static File getSharedPrefsDir(Context context) {
        // shared_prefs sits beside the files folder in the app's data directory.
        return new File(context.getFilesDir().getParentFile(), "shared_prefs");
    }

    /**
     * Folder of the coin and album photos, created when missing.
     */
    public static File getPhotoDir(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) dir = new File(context.getFilesDir(), "pictures");
        return ensureDir(dir);
    }

    public static File getThumbDir(Context context) {
        File dir = context.getExternalFilesDir("thumbs");
        if (dir == null) dir = new File(context.getFilesDir(), "thumbs");
        return ensureDir(dir);
    }

    private static File getTempDir(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) dir = context.getCacheDir();
        return ensureDir(dir);
    }

    private static File getExportDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (dir == null) dir = new File(context.getFilesDir(), "export");
        return ensureDir(dir);
    }

    private static File ensureDir(File dir) {
        // The mkdirs result is ignored, so the returned folder may not exist.
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    public static File createXlsFile(Context context) {
        // Only names the file, as ccm_ plus a timestamp plus .xls in the export folder; nothing is
        // created.
        return new File(getExportDir(context), AppConstants.APP_NAME + "_" + currentTimestamp() + ".xls");
    }

    /**
     * Name only, with no folder; callers choose where it goes.
     */
    public static String createPdfFileName(Context context) {
        return AppConstants.APP_NAME + "_" + currentTimestamp() + ".pdf";
    }

    /**
     * The text after the last dot of the name, or "".
     */
    public static String getExtension(String fileName) {
        if (fileName == null) return "";
        // Folders are dropped first, so a dot in a folder name is ignored: "a.b/c" gives "", while
        // "x.tar.gz" gives "gz".
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String getFileExtension(File file) {
        return file == null ? "" : getExtension(file.getName());
    }

    public static String replaceExtension(String fileName, String extension) {
        int dot = fileName.lastIndexOf('.');
        int slash = fileName.lastIndexOf('/');
        // Only a dot after the last slash counts: ("a/b.png", "jpg") gives "a/b.jpg", while
        // ("dir.v1/file", "jpg") gives "dir.v1/file.jpg". fileName must not be null.
        String base = dot > slash ? fileName.substring(0, dot) : fileName;
        return base + "." + extension;
    }

    /**
     * Content URI of the app's file provider (authority packageName + ".provider").
     */
    public static Uri getUriForFile(Context context, String packageName, File file) {
        // The authority must match a FileProvider declared as packageName + ".provider", or
        // FileProvider throws.
        return FileProvider.getUriForFile(context, packageName + ".provider", file);
    }

    /**
     * A temporary copy used for sharing one side of a coin.
     */
    public static File getTmpFile(Context context, boolean obverse) {
        // The names are fixed, so each share overwrites the previous copy of that side.
        return new File(getTempDir(context), obverse ? "share_obverse.jpg" : "share_reverse.jpg");
    }

    /**
     * Photo file name of one side of an item: ("o", 3) gives "o_3". Callers add the extension.
     */
    public static String nameWithId(String prefix, long id) {
        return prefix + "_" + id;
    }

    /**
     * Photo file name of an extra page: ("d", 3, 2) gives "d_3_2". Callers add the extension.
     */
    public static String nameWithTwoIds(String prefix, long id, int index) {
        return prefix + "_" + id + "_" + index;
    }

    /**
     * A file the user places in the app's folder on external storage. When it is missing, the copy
     * the app ships in its assets under the same name (if any) is put there first.
     */
    public static File getFileInAppDir(Context context, String name) {
        // The path is <external storage>/ccm/name.
        File file = new File(new File(Environment.getExternalStorageDirectory(), AppConstants.APP_NAME), name);
        // The asset is opened before the destination, so a missing asset creates no file. A failed
        // copy deletes any partial file so a later call tries again. The returned file may not
        // exist.
        if (!file.exists() && ensureDir(file.getParentFile()).isDirectory()) {
            try {
                copyStream(context.getAssets().open(name), file);
            } catch (IOException e) {
                deleteFile(file);
            }
        }
        return file;
    }

    /**
     * The fixed temporary image for a prefix (".tmp" marks unsaved images).
     */
    public static File getTempImageFile(Context context, String prefix) {
        // The same prefix always gives the same file, so each use overwrites the last one.
        return new File(getTempDir(context), "image_" + prefix + ".tmp");
    }

    /**
     * A new, unique temporary image for a prefix.
     */
    public static File createTempImageFile(Context context, String prefix) {
        File dir = getTempDir(context);
        try {
            // createTempFile needs a prefix of at least three characters, which "image_"
            // guarantees. It also creates the empty file, while the fallback below only names one.
            return File.createTempFile("image_" + prefix + "_", ".tmp", dir);
        } catch (IOException e) {
            return new File(dir, "image_" + prefix + "_" + System.nanoTime() + ".tmp");
        }
    }
}
