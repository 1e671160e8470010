/*
 * Stateless static helpers. Most of them return early or give a neutral value when the Activity,
 * Context or TextView is null. The XML readers are built on getStringAttr, so a missing attribute
 * becomes "" or 0 instead of an exception. The permission helpers return true only when everything
 * is already granted. Otherwise they start the system request, and the answer arrives later in the
 * activity's permission callback under the request code.
 */
package com.lormetix.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Surface;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.xmlpull.v1.XmlPullParser;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Android helpers: orientation, XML attributes, theme attributes, HTML text and permissions.
 */
public final class AndroidUtils {

    private AndroidUtils() {
    }

    /**
     * Applies the orientation setting: 2 = portrait, 3 = landscape, anything else follows the
     * sensor.
     */
    public static void setOrientationMode(Activity activity, int mode) {
        if (activity == null) return;
        // Any other value, such as 0 or 1, hands the orientation back to the system.
        switch (mode) {
            case 2:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 3:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    /**
     * Locks the orientation to the one currently shown, so the activity is not recreated while a
     * task runs.
     */
    public static void setOrientationFromRotation(Activity activity) {
        if (activity == null) return;
        // Rotation alone cannot tell portrait from landscape, so it is combined with the
        // configuration. In landscape, ROTATION_270 gives REVERSE_LANDSCAPE and ROTATION_90 gives
        // LANDSCAPE.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int requested;
        if (landscape) {
            requested = (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270)
                    ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            requested = (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270)
                    ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        activity.setRequestedOrientation(requested);
    }

    /**
     * Undoes setOrientationFromRotation with the same value that setOrientationMode uses for its
     * default.
     */
    public static void unlockOrientation(Activity activity) {
        if (activity == null) return;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * The attribute's value, or "" when it is absent.
     */
    public static String getStringAttr(XmlPullParser parser, String name) {
        // A null namespace looks the attribute up by its plain name.
        String value = parser.getAttributeValue(null, name);
        return value == null ? "" : value;
    }

    /**
     * The attribute as a number, or 0 when it is absent or not a number.
     */
    public static long getLongAttr(XmlPullParser parser, String name) {
        // "12" gives 12. "12.7" fails as a long, parses as a double and is cut to 12, "-3.9" gives
        // -3, "1e3" gives 1000 and "abc" gives 0.
        String value = getStringAttr(parser, name).trim();
        if (value.isEmpty()) return 0;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(value);
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    public static int getIntAttr(XmlPullParser parser, String name) {
        // The cast keeps the low 32 bits, so a value outside the int range wraps: 4294967297 gives
        // 1.
        return (int) getLongAttr(parser, name);
    }

    public static double getDoubleAttr(XmlPullParser parser, String name) {
        String value = getStringAttr(parser, name).trim();
        // Missing, blank or unparseable text gives 0.
        if (value.isEmpty()) return 0;
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Resolves a theme attribute to the resource id it points at, or 0.
     */
    public static int getThemeResourceId(Context context, int attr) {
        if (context == null) return 0;
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value. The result is 0 when
        // the theme lacks the attribute or when it holds a literal value rather than a resource.
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        return value.resourceId;
    }

    /**
     * Formats with at least the given decimals and no grouping; 0 gives "" when emptyIfZero.
     */
    public static String formatNumberOrEmpty(double value, int decimals, boolean emptyIfZero) {
        if (emptyIfZero && value == 0) return "";
        // US symbols keep '.' as the decimal separator whatever the device locale is, and the "0"
        // pattern always prints at least one integer digit.
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(Math.max(decimals, 0));
        // With decimals 2, 1.5 gives "1.50" and 1.23456 gives "1.23456", because up to 10 fraction
        // digits are kept. Zero without emptyIfZero gives "0.00", and a negative decimals count
        // acts as 0.
        format.setMaximumFractionDigits(Math.max(decimals, 10));
        return format.format(value);
    }

    @SuppressWarnings("deprecation")
    public static CharSequence fromHtml(String html) {
        if (html == null) html = "";
        // From API N the flagged overload is used; older releases only have the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    public static void setHtmlText(TextView view, String html) {
        if (view == null) return;
        view.setText(fromHtml(html));
        // Needed so links in the HTML respond to taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void openUrl(Context context, String url) {
        if (context == null || url == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the URL, the error is only logged and the user sees nothing.
            e.printStackTrace();
        }
    }

    /**
     * True when the permission is granted; otherwise asks for it with the request code.
     */
    public static boolean requestPermission(Activity activity, String permission, int requestCode) {
        return requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * True when all permissions are granted; otherwise asks for the missing ones.
     */
    public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Before API M permissions are granted at install time, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Only missing permissions are requested: with two asked for and one already granted,
            // only the other one is requested.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) return true;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        // False means a request is pending; the caller must wait for onRequestPermissionsResult
        // with requestCode.
        return false;
    }

    /**
     * Same result and side effect as requestPermission.
     */
    public static boolean checkPermission(Activity activity, String permission, int requestCode) {
        return requestPermission(activity, permission, requestCode);
    }
}
