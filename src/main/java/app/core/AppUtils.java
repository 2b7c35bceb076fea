/*
 * Stateless helpers for the app version, date and time text, version comparison and reading JSON
 * fields. formatExpiry builds on getJsonString and formatDate. formatTime reads the "h24"
 * preference through PrefsStore on every call, so its pattern follows the current setting.
 */
package app.core;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public abstract class AppUtils {
    /**
     * Falls back to "1.0" both when the package lookup throws and when the package declares no
     * version name.
     */
    public static final String getAppVersion(Context c) {
        try {
            String versionName = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            return versionName == null ? "1.0" : versionName;
        } catch (Exception unused) {
            return "1.0";
        }
    }

    public static final String formatExpiry(JSONObject json) {
        Long expiry;
        // A null object, or a missing or JSON-null field, ends in "unlimited".
        String jsonString = json != null ? getJsonString(json, "exp_date") : null;
        Long positiveExpiry = null;
        // The field is parsed as whole seconds; text such as "abc" or "12.5" fails toLongOrNull,
        // and it yields "unlimited" just as zero and negative values do.
        if (jsonString != null && (expiry = StringsKt.toLongOrNull(jsonString)) != null) {
            if (expiry.longValue() > 0) {
                positiveExpiry = expiry;
            }
            if (positiveExpiry != null) {
                // Seconds become milliseconds for Date, so exp_date "86400" is formatted from
                // 86400000 ms.
                return formatDate(positiveExpiry.longValue() * 1000);
            }
        }
        return "unlimited";
    }

    public static final String formatDate(long millis) {
        // A new formatter is built on each call, with month names in the device locale.
        String formatted = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date(millis));
        return formatted;
    }

    public static final String formatTime(Context c, long millis) {
        // Uses the 24-hour pattern when "h24" was never stored; otherwise "hh:mm a" gives text
        // such as "07:05 PM".
        String formatted = new SimpleDateFormat(PrefsStore.INSTANCE.getBoolean2(c, "h24", true) ? "HH:mm" : "hh:mm a", Locale.getDefault()).format(new Date(millis));
        return formatted;
    }

    /**
     * Compares dotted version numbers part by part as integers, so "2.10" is newer than "2.9" and
     * "2.1" equals "2.1.0". A blank or non-numeric latest is never newer. In cur, anything from
     * the first character that is neither a digit nor a dot on is ignored ("2.3-debug" is 2.3).
     */
    public static final boolean isNewerVersion(String latest, String cur) {
        if (latest == null || !latest.trim().matches("\\d+(\\.\\d+)*")) {
            return false;
        }
        String[] a = latest.trim().split("\\.");
        // A null cur compares as version 0 in every part, so any numeric latest above zero counts
        // as newer.
        String[] b = (cur == null ? "" : cur.trim().replaceFirst("[^0-9.].*$", "")).split("\\.");
        int n = Math.max(a.length, b.length);
        // Missing parts count as 0: latest "2.1.1" against cur "2.1" matches at the first two
        // parts, then compares 1 with 0 and returns true.
        for (int i = 0; i < n; i++) {
            Integer x = i < a.length ? StringsKt.toIntOrNull(a[i]) : null;
            // A part too large for an int parses to null and counts as 0.
            Integer y = i < b.length ? StringsKt.toIntOrNull(b[i]) : null;
            int xv = x != null ? x.intValue() : 0;
            int yv = y != null ? y.intValue() : 0;
            if (xv != yv) {
                return xv > yv;
            }
        }
        return false;
    }

    public static final String getJsonString(JSONObject json, String k) {
        Object value = json.opt(k);
        // Anything missing or JSON null reads as an empty string; numbers and booleans come back
        // in their toString form, so 5 becomes "5".
        return (value != null && !Intrinsics.areEqual(value, JSONObject.NULL)) ? value.toString() : "";
    }
}
