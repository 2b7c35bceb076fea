/*
 * Typed access to one private SharedPreferences file, plus favourites and per-type recent lists
 * stored in it. Every write goes through apply, so the in-memory value updates at once and the
 * disk save happens in the background. Each $default variant substitutes an empty string, false or
 * 0 when its mask has the 4 bit set, then calls the plain getter.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

public final class PrefsStore {
    public static final PrefsStore INSTANCE = new PrefsStore();

    private PrefsStore() {}

    private static final SharedPreferences getPrefs(Context c) {
        return c.getSharedPreferences("v4k_prefs2", Context.MODE_PRIVATE);
    }

    public static final String getString2(Context c, String k, String d) {
        String v = getPrefs(c).getString(k, d);
        // A stored null is replaced by the default d.
        return v == null ? d : v;
    }

    public static String getString2$default(PrefsStore prefsStore, Context context, String k, String d, int i, Object obj) {
        if ((i & 4) != 0) {
            d = "";
        }
        return prefsStore.getString2(context, k, d);
    }

    public static final void putString2(Context c, String k, String v) {
        getPrefs(c).edit().putString(k, v).apply();
    }

    public static final boolean getBoolean2(Context c, String k, boolean d) {
        return getPrefs(c).getBoolean(k, d);
    }

    public static boolean getBoolean2$default(PrefsStore prefsStore, Context context, String k, boolean d, int i, Object obj) {
        if ((i & 4) != 0) {
            d = false;
        }
        return prefsStore.getBoolean2(context, k, d);
    }

    public static final void putBoolean2(Context c, String k, boolean v) {
        getPrefs(c).edit().putBoolean(k, v).apply();
    }

    public static final int getInt2(Context c, String k, int d) {
        return getPrefs(c).getInt(k, d);
    }

    public static int getInt2$default(PrefsStore prefsStore, Context context, String k, int d, int i, Object obj) {
        if ((i & 4) != 0) {
            d = 0;
        }
        return prefsStore.getInt2(context, k, d);
    }

    public static final void putInt2(Context c, String k, int v) {
        getPrefs(c).edit().putInt(k, v).apply();
    }

    public static final Set<String> getStringSet2(Context c, String k) {
        // Returns a fresh HashSet, so callers can change the result without touching the set held
        // by SharedPreferences.
        Set<String> stringSet = getPrefs(c).getStringSet(k, SetsKt.emptySet());
        if (stringSet == null) {
            stringSet = SetsKt.emptySet();
        }
        return new HashSet<>(stringSet);
    }

    public static final void putStringSet2(Context c, String k, Set<String> v) {
        // Stores a copy, so later changes to the caller's set do not reach the stored one.
        getPrefs(c).edit().putStringSet(k, new HashSet<>(v)).apply();
    }

    /**
     * Flips one key in the "fav" set and returns the new state: true if the key was added, false
     * if it was removed.
     */
    public static final boolean toggleFavorite(Context c, String key) {
        Set<String> favorites = getStringSet2(c, "fav");
        boolean added = false;
        if (favorites.contains(key)) {
            favorites.remove(key);
        } else {
            favorites.add(key);
            added = true;
        }
        putStringSet2(c, "fav", favorites);
        return added;
    }

    public static final List<String> getRecent(Context c, String type) {
        String stored = getString2(c, "recent_" + type, "");
        // The list is kept as one newline-joined string, so keys must not contain a newline. An
        // empty string is handled first because splitting "" would give one empty entry.
        return stored.length() == 0 ? CollectionsKt.emptyList() : StringsKt.split(stored, new String[]{"\n"}, false, 0);
    }

    public static final void addRecent(Context c, String type, String key) {
        // Moves the key to the front, dropping its earlier entry so it appears once, then trims to
        // the 50 newest; adding a 51st distinct key removes the oldest.
        List<String> recent = CollectionsKt.toMutableList(getRecent(c, type));
        recent.remove(key);
        recent.add(0, key);
        while (recent.size() > 50) {
            recent.remove(recent.size() - 1);
        }
        putString2(c, "recent_" + type, String.join("\n", recent));
    }

    public static final void clearRecent(Context c, String type) {
        // Stores an empty string, which getRecent reads as an empty list.
        putString2(c, "recent_" + type, "");
    }
}
