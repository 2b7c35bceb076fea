/*
 * Caches the categories and items of one playlist, by kind, for the whole process, and builds
 * playback URLs. loadItems compares the playlist's cache key with the one it holds and clears both
 * maps when they differ. It then loads from the Xtream client or parses the playlist URL. The two
 * mutating methods are synchronized on the single instance. resolveStreamUrl reads only the
 * playlist, the item and one preference.
 */
package app.core;

import android.content.Context;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import com.valrafen.app.IptvApiClient;
import com.valrafen.app.Playlist;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class PlaylistCache {
    public static final PlaylistCache instance = new PlaylistCache();
    /**
     * Cache key of the playlist whose data the maps hold; clearCache resets it.
     */
    private static String currentSource = "";
    /**
     * Both maps are keyed by kind and hold Lists, categories here and items in the next map.
     */
    private static final HashMap categoriesByKind = new HashMap<>();
    private static final HashMap itemsByKind = new HashMap<>();

    private PlaylistCache() {
    }

    public final synchronized void clearCache() {
        categoriesByKind.clear();
        itemsByKind.clear();
        currentSource = "";
    }

    public final String resolveStreamUrl(Context c, Playlist p, ListItem item) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(p, "p");
        Intrinsics.checkNotNullParameter(item, "item");
        // An item that carries its own URL is used as is, with no credentials added.
        if (item.getUrl().length() > 0) {
            return item.getUrl();
        }
        String url;
        if (Intrinsics.areEqual(item.getType(), "live")) {
            String server = p.getServer();
            String username = p.getUsername();
            String password = p.getPassword();
            String id = item.getId();
            // With server S, user u, password p, id 7 and the default format "ts", the result is
            // S/live/u/p/7.ts.
            String fmt = Prefs.instance.getString2(c, "fmt", "ts");
            url = server + "/live/" + username + "/" + password + "/" + id + "." + fmt;
        } else {
            String server = p.getServer();
            String username = p.getUsername();
            String password = p.getPassword();
            String id = item.getId();
            String ext = item.getExt();
            // Any type other than "live" takes the movie path, with "mp4" when the item has no
            // extension.
            if (ext.length() == 0) {
                ext = "mp4";
            }
            url = server + "/movie/" + username + "/" + password + "/" + id + "." + ext;
        }
        return url;
    }

    public final synchronized Pair loadItems(Playlist p, String kind) throws IOException, IllegalAccessException, InvocationTargetException {
        Intrinsics.checkNotNullParameter(p, "p");
        Intrinsics.checkNotNullParameter(kind, "kind");
        String cacheKey = p.getCacheKey();
        if (!Intrinsics.areEqual(currentSource, cacheKey)) {
            categoriesByKind.clear();
            itemsByKind.clear();
            currentSource = cacheKey;
        }
        List kList = (List) categoriesByKind.get(kind);
        List cList = (List) itemsByKind.get(kind);
        // Both lists must be cached. If only one is present, for example because loadStreams threw
        // after loadCategories stored its result, the kind is fetched again.
        if (kList != null && cList != null) {
            return new Pair(kList, cList);
        }
        // The Xtream path loads only the requested kind, so each kind costs its own requests.
        if (p.isXtream()) {
            IptvApiClient client = new IptvApiClient(p);
            categoriesByKind.put(kind, client.loadCategories(kind));
            itemsByKind.put(kind, client.loadStreams(kind));
        } else {
            // A parsed playlist fills all three kinds at once, so later calls for another kind hit
            // the cache.
            Iterable allItems = PlaylistParser.INSTANCE.parse(p.getUrl());
            List kinds = CollectionsKt.listOf(new String[]{"live", "movies", "series"});
            Iterator it = kinds.iterator();
            while (it.hasNext()) {
                String k = (String) it.next();
                List matching = new ArrayList();
                for (Object element : allItems) {
                    ListItem li = (ListItem) element;
                    if (Intrinsics.areEqual(li.getType(), k)) {
                        matching.add(element);
                    }
                }
                itemsByKind.put(k, matching);
                // One category per distinct group name
                Collection groups = new ArrayList(CollectionsKt.collectionSizeOrDefault(matching, 10));
                Iterator groupIterator = matching.iterator();
                while (groupIterator.hasNext()) {
                    groups.add(((ListItem) groupIterator.next()).getCategory());
                }
                // distinct keeps the first-seen order of group names.
                Iterable distinctGroups = CollectionsKt.distinct(groups);
                Collection categories = new ArrayList(CollectionsKt.collectionSizeOrDefault(distinctGroups, 10));
                Iterator distinctIterator = distinctGroups.iterator();
                while (distinctIterator.hasNext()) {
                    String group = (String) distinctIterator.next();
                    // The group name serves as both fields of the Category.
                    categories.add(new Category(group, group));
                }
                categoriesByKind.put(k, categories);
            }
        }
        // An unknown kind gives empty lists, never null. Pair gets the categories first and the
        // items second.
        List list = (List) categoriesByKind.get(kind);
        if (list == null) {
            list = CollectionsKt.emptyList();
        }
        List list2 = (List) itemsByKind.get(kind);
        if (list2 == null) {
            list2 = CollectionsKt.emptyList();
        }
        return new Pair(list, list2);
    }
}
