/*
 * Keeps the panel list as a JSON array in private SharedPreferences, records the active panel by
 * its cache key, and merges server panel lists into the stored list. Every read parses the stored
 * JSON again through getPanels. The changing methods other than savePanels rewrite the whole list
 * and then clear PlaylistCache, either directly or via setActivePanel. A separate map in Prefs
 * records when each cache key was hidden. syncPanels drops entries older than 25 seconds, leaves
 * out panels still hidden, keeps locally added ones and repairs the active choice when it no
 * longer exists.
 */
package com.valrafen.app;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import app.core.PlaylistCache;
import app.core.Prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlaylistStore {

    /**
     * Throws any Throwable without declaring it: the unchecked cast to T lets checked exceptions
     * such as JSONException leave methods that do not declare them.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable th) throws T {
        throw (T) th;
    }

    public static final PlaylistStore instance = new PlaylistStore();

    private PlaylistStore() {
    }

    /**
     * The list and the active key live in this one preference file; the hidden-panel map and
     * synced ids are kept in Prefs instead.
     */
    private final SharedPreferences getPrefs(Context c) {
        return c.getSharedPreferences("v4k2", Context.MODE_PRIVATE);
    }

    /**
     * Missing or unparseable stored text yields an empty list. An element that is not an object,
     * or that fromJson rejects, is rethrown to the caller. Each call builds a new list, so callers
     * may change it freely.
     */
    public final List<Playlist> getPanels(Context c) {
        try {
            Intrinsics.checkNotNullParameter(c, "c");
            JSONArray arr;
            try {
                arr = new JSONArray(getPrefs(c).getString("pl", "[]"));
            } catch (Exception e) {
                arr = new JSONArray();
            }
            int len$iv = arr.length();
            List<Playlist> list = new ArrayList<>(len$iv);
            for (int i = 0; i < len$iv; i++) {
                Playlist.Companion companion = Playlist.Companion;
                JSONObject jo = arr.getJSONObject(i);
                Intrinsics.checkNotNullExpressionValue(jo, "getJSONObject(...)");
                list.add(companion.fromJson(jo));
            }
            return list;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    public final Playlist getActivePanel(Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        // A stored null becomes an empty key, so with no active entry the result is null unless
        // some panel has an empty cache key.
        String id = getPrefs(c).getString("active", "");
        String str = id == null ? "" : id;
        for (Object element$iv : getPanels(c)) {
            Playlist it = (Playlist) element$iv;
            if (Intrinsics.areEqual(it.getCacheKey(), str)) {
                return (Playlist) element$iv;
            }
        }
        return null;
    }

    /**
     * Any stored panel with the same cache key is dropped first, so re-adding replaces it and
     * moves it to the end; the added panel then becomes active.
     */
    public final void addPanel(Context c, Playlist p) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(p, "p");
        Collection<Playlist> panels = getPanels(c);
        Collection destination$iv$iv = new ArrayList();
        for (Object element$iv$iv : panels) {
            Playlist it = (Playlist) element$iv$iv;
            if (!Intrinsics.areEqual(it.getCacheKey(), p.getCacheKey())) {
                destination$iv$iv.add(element$iv$iv);
            }
        }
        List<Playlist> l = CollectionsKt.toMutableList(destination$iv$iv);
        l.add(p);
        savePanels(c, l);
        setActivePanel(c, p);
    }

    public final void removePanel(Context c, int idx) {
        Intrinsics.checkNotNullParameter(c, "c");
        List<Playlist> l = getPanels(c);
        // Out-of-range indexes are ignored without touching storage or the cache.
        if (idx < 0 || idx >= l.size()) {
            return;
        }
        Playlist removedPanel = l.remove(idx);
        savePanels(c, l);
        String active = getPrefs(c).getString("active", "");
        // The active key is cleared only if it pointed at the removed panel; no replacement is
        // picked.
        if (Intrinsics.areEqual(active, removedPanel.getCacheKey())) {
            getPrefs(c).edit().remove("active").apply();
        }
        PlaylistCache.instance.clearCache();
    }

    public final void replacePanel(Context c, int idx, Playlist p) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(p, "p");
        List<Playlist> l = getPanels(c);
        if (idx < 0 || idx >= l.size()) {
            return;
        }
        String oldKey = l.get(idx).getCacheKey();
        String activeKey = getPrefs(c).getString("active", "");
        // Decided before the list changes, because afterwards the old key may be gone.
        boolean wasActive = Intrinsics.areEqual(activeKey != null ? activeKey : "", oldKey);
        l.set(idx, p);
        savePanels(c, l);
        // The new panel becomes active even when its cache key differs from the one it replaced.
        if (wasActive) {
            setActivePanel(c, p);
        } else {
            PlaylistCache.instance.clearCache();
        }
    }

    public final void setActivePanel(Context c, Playlist p) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(p, "p");
        // apply() updates the in-memory preferences at once and writes to disk later, so a
        // following getActivePanel sees the new key.
        getPrefs(c).edit().putString("active", p.getCacheKey()).apply();
        PlaylistCache.instance.clearCache();
    }

    public final void savePanels(Context c, List<Playlist> l) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(l, "l");
        JSONArray arr = new JSONArray();
        for (Playlist p : l) {
            arr.put(p.toJson());
        }
        getPrefs(c).edit().putString("pl", arr.toString()).apply();
    }

    /**
     * Drops hidden-panel entries older than ttlMs; an entry whose value is missing or not a number
     * reads as 0 and is dropped. A parse or storage error leaves the stored map as it was.
     */
    public final void pruneHiddenPanels(Context c, long ttlMs) {
        Intrinsics.checkNotNullParameter(c, "c");
        try {
            JSONObject m = new JSONObject(Prefs.instance.getString2(c, "panel_hidden_t", "{}"));
            long now = System.currentTimeMillis();
            Iterator<String> iteratorKeys = m.keys();
            Intrinsics.checkNotNullExpressionValue(iteratorKeys, "keys(...)");
            // Keys are copied into a list first so entries can be removed while looping.
            for (String key : (List<String>) SequencesKt.toList(SequencesKt.asSequence(iteratorKeys))) {
                if (now - m.optLong(key, 0L) > ttlMs) {
                    m.remove(key);
                }
            }
            Prefs prefs = Prefs.instance;
            String str = m.toString();
            Intrinsics.checkNotNullExpressionValue(str, "toString(...)");
            prefs.putString2(c, "panel_hidden_t", str);
        } catch (Exception e) {
            // best effort: unreadable hidden-panel data is left as is
        }
    }

    /**
     * Syncs against an empty server list. Hidden entries are still aged out, and only panels that
     * were never synced and are not named "Panel" are kept.
     */
    public final void clearHiddenPanels(Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        syncPanels(c, CollectionsKt.emptyList());
    }

    public final void syncPanelsWithFallback(Context c, Playlist p) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(p, "p");
        List all = ActivationApi.INSTANCE.getPlaylists();
        // without any known panels, sync against the given one alone
        syncPanels(c, all.isEmpty() ? CollectionsKt.listOf(p) : all);
    }

    /**
     * Server panels come first in their given order, followed by surviving local ones. Example:
     * server list [A, B], B hidden 10 s ago, synced ids {A, C}, stored [A, C, U]. B stays hidden,
     * newIds is {A}, A and C are dropped from the old list as server panels, U is kept, and the
     * result is [A, U].
     */
    public final void syncPanels(Context c, List<Playlist> panelAll) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(panelAll, "panelAll");
        JSONObject m;
        try {
            m = new JSONObject(Prefs.instance.getString2(c, "panel_hidden_t", "{}"));
        } catch (Exception e) {
            m = new JSONObject();
        }
        long now = System.currentTimeMillis();
        Iterator<String> iteratorKeys = m.keys();
        Intrinsics.checkNotNullExpressionValue(iteratorKeys, "keys(...)");
        for (String key : (List<String>) SequencesKt.toList(SequencesKt.asSequence(iteratorKeys))) {
            // Same aging as pruneHiddenPanels with a fixed 25-second window; the trimmed map is
            // saved even if nothing else changes.
            if (now - m.optLong(key, 0L) > 25000) {
                m.remove(key);
            }
        }
        Prefs prefs = Prefs.instance;
        String stringValue$iv = m.toString();
        Intrinsics.checkNotNullExpressionValue(stringValue$iv, "toString(...)");
        prefs.putString2(c, "panel_hidden_t", stringValue$iv);
        Collection destination$iv$iv = new ArrayList();
        for (Object element$iv$iv : panelAll) {
            Playlist it2 = (Playlist) element$iv$iv;
            if (!m.has(it2.getCacheKey())) {
                destination$iv$iv.add(element$iv$iv);
            }
        }
        List panelAllFiltered = (List) destination$iv$iv;
        Set syncedIds = Prefs.instance.getStringSet2(c, "panel_ids");
        Collection destination$iv$iv2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(panelAllFiltered, 10));
        for (Object item$iv$iv : panelAllFiltered) {
            destination$iv$iv2.add(((Playlist) item$iv$iv).getCacheKey());
        }
        Set newIds = CollectionsKt.toSet((List) destination$iv$iv2);
        Collection<Playlist> oldPanels = getPanels(c);
        Collection destination$iv$iv3 = new ArrayList();
        for (Object element$iv$iv2 : oldPanels) {
            Playlist it3 = (Playlist) element$iv$iv2;
            // A stored panel counts as user-added only if it was not in the last synced set, is
            // not in the new server set, and is not named "Panel".
            if (!syncedIds.contains(it3.getCacheKey()) && !newIds.contains(it3.getCacheKey()) && !Intrinsics.areEqual(it3.getName(), "Panel")) {
                destination$iv$iv3.add(element$iv$iv2);
            }
        }
        List userPanels = (List) destination$iv$iv3;
        ArrayList combined = new ArrayList();
        combined.addAll(panelAllFiltered);
        combined.addAll(userPanels);
        while (combined.size() > Integer.MAX_VALUE) {
            combined.remove(combined.size() - 1);
        }
        List<Playlist> currentPanels = getPanels(c);
        Collection destination$iv$iv4 = new ArrayList(CollectionsKt.collectionSizeOrDefault(currentPanels, 10));
        for (Object item$iv$iv2 : currentPanels) {
            destination$iv$iv4.add(((Playlist) item$iv$iv2).toJson().toString());
        }
        Collection old = destination$iv$iv4;
        Collection destination$iv$iv5 = new ArrayList(CollectionsKt.collectionSizeOrDefault(combined, 10));
        for (Object item$iv$iv3 : combined) {
            destination$iv$iv5.add(((Playlist) item$iv$iv3).toJson().toString());
        }
        Collection incoming = destination$iv$iv5;
        // Comparing serialized JSON catches field edits as well as order changes. When both the
        // list and the synced id set are unchanged, nothing is written and the cache is kept.
        if (Intrinsics.areEqual(old, incoming) && Intrinsics.areEqual(syncedIds, newIds)) {
            return;
        }
        savePanels(c, combined);
        // Records the server ids so the next sync can tell server panels from user-added ones.
        Prefs.instance.putStringSet2(c, "panel_ids", newIds);
        SharedPreferences preferences = getPrefs(c);
        String string = preferences.getString("active", "");
        Object obj2 = string != null ? string : "";
        Iterator it4 = combined.iterator();
        Object obj3;
        do {
            if (!it4.hasNext()) {
                obj3 = null;
                break;
            }
            obj3 = it4.next();
        } while (!Intrinsics.areEqual(((Playlist) obj3).getCacheKey(), obj2));
        // If the active key matches no panel, it is cleared and the first panel, if any, becomes
        // active; with an empty list no panel is active.
        if (obj3 == null) {
            getPrefs(c).edit().remove("active").apply();
            Playlist p1 = (Playlist) CollectionsKt.firstOrNull(combined);
            if (p1 != null) {
                instance.setActivePanel(c, p1);
            }
        }

        // Cleared even when the active panel stayed, since the list contents changed.
        PlaylistCache.instance.clearCache();
    }
}
