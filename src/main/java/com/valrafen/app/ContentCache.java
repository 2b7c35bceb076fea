/*
 * Keeps one playlist's categories and items in memory, keyed by kind, with a ListDatabase copy
 * behind them and a network fetch when the stored copy is stale or missing. load is the entry
 * point. When the playlist changes it empties the maps and prunes stored lists of playlists no
 * longer in PanelStore. It then tries memory, then a fresh database copy, then the Xtream API or
 * the parsed playlist URL, and falls back to any stored copy if that fails or comes back empty.
 * Fetched lists are saved on a single-thread executor. refreshingKeys records each "cacheKey|kind"
 * save scheduled in this process, which isFresh relies on under refresh setting 0.
 */
package com.valrafen.app;

import android.content.Context;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.EpgLoader;
import app.core.Category;
import app.core.ListItem;
import app.core.PlaylistParser;
import app.core.PrefsStore;

public final class ContentCache {
    public static final ContentCache INSTANCE = new ContentCache();
    /**
     * Cache key of the playlist whose lists the maps hold; clearCaches and reset blank it so the
     * next load refills the maps.
     */
    private static String currentPlaylistKey = "";
    /**
     * Keyed by kind ("live", "movies", "series"), and only for the playlist in currentPlaylistKey.
     */
    private static final HashMap<String, List<Category>> categoryCache = new HashMap<>();
    private static final HashMap<String, List<ListItem>> itemCache = new HashMap<>();
    /**
     * Synchronized because the executor thread removes entries after a failed save while load adds
     * and reads them.
     */
    private static final Set<String> refreshingKeys = Collections.synchronizedSet(new HashSet<>());
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by reset; stored lists with an older timestamp count as stale.
     */
    private static volatile long lastResetTime = 0L;

    private ContentCache() {
    }

    /**
     * Returns null when there is no app context or obtaining the database throws, so every caller
     * treats the database as optional.
     */
    private static final ListDatabase openDatabase() {
        try {
            Context context = App.Companion.getAppContext();
            return context != null ? ListDatabase.Companion.obtain(context) : null;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Keys are copied first because removing while iterating keySet would throw
     * ConcurrentModificationException; only kinds present in itemCache are visited.
     */
    private static final void clearOthers(String kind) {
        List<String> keys = new ArrayList<>(itemCache.keySet());
        for (String key : keys) {
            if (!kind.equals(key)) {
                itemCache.remove(key);
                categoryCache.remove(key);
            }
        }
    }

    /**
     * EPG lookup key: the item's URL when non-empty, else its id; ItemUrlReader and ItemUrlWriter
     * both reach it through epgKey.
     */
    private static final String resolveName(ListItem li) {
        return li.getUrl().length() > 0 ? li.getUrl() : li.getId();
    }

    /**
     * For non-Xtream playlists, the stored extra text (one source per line) is split and filtered
     * into EpgLoader's sources. Any failure yields null, so the caller moves on to the next
     * source.
     */
    private static final kotlin.Pair fetchAndStore(ListDatabase d, Playlist p, String kind) {
        try {
            // ItemUrlWriter puts each loaded item's EPG id back into EpgLoader as the lists are
            // read.
            kotlin.Pair result = d.loadLists(p.getCacheKey(), kind, ItemUrlWriter.INSTANCE);
            if (result != null && !p.isXtream()) {
                String epgSources = d.getExtra(p.getCacheKey(), kind);
                if (!kotlin.text.StringsKt.isBlank(epgSources)) {
                    List<String> lines = kotlin.text.StringsKt.split(epgSources, new String[]{"\n"}, false, 0);
                    List<String> filtered = new ArrayList<>();
                    for (String line : lines)
                        if (kotlin.text.StringsKt.startsWith(line, "http", false))
                            filtered.add(line);
                    EpgLoader.INSTANCE.setSources(filtered);
                }
            }
            return result;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * A zero timestamp means nothing is stored or the lookup failed; a timestamp older than the
     * last reset is stale whatever the setting.
     */
    private static final boolean isFresh(String playlistCacheKey, String kind, long timestamp) {
        if (timestamp <= 0) return false;
        if (timestamp < lastResetTime) return false;
        Context context = App.Companion.getAppContext();
        if (context == null) return false;

        long currentTime = System.currentTimeMillis();
        long age = currentTime - timestamp;

        // Defaults to 2. For example, under setting 1 a copy saved 13 hours ago has an age of
        // 46,800,000 ms, which is not below 43,200,000, so load goes to the network.
        int refresh = PrefsStore.INSTANCE.getInt2(context, "refresh", 2);

        switch (refresh) {
            case 0:
                // Setting 0 trusts a stored copy only while this process has scheduled its save
                // and the save has not failed.
                return refreshingKeys.contains(playlistCacheKey + "|" + kind);
            case 1:
                return age < 12 * 60 * 60 * 1000L;
            case 2:
                return age < 24 * 60 * 60 * 1000L;
            default:
                // any other setting keeps the stored lists regardless of age
                return true;
        }
    }

    /**
     * Remaining heap is the maximum minus what is in use. With a 256 MiB maximum and 220 MiB used,
     * 36 MiB remain, which is under the 48 MiB limit, so this returns true.
     */
    private static final boolean isLowMemory() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        long remaining = runtime.maxMemory() - used;
        return remaining < 48 * 1024 * 1024;
    }

    /**
     * Does nothing unless both maps hold the kind and the item list is non-empty, so an empty
     * fetch never overwrites stored lists.
     */
    private static final void scheduleSave(ListDatabase d, Playlist p, String kind) {
        List<ListItem> items = itemCache.get(kind);
        if (items == null) return;
        List<Category> cats = categoryCache.get(kind);
        if (cats == null) return;
        if (items.isEmpty()) return;

        String key = p.getCacheKey();
        // The newline-joined text is the same format fetchAndStore splits back into EpgLoader
        // sources.
        String extra = p.isXtream() ? "" : kotlin.collections.CollectionsKt.joinToString(EpgLoader.INSTANCE.getEpgSources(), "\n", "", "", -1, "...", null);

        // The key is marked before the task is queued, so a load that runs before the write
        // finishes already counts the copy as fresh under setting 0.
        refreshingKeys.add(key + "|" + kind);

        // The single-thread executor runs saves one at a time in the order they were submitted.
        executor.execute(() ->
                saveInBackground(d, key, kind, cats, items, extra)
        );
    }

    // Runs on the executor; a failed save unmarks the key, so setting 0 no longer counts it as fresh.
    private static final void saveInBackground(ListDatabase d, String key, String kind,
                                               List<Category> cats, List<ListItem> items, String extra) {
        try {
            d.saveLists(key, kind, cats, items, ItemUrlReader.INSTANCE, extra);
        } catch (Throwable th) {
            refreshingKeys.remove(key + "|" + kind);
        }
    }

    /**
     * Returns null for a missing database, a failed read or an empty item list, so callers fall
     * through. On success it fills both maps for the kind.
     */
    private static final kotlin.Pair loadFromDatabase(ListDatabase d, Playlist p, String kind) {
        if (d == null) return null;
        kotlin.Pair result = fetchAndStore(d, p, kind);
        if (result == null) return null;
        if (((List) result.getSecond()).isEmpty()) return null;

        categoryCache.put(kind, (List<Category>) result.getFirst());
        itemCache.put(kind, (List<ListItem>) result.getSecond());
        return result;
    }

    /**
     * Unlike reset, this keeps refreshingKeys and lastResetTime.
     */
    public static final synchronized void clearCaches() {
        categoryCache.clear();
        itemCache.clear();
        currentPlaylistKey = "";
    }

    public static final synchronized void reset() {
        clearCaches();
        refreshingKeys.clear();
        // From now on any earlier stored timestamp is stale, so each kind is fetched again.
        lastResetTime = System.currentTimeMillis();
    }

    public static final synchronized kotlin.Pair<List<Category>, List<ListItem>> load(Playlist p, String kind)
            throws IOException, IllegalAccessException, InvocationTargetException {
        if (!kotlin.jvm.internal.Intrinsics.areEqual(currentPlaylistKey, p.getCacheKey())) {
            categoryCache.clear();
            itemCache.clear();
            currentPlaylistKey = p.getCacheKey();

            ListDatabase db = openDatabase();
            Context context = App.Companion.getAppContext();
            if (db != null && context != null) {
                try {
                    // Failures are swallowed because pruning is housekeeping and must not block
                    // loading.
                    List<Playlist> panels = PanelStore.INSTANCE.loadPanels(context);
                    List<String> keys = new ArrayList<>();
                    for (Playlist panel : panels)
                        keys.add(panel.getCacheKey());
                    Set<String> set = kotlin.collections.CollectionsKt.toSet(keys);
                    db.pruneExcept(set);
                } catch (Throwable th) {
                }
            }
        }

        List<Category> cachedCats = categoryCache.get(kind);
        List<ListItem> cachedItems = itemCache.get(kind);
        // Both lists must be present; a kind holding only one of them is reloaded.
        if (cachedCats != null && cachedItems != null)
            return new kotlin.Pair(cachedCats, cachedItems);

        ListDatabase db = openDatabase();
        if (db != null) {
            long ts = 0;
            try {
                // If the read throws, ts stays 0, isFresh returns false and the network path runs.
                ts = db.getTimestamp(p.getCacheKey(), kind);
            } catch (Throwable th) {
            }

            if (isFresh(p.getCacheKey(), kind, ts)) {
                if (p.isXtream() && isLowMemory())
                    clearOthers(kind);
                kotlin.Pair content = loadFromDatabase(db, p, kind);
                if (content != null) return content;
            }
        }

        try {
            if (p.isXtream()) {
                IptvApiClient client = new IptvApiClient(p);
                if (isLowMemory()) clearOthers(kind);
                try {
                    categoryCache.put(kind, client.loadCategories(kind));
                    itemCache.put(kind, client.loadStreams(kind));
                } catch (OutOfMemoryError oom) {
                    clearOthers(kind);
                    categoryCache.remove(kind);
                    itemCache.remove(kind);
                    System.gc();
                    try {
                        categoryCache.put(kind, client.loadCategories(kind));
                        itemCache.put(kind, client.loadStreams(kind));
                    } catch (OutOfMemoryError inner) {
                        categoryCache.clear();
                        itemCache.clear();
                        currentPlaylistKey = "";
                        throw inner;
                    }
                }

                if (db != null) scheduleSave(db, p, kind);
            } else {
                // Parses once and fills all three kinds, so later loads of the other kinds are
                // answered from memory. Items whose type is none of the three are dropped.
                List<ListItem> parsed = PlaylistParser.INSTANCE.parse(p.getUrl());
                String[] kinds = new String[]{"live", "movies", "series"};
                List<String> kindList = new ArrayList<>();
                for (String k : kinds) kindList.add(k);
                for (String k : kindList) {
                    List<ListItem> filtered = new ArrayList<>();
                    for (ListItem pli : parsed)
                        if (kotlin.jvm.internal.Intrinsics.areEqual(pli.getType(), k))
                            filtered.add(pli);
                    itemCache.put(k, filtered);

                    List<String> catSource = new ArrayList<>();
                    for (ListItem pli : filtered)
                        catSource.add(pli.getCategory());
                    List<String> unique = kotlin.collections.CollectionsKt.distinct(catSource);
                    List<Category> cats = new ArrayList<>();
                    for (String u : unique)
                        cats.add(new Category(u, u));
                    categoryCache.put(k, cats);

                    if (db != null) scheduleSave(db, p, k);
                }
            }
        } catch (Exception e) {
            // Only Exceptions reach this point, not the rethrown OutOfMemoryError. A stored copy
            // of any age is returned before the exception is rethrown.
            kotlin.Pair fallback = loadFromDatabase(db, p, kind);
            if (fallback != null) return fallback;
            throw e;
        }

        List<ListItem> itemsOnly = itemCache.get(kind);
        // When the network yields nothing for this kind, a stored copy is preferred even if stale.
        if (itemsOnly == null || itemsOnly.isEmpty()) {
            kotlin.Pair fallback = loadFromDatabase(db, p, kind);
            if (fallback != null) return fallback;
        }

        List<Category> cats = categoryCache.get(kind);
        // Missing lists become empty ones, so callers never receive null.
        if (cats == null) cats = kotlin.collections.CollectionsKt.emptyList();
        List<ListItem> items = itemCache.get(kind);
        if (items == null) items = kotlin.collections.CollectionsKt.emptyList();
        return new kotlin.Pair(cats, items);
    }

    /**
     * An item's own URL wins. For a live item with id 42, user u, password p and the default fmt,
     * the result is server + "/live/u/p/42.ts". Every other type uses the /movie/ path with the
     * item's extension, or mp4 when that is empty.
     */
    public static final String streamUrl(Context c, Playlist p, ListItem li) {
        if (li.getUrl().length() > 0)
            return li.getUrl();
        if (kotlin.jvm.internal.Intrinsics.areEqual(li.getType(), "live"))
            return p.getServer() + "/live/" + p.getUsername() + "/" + p.getPassword() +
                    "/" + li.getId() + "." + PrefsStore.INSTANCE.getString2(c, "fmt", "ts");
        else {
            String e = li.getExt();
            if (e.length() == 0) e = "mp4";
            return p.getServer() + "/movie/" + p.getUsername() + "/" + p.getPassword() +
                    "/" + li.getId() + "." + e;
        }
    }

    /**
     * resolveName is static, so the passed instance only serves as the call target.
     */
    public static final String epgKey(ContentCache obj, ListItem li) {
        return obj.resolveName(li);
    }
}
