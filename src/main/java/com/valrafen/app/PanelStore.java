/*
 * Keeps a JSON list of Playlist objects in a private preferences file under "pl" and the active
 * panel's cache key under "active". Panels are identified only by getCacheKey. Each change loads
 * the whole list, edits it and saves it back, then clears ContentCache whenever the list or the
 * active panel changes. updatePanels merges an incoming list with locally added panels, using hide
 * timestamps and the last synced key set kept in PrefsStore. The merged list holds at most five
 * panels and a valid active key.
 */
package com.valrafen.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import app.core.PrefsStore;
import kotlin.collections.CollectionsKt;

public final class PanelStore {
    public static final PanelStore INSTANCE = new PanelStore();

    private PanelStore() {
    }

    private static final SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("v4k2", Context.MODE_PRIVATE);
    }

    /**
     * A missing or unparsable stored string yields an empty list, but an element that is not an
     * object throws. Each call returns a new mutable list that callers edit and save.
     */
    public static final List<Playlist> loadPanels(Context context) {
        Intrinsics.checkNotNullParameter(context, "c");
        JSONArray listArrayRaw = new JSONArray();
        try {
            String stringValue = getPrefs(context).getString("pl", "[]");
            listArrayRaw = new JSONArray(stringValue);
        } catch (Exception e) {
        }

        ArrayList sliceArray = new ArrayList(listArrayRaw.length());

        int arrayLength = listArrayRaw.length();
        try {
            for (int t = 0; t < arrayLength; t++) {
                Playlist.Companion companion = Playlist.Companion;
                JSONObject jSONObj = listArrayRaw.getJSONObject(t);
                Intrinsics.checkNotNullExpressionValue(jSONObj, "getJSONObject(...)");
                sliceArray.add(companion.fromJson(jSONObj));
            }
        } catch (JSONException e) {
            // Rethrows the JSONException unchecked; the throw keyword only satisfies the compiler.
            throw sneakyThrow(e);
        }
        return sliceArray;
    }
    /**
     * Overwrites the whole stored array in list order; apply writes to disk asynchronously.
     */
    public static final void savePanels(Context context, List<Playlist> panels) {
        Intrinsics.checkNotNullParameter(context, "c");
        Intrinsics.checkNotNullParameter(panels, "l");
        JSONArray sax = new JSONArray();
        Iterator lid = panels.iterator();

        while (true) {
            if (lid.hasNext()) {
                Playlist item = (Playlist)lid.next();
                sax.put(item.toJson());
                continue;
            }

            getPrefs(context).edit().putString("pl", sax.toString()).apply();
            return;
        }
    }

    /**
     * Drops every stored entry with the same cache key, appends the new one and makes it active,
     * so [A,B] plus B' with B's key becomes [A,B'].
     */
    public static final void addPanel(Context context, Playlist playlist) {
        Intrinsics.checkNotNullParameter(context, "c");
        Intrinsics.checkNotNullParameter(playlist, "p");
        List unique = loadPanels(context);
        Collection hashMap = new ArrayList();

        Object hashKey;
        Playlist doc;
        for (Object element : unique) {
            hashKey = element;
            doc = (Playlist)hashKey;
            if (!Intrinsics.areEqual(doc.getCacheKey(), playlist.getCacheKey())) {
                hashMap.add(hashKey);
            }
        }

        unique = CollectionsKt.toMutableList((Collection) hashMap);
        unique.add(playlist);
        savePanels(context, unique);
        setActivePanel(context, playlist);
    }

    /**
     * An index out of range changes nothing. Removing the active panel clears "active" without
     * choosing a new one.
     */
    public static final void removePanel(Context context, int n) {
        Intrinsics.checkNotNullParameter(context, "c");
        List panels = loadPanels(context);
        if ((n >= 0) && (n < panels.size())) {
            Playlist removed = (Playlist) panels.remove(n);
            savePanels(context, panels);
            if (Intrinsics.areEqual(getPrefs(context).getString("active", ""), removed.getCacheKey())) {
                getPrefs(context).edit().remove("active").apply();
            }
            ContentCache.INSTANCE.clearCaches();
        }
    }

    /**
     * Returns the first panel whose key equals the stored active key, or null when none matches.
     */
    public static final Playlist getActivePanel(Context context) {
        Intrinsics.checkNotNullParameter(context, "c");
        List panels = loadPanels(context);
        String activeKey = getPrefs(context).getString("active", "");
        if (activeKey == null) {
            activeKey = "";
        }
        Iterator iterator = panels.iterator();

        while (true) {
            Object found;
            if (iterator.hasNext()) {
                found = iterator.next();
                Playlist panel = (Playlist)found;
                if (!Intrinsics.areEqual(panel.getCacheKey(), activeKey)) {
                    continue;
                }
            } else {
                found = null;
            }
            return (Playlist) found;
        }
    }

    /**
     * Stores the key without checking that the panel is in the list, then clears caches.
     */
    public static final void setActivePanel(Context context, Playlist playlist) {
        Intrinsics.checkNotNullParameter(context, "c");
        Intrinsics.checkNotNullParameter(playlist, "p");
        getPrefs(context).edit().putString("active", playlist.getCacheKey()).apply();
        ContentCache.INSTANCE.clearCaches();
    }

    /**
     * If the replaced panel was active, the new one becomes active under its own key; caches are
     * cleared on either branch.
     */
    public static final void replacePanel(Context context, int n, Playlist playlist) {
        Intrinsics.checkNotNullParameter(context, "c");
        Intrinsics.checkNotNullParameter(playlist, "p");
        List panels = loadPanels(context);
        if ((n >= 0) && (n < panels.size())) {
            String oldKey = ((Playlist) panels.get(n)).getCacheKey();
            String activeKey = getPrefs(context).getString("active", "");
            boolean wasActive = Intrinsics.areEqual(activeKey != null ? activeKey : "", oldKey);
            panels.set(n, playlist);
            savePanels(context, panels);
            if (wasActive) {
                setActivePanel(context, playlist);
            } else {
                ContentCache.INSTANCE.clearCaches();
            }
        }
    }

    /**
     * With an empty list, updatePanels still keeps stored panels outside the last synced set not
     * named "Panel", and empties the synced set.
     */
    public static final void resetPanels(Context context) {
        Intrinsics.checkNotNullParameter(context, "c");
        updatePanels(context, CollectionsKt.emptyList());
    }

    /**
     * Falls back to the single given playlist only when the activation list is empty.
     */
    public static final void addDefaultPanel(Context context, Playlist playlist) {
        Intrinsics.checkNotNullParameter(context, "c");
        Intrinsics.checkNotNullParameter(playlist, "p");
        List panels = ActivationApi.INSTANCE.getPlaylists();
        if (panels.isEmpty()) {
            panels = CollectionsKt.listOf(playlist);
        }

        updatePanels(context, panels);
    }

    // Forgets hidden-panel marks older than maxAge milliseconds.
    public static final void pruneHiddenPanels(Context context, long maxAge) {
        Intrinsics.checkNotNullParameter(context, "c");
        try {
            // Each key maps to a hide time in milliseconds; a missing or non-numeric time counts
            // as 0, so it is pruned whenever maxAge is below the current time. Any failure leaves
            // the stored map unchanged.
            JSONObject hiddenMap = new JSONObject(PrefsStore.INSTANCE.getString2(context, "panel_hidden_t", "{}"));
            long now = System.currentTimeMillis();
            // Keys are copied into a list first so entries can be removed during the loop.
            for (String nme : (List<String>) SequencesKt.toList(SequencesKt.asSequence(hiddenMap.keys()))) {
                if ((now - hiddenMap.optLong(nme, 0L)) > maxAge) {
                    hiddenMap.remove(nme);
                }
            }
            PrefsStore.INSTANCE.putString2(context, "panel_hidden_t", hiddenMap.toString());
        } catch (Exception e) {
        }
    }

    // Skips panels hidden in the last 25 seconds, adds stored panels not known before,
    // keeps at most five and saves only when something changed.
    public static final void updatePanels(Context context, List panelAll) {
        Intrinsics.checkNotNullParameter(context, "c");
        Intrinsics.checkNotNullParameter(panelAll, "panelAll");

        JSONObject hiddenMap;
        try {
            // Unreadable hide data is treated as no hidden panels.
            hiddenMap = new JSONObject(PrefsStore.INSTANCE.getString2(context, "panel_hidden_t", "{}"));
        } catch (Exception e) {
            hiddenMap = new JSONObject();
        }
        long now = System.currentTimeMillis();

        for (String nme : (List<String>) SequencesKt.toList(SequencesKt.asSequence(hiddenMap.keys()))) {
            // Same pruning as pruneHiddenPanels with a 25000 ms age, written back even when
            // nothing was removed.
            if ((now - hiddenMap.optLong(nme, 0L)) > 25000L) {
                hiddenMap.remove(nme);
            }
        }

        PrefsStore.INSTANCE.putString2(context, "panel_hidden_t", hiddenMap.toString());

        ArrayList visible = new ArrayList();

        Iterator nesterator = panelAll.iterator();
        while (nesterator.hasNext()) {
            Object s = nesterator.next();
            if (!hiddenMap.has(((Playlist) s).getCacheKey())) {
                visible.add(s);
            }
        }

        // Keys from the previous call, used to tell synced panels from panels added on the device.
        Set syncedKeys = PrefsStore.INSTANCE.getStringSet2(context, "panel_ids");
        Collection oldKeys = new ArrayList(CollectionsKt.collectionSizeOrDefault(visible, 10));
        Iterator subField = visible.iterator();
        while (subField.hasNext()) {
            oldKeys.add(((Playlist) subField.next()).getCacheKey());
        }

        // The keys of this call's visible panels become the new synced set.
        Set newKeys = CollectionsKt.toSet(oldKeys);
        Iterable f = loadPanels(context);
        oldKeys = new ArrayList<>();

        for (Object element : f) {
            Playlist panel = (Playlist) element;
            // Keeps only local additions: stored panels in neither the previous nor the current
            // synced set and not named "Panel". Previously synced panels missing from the new list
            // are dropped.
            if (!syncedKeys.contains(panel.getCacheKey()) && !newKeys.contains(panel.getCacheKey()) && !Intrinsics.areEqual(panel.getName(), "Panel")) {
                oldKeys.add(element);
            }
        }

        ArrayList selected = new ArrayList<>();
        selected.addAll(visible);
        selected.addAll(oldKeys);
        // Trimming from the end keeps incoming panels ahead of local ones; 4 visible plus 3 local
        // keeps the 4 and the first local.
        while (selected.size() > 5) {
            selected.remove(selected.size() - 1);
        }

        // Serialized forms are compared in order, so reordering alone also counts as a change.
        Iterable stored = loadPanels(context);
        Collection storedJson = new ArrayList(CollectionsKt.collectionSizeOrDefault(stored, 10));
        for (Object element : stored) {
            storedJson.add(((Playlist) element).toJson().toString());
        }

        Collection selectedJson = new ArrayList(CollectionsKt.collectionSizeOrDefault(selected, 10));
        Iterator selectedIterator = selected.iterator();
        while (selectedIterator.hasNext()) {
            selectedJson.add(((Playlist) selectedIterator.next()).toJson().toString());
        }

        // Also saves when only the synced key set changed, so the next call compares against the
        // right set.
        if (!Intrinsics.areEqual(storedJson, selectedJson) || !Intrinsics.areEqual(syncedKeys, newKeys)) {
            savePanels(context, selected);
            PrefsStore.INSTANCE.putStringSet2(context, "panel_ids", newKeys);
            String string = getPrefs(context).getString("active", "");
            String activeKey = string != null ? string : "";
            Object activeItem = null;
            for (Object element : selected) {
                if (Intrinsics.areEqual(((Playlist) element).getCacheKey(), activeKey)) {
                    activeItem = element;
                    break;
                }
            }
            // When the active key is not in the new list, the first panel becomes active; with an
            // empty list no active key remains.
            if (activeItem == null) {
                getPrefs(context).edit().remove("active").apply();
                Playlist first = (Playlist) CollectionsKt.firstOrNull(selected);
                if (first != null) {
                    setActivePanel(context, first);
                }
            }
            // Runs only on the change path; setActivePanel above may already have cleared the
            // caches once.
            ContentCache.INSTANCE.clearCaches();
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
