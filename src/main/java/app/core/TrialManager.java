/*
 * Derives a trial expiry from stored preferences. A stored "panel_expiry" time takes priority;
 * otherwise expiry is seven days after the first run, which is recorded on the first lookup.
 * Remaining days are reported only when "panel_trial" is "1". Times are epoch milliseconds stored
 * as decimal strings.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import android.content.Context;

public final class TrialManager {

    public static final TrialManager instance = new TrialManager();

    private TrialManager() { }

    public static final long getFirstRunTime(Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        long result;
        Prefs store;
        Prefs prefs;
        java.lang.Long stored;
        long value;
        read: {
            prefs = Prefs.instance;
            // A missing or non-numeric value parses to null and is treated as 0, which means no
            // first run has been recorded.
            stored = StringsKt.toLongOrNull(Prefs.getString2$default(prefs, c, "first_run", (String)null, 4, null));
            store = prefs;
            if (stored != null) {
                value = stored.longValue();
                break read;
            }

            value = 0L;
        }

        long t = value;
        // the first call records the current time as the first run
        if (t == 0L) {
            t = System.currentTimeMillis();
            store.putString2(c, "first_run", String.valueOf(t));
        }

        result = t;
        return result;
    }

    public static final long getExpiryTime(Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        java.lang.Long server = StringsKt.toLongOrNull(Prefs.getString2$default(Prefs.instance, c, "panel_expiry", (String)null, 4, null));
        long expiry;
        if (server != null) {
            expiry = server.longValue();
        } else {
            expiry = 0L;
        }

        long result;
        // A stored value of 0 or less, or one that cannot be parsed, counts as absent.
        if (expiry > 0L) {
            result = expiry;
        } else {
            // without a stored expiry the trial lasts seven days from the first run
            result = getFirstRunTime(c) + 604800000L;
        }

        return result;
    }

    public static final Integer getRemainingDays(Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        Object days;
        if (!Intrinsics.areEqual(Prefs.getString2$default(Prefs.instance, c, "panel_trial", (String)null, 4, null), "1")) {
            days = null;
        } else {
            long left = getExpiryTime(c) - System.currentTimeMillis();
            // 86400000 ms per day
            days = left <= 0L ? null : (int)(left / 86400000L);
        }

        return (Integer)days;
    }

    public static final String getExpiryDate(Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        return Formats.formatDate(getExpiryTime(c));
    }

    public static final boolean isTrialActive(Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        // Stays true until the expiry moment. Calling this can record the first run when none is
        // stored yet.
        return System.currentTimeMillis() < getExpiryTime(c);
    }
}
