/*
 * Wraps one private SharedPreferences file with typed getters and setters. Recent lists are stored
 * as newline-joined strings, newest first and capped at 50, and favorites as a string set. Writes
 * use apply, which updates memory at once and writes to disk in the background.
 */
package app.core;

import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Prefs {
    public static final Prefs instance = new Prefs();

    private Prefs() {
    }

    private SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("v4k_prefs2", Context.MODE_PRIVATE);
    }

    public final void putBoolean2(Context c, String k, boolean v) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(k, "k");
        prefs(c).edit().putBoolean(k, v).apply();
    }

    /**
     * Bit 4 of the mask means the caller left out the default, which then becomes false; the last
     * parameter is unused.
     */
    public static boolean getBoolean2$default(Prefs target, Context context, String str, boolean z, int i, Object obj) {
        if ((i & 4) != 0) {
            z = false;
        }
        return target.getBoolean2(context, str, z);
    }

    public final boolean getBoolean2(Context c, String k, boolean d) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(k, "k");
        return prefs(c).getBoolean(k, d);
    }

    public final void putInt2(Context c, String k, int v) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(k, "k");
        prefs(c).edit().putInt(k, v).apply();
    }

    /**
     * Bit 4 of the mask replaces the default with 0.
     */
    public static int getInt2$default(Prefs target, Context context, String str, int i, int i2, Object obj) {
        if ((i2 & 4) != 0) {
            i = 0;
        }
        return target.getInt2(context, str, i);
    }

    public final int getInt2(Context c, String k, int d) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(k, "k");
        return prefs(c).getInt(k, d);
    }

    public final void putString2(Context c, String k, String v) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(k, "k");
        Intrinsics.checkNotNullParameter(v, "v");
        prefs(c).edit().putString(k, v).apply();
    }

    /**
     * Bit 4 of the mask replaces the default with "".
     */
    public static String getString2$default(Prefs target, Context context, String str, String str2, int i, Object obj) {
        if ((i & 4) != 0) {
            str2 = "";
        }
        return target.getString2(context, str, str2);
    }

    public final String getString2(Context c, String k, String d) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(k, "k");
        Intrinsics.checkNotNullParameter(d, "d");
        String v = prefs(c).getString(k, d);
        // Returns the default even if a null value comes back.
        return v == null ? d : v;
    }

    public final void putStringSet2(Context c, String k, Set v) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(k, "k");
        Intrinsics.checkNotNullParameter(v, "v");
        // Stores a fresh copy so later changes to the caller's set do not touch the stored one.
        prefs(c).edit().putStringSet(k, new HashSet(v)).apply();
    }

    public final Set getStringSet2(Context c, String k) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(k, "k");
        SharedPreferences prefs = prefs(c);
        Set emptySet = SetsKt.emptySet();
        Set strSet = prefs.getStringSet(k, emptySet);
        if (strSet == null) {
            strSet = emptySet;
        }
        // Returns a copy the caller may modify, as toggleFavorite does, without altering the set
        // SharedPreferences holds.
        return new HashSet(strSet);
    }

    public final void addRecent(Context c, String type, String key) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(key, "key");
        // Moves the key to the front without duplicates: [a, b, c] plus b becomes [b, a, c], and a
        // 51st entry drops the oldest.
        List listA = CollectionsKt.toMutableList(getRecentList(c, type));
        listA.remove(key);
        listA.add(0, key);
        while (listA.size() > 50) {
            listA.remove(listA.size() - 1);
        }
        // Limit -1 means no truncation, so the "..." marker never appears. A key containing a
        // newline would read back as several entries.
        putString2(c, "recent_" + type, CollectionsKt.joinToString(listA, "\n", "", "", -1, "...", null));
    }

    public final List getRecentList(Context c, String type) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(type, "type");
        String v = getString2$default(this, c, "recent_" + type, null, 4, null);
        // An empty string maps to an empty list, since splitting it would give one empty entry.
        List split = v.length() == 0 ? CollectionsKt.emptyList() : StringsKt.split((CharSequence) v, new String[]{"\n"}, false, 0);
        return split;
    }

    public final void clearRecent(Context c, String type) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(type, "type");
        putString2(c, "recent_" + type, "");
    }

    /**
     * Returns true when the key was added and false when it was removed.
     */
    public final boolean toggleFavorite(Context c, String key) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(key, "key");
        Set favs = getStringSet2(c, "fav");
        boolean added = false;
        if (favs.contains(key)) {
            favs.remove(key);
        } else {
            favs.add(key);
            added = true;
        }
        putStringSet2(c, "fav", favs);
        return added;
    }
}
