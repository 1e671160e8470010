/*
 * Loads pictures into image views through one shared Picasso instance, decodes and downscales
 * bitmaps from files, writes scaled JPEG copies and downloads links to files. displayImage and
 * invalidateCache get Picasso from the synchronized picasso helper. That helper installs a
 * singleton built from the application context when Picasso.get() cannot build one itself.
 * Decoding first reads only the bounds to pick a power-of-two sample size. Downloads run on a
 * worker thread that the caller waits for.
 */
package com.lormetix.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image loading, caching and scaling.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * The shared Picasso; installed here when the library's own provider did not set it up.
     */
    private static synchronized Picasso picasso(Context context) {
        try {
            // Picasso.get() throws IllegalStateException when it has no context of its own to
            // build the singleton.
            return Picasso.get();
        } catch (IllegalStateException e) {
            try {
                // The application context keeps the singleton from holding an activity.
                // setSingletonInstance throws when a singleton already exists; the inner catch
                // tolerates that, and the instance is then read back.
                Picasso.setSingletonInstance(new Picasso.Builder(context.getApplicationContext()).build());
            } catch (IllegalStateException alreadySet) {
                // another caller installed it first
            }
            return Picasso.get();
        }
    }

    /**
     * Loads a local file or a link into the view, resized to size (when above 0) and cropped or
     * fitted. An empty path only shows the placeholder. With useCache false the memory cache is
     * skipped.
     */
    public static void displayImage(Context context, boolean crop, boolean isLink, String path, int placeholderRes,
                                    int size, ImageView imageView, boolean useCache) {
        if (context == null || imageView == null) return;
        Picasso picasso = picasso(context);
        if (TextUtils.isEmpty(path)) {
            // Cancelling stops an earlier request for this view, as in a recycled list row, from
            // later replacing the placeholder.
            picasso.cancelRequest(imageView);
            if (placeholderRes != 0) imageView.setImageResource(placeholderRes);
            else imageView.setImageDrawable(null);
            return;
        }
        RequestCreator request;
        // Links go to Picasso as strings. Other paths containing "://", such as content or file
        // URIs, are parsed as Uri, and the rest are plain file paths.
        if (isLink) {
            request = picasso.load(path);
        } else if (path.contains("://")) {
            request = picasso.load(Uri.parse(path));
        } else {
            request = picasso.load(new File(path));
        }
        if (placeholderRes != 0) {
            // The placeholder also serves as the error image, so a failed load leaves it showing.
            request.placeholder(placeholderRes).error(placeholderRes);
        }
        if (size > 0) {
            // onlyScaleDown leaves pictures already smaller than size x size at their size.
            // centerCrop fills the square and cuts the overflow, while centerInside fits the whole
            // picture.
            request.resize(size, size).onlyScaleDown();
            if (crop) request.centerCrop();
            else request.centerInside();
        }
        if (!useCache) {
            // NO_CACHE skips reading and NO_STORE skips writing the memory cache, so a file
            // rewritten under the same path is loaded fresh.
            request.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
        }
        request.into(imageView);
    }

    /**
     * Decodes a file no larger than needed for reqWidth x reqHeight. Null when it cannot be read.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        if (TextUtils.isEmpty(path)) return null;
        if (path.startsWith("file://")) path = Uri.parse(path).getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // A zero or negative request means no subsampling.
        if (reqWidth <= 0 || reqHeight <= 0) return inSampleSize;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // Doubles while both halved sides, divided by the sample, still reach the request. For
            // 4000x3000 at 1000x750 it goes 2, then 4, then stops because 1500/4 is below 750, so
            // the picture decodes at 1000x750.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Drops cached copies of a file whose content changed under the same name.
     */
    public static void invalidateCache(Context context, File file) {
        if (context == null || file == null) return;
        // Picasso.invalidate drops the memory-cache entry for this file, so the next displayImage
        // decodes it again.
        picasso(context).invalidate(file);
    }

    /**
     * Writes the bitmap as JPEG, scaled down to fit maxWidth x maxHeight with its aspect kept.
     */
    public static void saveScaledBitmap(Bitmap bitmap, File file, int maxWidth, int maxHeight) throws IOException {
        if (bitmap == null) {
            throw new IOException("The image cannot be decoded");
        }
        Bitmap scaled = bitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (maxWidth > 0 && maxHeight > 0 && (width > maxWidth || height > maxHeight)) {
            // The smaller ratio keeps the aspect: 4000x3000 into 1600x1600 uses 0.4 and gives
            // 1600x1200. Math.max keeps each side at least 1 pixel.
            float ratio = Math.min((float) maxWidth / width, (float) maxHeight / height);
            scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * ratio)),
                    Math.max(1, Math.round(height * ratio)), true);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            // Quality 90 of 100.
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
            // Only the scaled copy made here is recycled; the caller's bitmap stays usable.
            if (scaled != bitmap) scaled.recycle();
        }
    }

    /**
     * Downloads a link into dest. The download runs off the calling thread, which waits for it.
     */
    public static boolean saveUrlToFile(Context context, File dest, String url) {
        if (dest == null || TextUtils.isEmpty(url)) return false;
        final boolean[] result = {false};
        // The array lets the lambda hand back its result, since captured locals must be
        // effectively final. The network call runs on its own thread, which Android requires off
        // the main thread, but the caller still blocks.
        Thread worker = new Thread(() -> result[0] = download(dest, url));
        worker.start();
        try {
            // Waits at most 60 seconds, then returns whatever result exists, which is false unless
            // the download has finished.
            worker.join(60000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
            return false;
        }
        return result[0];
    }

    private static boolean download(File dest, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            // Any status other than 200 fails without writing dest.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            FileUtils.copyStream(connection.getInputStream(), dest);
            return true;
        } catch (IOException | RuntimeException e) {
            // On a failed copy, dest is passed to FileUtils.deleteFile so a partial download is
            // not reported as a result.
            FileUtils.deleteFile(dest);
            return false;
        } finally {
            // Disconnect runs on every path, including the early non-200 return.
            if (connection != null) connection.disconnect();
        }
    }
}
