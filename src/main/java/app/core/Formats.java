package app.core;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Static helpers for the app version, null-tolerant reads from JSON, expiry text, and date and
 * time strings in the default locale.
 */
public abstract class Formats {

    public static final String getAppVersion(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // Falls back to "1.0" both when versionName is null and when the package lookup
            // throws.
            return pi.versionName != null ? pi.versionName : "1.0";
        } catch (Exception e) { return "1.0"; }
    }
    public static final boolean isUpdateAvailable(String latest, String cur) { return AppUtils.isNewerVersion(latest, cur); }
    public static final String optString(JSONObject j, String k) {
        Object v = j.opt(k);
        // A missing key and JSON null both give "". Any other value gives its toString, so the
        // number 5 becomes "5".
        return (v == null || Intrinsics.areEqual(v, JSONObject.NULL)) ? "" : v.toString();
    }

    /**
     * Reads exp_date as seconds. A null object, "abc", "0" or "-3" all give "unlimited", while
     * "86400" is passed on as 86400000 milliseconds.
     */
    public static final String formatExpiry(JSONObject u) {
        Long seconds = null;
        if (u != null) {
            String raw = optString(u, "exp_date");
            if (raw != null) {
                seconds = StringsKt.toLongOrNull(raw);
            }
        }
        if (seconds != null) {
            long val = seconds.longValue();
            if (val > 0) return formatDate(val * 1000);
        }
        return "unlimited";
    }

    public static final String formatDate(long ms) {
        // Uses the default locale for month names and the default time zone of SimpleDateFormat.
        String format = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date(ms));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        return format;
    }

    public static final String formatTime(Context c, long ms) {
        Intrinsics.checkNotNullParameter(c, "c");
        // The h24 preference defaults to true, giving "HH:mm"; false gives a 12-hour clock with a
        // marker.
        SimpleDateFormat sdf = new SimpleDateFormat(Prefs.instance.getBoolean2(c, "h24", true) ? "HH:mm" : "hh:mm a", Locale.getDefault());
        String format = sdf.format(new Date(ms));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        return format;
    }
}
