/*
 * Turns a URI from a picker into a readable file path. File URIs and URIs without a scheme give
 * their path directly. Content URIs first try the media data column, and otherwise their content
 * is copied into a new temporary file. Any other scheme yields null.
 */
package com.lormetix.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;

public final class UriUtils {

    private UriUtils() {
    }

    /**
     * Resolves a picked URI to a file path. A content URI without a file column is copied to a
     * temporary file, whose path is returned. Null when nothing can be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        String scheme = uri.getScheme();
        // A null scheme means a bare path, handled like a file URI.
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            return null;
        }
        String path = queryFilePath(context, uri);
        return path != null ? path : copyToTemp(context, uri);
    }

    /**
     * The file path a content URI's data column names, or null.
     */
    static String queryFilePath(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            // Providers that lack a data column or refuse the query throw, which ends in null.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    String path = cursor.getString(index);
                    // A listed path is returned only when that file exists on disk.
                    if (path != null && new File(path).exists()) return path;
                }
            }
        } catch (RuntimeException e) {
            // no file column
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    private static String copyToTemp(Context context, Uri uri) {
        File target = FileUtils.createTempImageFile(context, "pick");
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            FileUtils.copyStream(in, target);
            return target.getAbsolutePath();
        } catch (Exception e) {
            // Any failure while opening or copying removes the temp file, so no half-copied path
            // is returned.
            FileUtils.deleteFile(target);
            return null;
        }
    }
}
