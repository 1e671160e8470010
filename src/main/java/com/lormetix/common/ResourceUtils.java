/*
 * Checks the screen orientation and formats numbers for display in the default locale.
 */
package com.lormetix.common;

import android.content.Context;
import android.content.res.Configuration;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public final class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * True unless the screen is in landscape.
     */
    public static boolean isPortraitRotation(Context context) {
        // Square or undefined orientations count as portrait.
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Formats for display with at least the given decimals, no trailing zeros beyond them.
     */
    public static String formatNumber(double value, int decimals) {
        // The default locale's symbols decide the decimal separator, e.g. a comma in many European
        // locales.
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance());
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(Math.max(decimals, 0));
        // At least 10 fraction digits are allowed, so formatNumber(2.5, 0) gives "2.5" and
        // formatNumber(2, 2) gives "2.00". Further digits round half even, the DecimalFormat
        // default.
        format.setMaximumFractionDigits(Math.max(decimals, 10));
        return format.format(value);
    }
}
