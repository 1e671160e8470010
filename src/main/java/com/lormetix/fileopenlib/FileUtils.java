/*
 * Supplies the file chooser with display text and icons: readable sizes and dates, checks for
 * image, video and audio files and for type filters, parsed filter lists, density-scaled icons and
 * Picasso thumbnails. Every kind check reads the MIME type from the file extension alone, so files
 * are never opened to decide their kind. Thumbnails use the Picasso singleton when one is
 * available and fall back to the placeholder otherwise.
 */
package com.lormetix.fileopenlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers of the file chooser: sizes, dates, file kinds, icons and thumbnails.
 */
class FileUtils {

    private FileUtils() {
    }

    /**
     * A byte count as text, e.g. "1.2 MB".
     */
    static String formatSize(long size) {
        // Below one kilobyte the raw count is shown; negative sizes also land here.
        if (size < 1024) return size + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        do {
            value /= 1024;
            unit++;
        } while (value >= 1024 && unit < units.length - 1);
        // The default locale decides the decimal separator, e.g. "1,5 KB" in German.
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }

    /**
     * A modification time as a short date and time.
     */
    static String formatDate(long time) {
        // Short date and time in the default locale and time zone.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        return format.format(new Date(time));
    }

    /**
     * Shows the picture of an image file, with the placeholder until it is loaded (and for other
     * files).
     */
    static void loadThumbnail(Context context, String name, Drawable placeholder, int size, ImageView imageView) {
        Picasso picasso;
        try {
            // Picasso.get() throws when no singleton can be made, and thumbnails are then skipped.
            picasso = Picasso.get();
        } catch (IllegalStateException e) {
            picasso = null;
        }
        if (picasso != null) {
            // A recycled row must not receive the picture of the file it showed before.
            picasso.cancelRequest(imageView);
        }
        // Files that are not images, or a missing name or context, just show the placeholder.
        if (picasso == null || context == null || TextUtils.isEmpty(name) || !isImage(context, new File(name))) {
            imageView.setImageDrawable(placeholder);
            return;
        }
        // resize followed by centerCrop fills a size x size square, cutting the longer side.
        com.squareup.picasso.RequestCreator request = picasso.load(new File(name)).resize(size, size).centerCrop();
        if (placeholder != null) {
            request.placeholder(placeholder).error(placeholder);
        }
        request.into(imageView);
    }

    private static String mimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) return null;
        // The extension is lowercased so "photo.JPG" maps like "photo.jpg". A name without a dot
        // has no type.
        String extension = name.substring(dot + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * True when the file's MIME type starts with one of the filters ("image", "video", "audio").
     */
    static boolean matchesTypes(Context context, File file, String[] filters) {
        // No filters means no match.
        if (filters == null || filters.length == 0) return false;
        String mime = mimeType(file);
        if (mime == null) return false;
        for (String filter : filters) {
            // Filters are prefixes: "image" accepts "image/png", while a full type like
            // "image/png" accepts only that type. Empty filters are ignored.
            if (!TextUtils.isEmpty(filter) && mime.startsWith(filter)) return true;
        }
        return false;
    }

    static boolean isImage(Context context, File file) {
        String mime = mimeType(file);
        return mime != null && mime.startsWith("image");
    }

    static boolean isVideo(Context context, File file) {
        String mime = mimeType(file);
        return mime != null && mime.startsWith("video");
    }

    static boolean isAudio(Context context, File file) {
        String mime = mimeType(file);
        return mime != null && mime.startsWith("audio");
    }

    /**
     * Splits "image,audio" into its trimmed, non-empty parts.
     */
    static String[] parseFilterTypes(String types) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(types)) {
            for (String part : types.split(",")) {
                String type = part.trim();
                // " image, ,audio" gives ["image", "audio"].
                if (!type.isEmpty()) result.add(type);
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * The list icon size in pixels for the screen density (36 dp).
     */
    static int iconSize(Activity activity) {
        // At a density of 3 this is 108 pixels.
        return dpToPx(activity, 36);
    }

    private static int dpToPx(Context context, int dp) {
        // applyDimension multiplies dp by the display density, and the result is rounded to whole
        // pixels.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * The drawable scaled to size x size pixels; null for a missing resource.
     */
    static Drawable loadIconForDensity(Activity activity, int res, int size) {
        if (activity == null || res == 0) return null;
        Drawable drawable;
        try {
            // A missing resource throws inside ContextCompat.getDrawable, which is turned into
            // null.
            drawable = ContextCompat.getDrawable(activity, res);
        } catch (RuntimeException e) {
            return null;
        }
        if (drawable == null) return null;
        if (drawable instanceof BitmapDrawable && size > 0) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                // Bitmap drawables are redrawn into a new size x size bitmap, which stretches
                // non-square ones.
                return new BitmapDrawable(activity.getResources(), Bitmap.createScaledBitmap(bitmap, size, size, true));
            }
        }
        // Other drawables, such as vectors, keep their content and only get size x size bounds.
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }

    /**
     * Like loadIconForDensity, with the size given in dp.
     */
    static Drawable loadIcon(Activity activity, int res, int size) {
        if (activity == null) return null;
        // size is in dp here and is converted to pixels before scaling.
        return loadIconForDensity(activity, res, dpToPx(activity, size));
    }
}
