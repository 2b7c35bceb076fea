/*
 * Wraps a server's player_api.php JSON interface for one playlist's server and credentials. Each
 * request starts from baseUrl and adds an action parameter. Category and stream listings go
 * through requestArray, which turns any failure into an empty array. Episodes, short EPG, user
 * info and VOD info parse JSON objects directly and turn errors into empty lists or null. Results
 * are mapped into Category, ListItem, Episode and EpgItem values, and loading live streams also
 * fills EpgLoader's shared stream-id-to-EPG-channel map.
 */
package com.valrafen.app;

import app.core.Category;
import app.core.Episode;
import app.core.EpgItem;
import app.core.EpgLoader;
import app.core.Formats;
import app.core.HttpClient;
import app.core.LanguageManager;
import app.core.ListItem;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.text.Charsets;

import android.net.Uri;
import android.util.Base64;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IptvApiClient {
    /**
     * Shared static factory for direct series file URLs; its constructor is private, so this is
     * the only instance.
     */
    public static final StreamUrlFactory Stream = new StreamUrlFactory();
    private final Playlist config;

    public IptvApiClient(Playlist config) {
        this.config = config;
    }

    /**
     * Only the username and password are URL-encoded; the server string is used verbatim, so a
     * trailing slash there yields a double slash before player_api.php.
     */
    private final String baseUrl() {
        return this.config.getServer() + "/player_api.php?username=" + Uri.encode(this.config.getUsername()) + "&password=" + Uri.encode(this.config.getPassword());
    }

    /**
     * The action is appended unencoded. Any network or parse failure, including a body that is a
     * JSON object rather than an array, yields an empty array, so callers cannot tell an error
     * from an empty listing.
     */
    private final JSONArray requestArray(String action) {
        JSONArray jSONArray;
        try {
            // Fetch with the client's default timeout
            jSONArray = new JSONArray(HttpClient.fetch$default(HttpClient.INSTANCE, baseUrl() + "&action=" + action, 0, 2, (Object) null));
        } catch (Exception unused) {
            jSONArray = new JSONArray();
        }
        return jSONArray;
    }

    public final List loadCategories(String kind) {
        // Only "live" and "movies" select their own actions; every other value, including a
        // misspelled kind, falls through to series categories.
        JSONArray requestArray = requestArray(kind.equals("live") ? "get_live_categories" : kind.equals("movies") ? "get_vod_categories" : "get_series_categories");
        ArrayList arrayList = new ArrayList();
        int length = requestArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject optJSONObject = requestArray.optJSONObject(i);
            // Elements that are not JSON objects are skipped silently.
            if (optJSONObject != null) {
                arrayList.add(new Category(Formats.optString(optJSONObject, "category_id"), Formats.optString(optJSONObject, "category_name")));
            }
        }
        return arrayList;
    }

    /**
     * The episodes field may be an object keyed by season or an array of season arrays; any other
     * shape gives an empty list. The list is created outside the try, so a failure partway through
     * returns the episodes already added.
     */
    public final List loadEpisodes(String seriesId) {
        ArrayList arrayList = new ArrayList();
        try {
            Object opt = new JSONObject(HttpClient.fetch$default(HttpClient.INSTANCE, baseUrl() + "&action=get_series_info&series_id=" + seriesId, 0, 2, (Object) null)).opt("episodes");
            if (opt instanceof JSONObject) {
                // Keys are copied into a list so they can be sorted: keys 10, 2, 1 come out as 1,
                // 2, 10, where string order would give 1, 10, 2.
                ArrayList seasonKeys = new ArrayList();
                Iterator keys = ((JSONObject) opt).keys();
                while (keys.hasNext()) {
                    seasonKeys.add(keys.next());
                }
                // Seasons are keyed by number; visit them in numeric order
                for (String str : (List<String>) CollectionsKt.sortedWith(seasonKeys, new NumericStringComparator())) {
                    addEpisodes(arrayList, str, ((JSONObject) opt).optJSONArray(str));
                }
            } else if (opt instanceof JSONArray) {
                // In the array form, seasons are numbered by position from 1, so index 0 becomes
                // season "1".
                int length = ((JSONArray) opt).length();
                for (int i = 0; i < length; i++) {
                    addEpisodes(arrayList, String.valueOf(i + 1), ((JSONArray) opt).optJSONArray(i));
                }
            }
        } catch (Exception unused) {
        }
        return arrayList;
    }

    /**
     * Titles arrive Base64-encoded and are read as UTF-8; if decoding throws, the input string is
     * returned unchanged.
     */
    private final String decodeBase64(String encoded) {
        try {
            byte[] decode = Base64.decode(encoded, Base64.DEFAULT);
            Charset charset = Charsets.UTF_8;
            return new String(decode, charset);
        } catch (Exception unused) {
            return encoded;
        }
    }

    /**
     * Asks for at most 5 listings with a 15 second timeout. A missing epg_listings field gives an
     * empty list, and any exception gives an immutable empty list instead of an ArrayList.
     */
    public final List loadShortEpg(String streamId) {
        List empty;
        try {
            JSONArray optJSONArray = new JSONObject(HttpClient.INSTANCE.fetch(baseUrl() + "&action=get_short_epg&stream_id=" + streamId + "&limit=5", 15000)).optJSONArray("epg_listings");
            if (optJSONArray == null) {
                optJSONArray = new JSONArray();
            }
            ArrayList arrayList = new ArrayList();
            int length = optJSONArray.length();
            // Timestamps arrive in seconds and are stored in milliseconds
            long millisPerSecond = 1000;
            for (int i = 0; i < length; i++) {
                JSONObject optJSONObject = optJSONArray.optJSONObject(i);
                if (optJSONObject != null) {
                    Long start = StringsKt.toLongOrNull(Formats.optString(optJSONObject, "start_timestamp"));
                    // A missing or non-numeric timestamp becomes 0; "90" becomes 90000.
                    long longValue = (start != null ? start.longValue() : 0) * millisPerSecond;
                    Long stop = StringsKt.toLongOrNull(Formats.optString(optJSONObject, "stop_timestamp"));
                    arrayList.add(new EpgItem(longValue, (stop != null ? stop.longValue() : 0) * millisPerSecond, decodeBase64(Formats.optString(optJSONObject, "title"))));
                }
            }
            return arrayList;
        } catch (Exception unused) {
            empty = CollectionsKt.emptyList();
            return empty;
        }
    }

    /**
     * Kind selects the action as in loadCategories, and the list is presized to the array length.
     */
    public final List loadStreams(String kind) {
        Integer number;
        JSONArray requestArray = requestArray(kind.equals("live") ? "get_live_streams" : kind.equals("movies") ? "get_vod_streams" : "get_series");
        ArrayList arrayList = new ArrayList(requestArray.length());
        int length = requestArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject optJSONObject = requestArray.optJSONObject(i);
            if (optJSONObject != null) {
                if (kind.equals("live")) {
                    String optString = Formats.optString(optJSONObject, "epg_channel_id");
                    // Only non-blank EPG channel ids are recorded, keyed by stream_id; a later
                    // stream with the same id overwrites the earlier entry.
                    if (!StringsKt.isBlank(optString)) {
                        EpgLoader.INSTANCE.getSidToName().put(Formats.optString(optJSONObject, "stream_id"), optString);
                    }
                }
                String str = "";
                // Live items take their position from the server's num field; if it is missing or
                // not an int, the 1-based index is used, so a third element without num gets 3.
                if (kind.equals("live")) {
                    // The last two item fields keep their defaults (mask 768)
                    ListItem liveItem = new ListItem("live:" + Formats.optString(optJSONObject, "stream_id"), Formats.optString(optJSONObject, "stream_id"), Formats.optString(optJSONObject, "name"), Formats.optString(optJSONObject, "category_id"), Formats.optString(optJSONObject, "stream_icon"), "", "live", (number = StringsKt.toIntOrNull(Formats.optString(optJSONObject, "num"))) != null ? number.intValue() : i + 1, null, null, 768, null);
                    arrayList.add(liveItem);
                } else if (kind.equals("movies")) {
                    String optString2 = Formats.optString(optJSONObject, "rating");
                    // An empty rating and "0" both leave the text empty; "7.5" becomes the
                    // localized form of "Rating: 7.5".
                    if (optString2.length() > 0 && !optString2.equals("0")) {
                        str = LanguageManager.instance.format("Rating: %s", optString2);
                    }
                    // Movies always number by index, unlike live items, and keep the container
                    // extension from the listing.
                    ListItem listItem = new ListItem("movies:" + Formats.optString(optJSONObject, "stream_id"), Formats.optString(optJSONObject, "stream_id"), Formats.optString(optJSONObject, "name"), Formats.optString(optJSONObject, "category_id"), Formats.optString(optJSONObject, "stream_icon"), "", "movies", i + 1, str, Formats.optString(optJSONObject, "container_extension"));
                    arrayList.add(listItem);
                } else {
                    // Series use series_id and cover instead of stream_id and stream_icon, and
                    // plot fills the slot that movies use for rating text.
                    ListItem listItem2 = new ListItem("series:" + Formats.optString(optJSONObject, "series_id"), Formats.optString(optJSONObject, "series_id"), Formats.optString(optJSONObject, "name"), Formats.optString(optJSONObject, "category_id"), Formats.optString(optJSONObject, "cover"), "", "series", i + 1, Formats.optString(optJSONObject, "plot"), "");
                    arrayList.add(listItem2);
                }
            }
        }
        return arrayList;
    }

    /**
     * The bare base URL with no action is used; null is returned on any failure or when user_info
     * is absent.
     */
    public final JSONObject fetchUserInfo() {
        try {
            return new JSONObject(HttpClient.INSTANCE.fetch(baseUrl(), 20000)).optJSONObject("user_info");
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Unlike the other ids, this id is URL-encoded; null is returned when the request fails or
     * info is absent.
     */
    public final JSONObject fetchVodInfo(String id) {
        try {
            return new JSONObject(HttpClient.INSTANCE.fetch(baseUrl() + "&action=get_vod_info&vod_id=" + Uri.encode(id), 20000)).optJSONObject("info");
        } catch (Exception unused) {
            return null;
        }
    }


    /**
     * A null array adds nothing, which covers a season key whose value is not an array. Season
     * "2", episode_num "5" and title "Pilot" give the label "S2 E5  Pilot", with two spaces before
     * the title; an empty extension defaults to mp4.
     */
    private static final void addEpisodes(ArrayList out, String season, JSONArray arr) {
        if (arr == null) {
            return;
        }
        int length = arr.length();
        for (int i = 0; i < length; i++) {
            JSONObject optJSONObject = arr.optJSONObject(i);
            if (optJSONObject != null) {
                String extension = Formats.optString(optJSONObject, "container_extension");
                if (extension.length() == 0) {
                    extension = "mp4";
                }
                out.add(new Episode(("S" + season + " E" + Formats.optString(optJSONObject, "episode_num") + "  " + Formats.optString(optJSONObject, "title")), Formats.optString(optJSONObject, "id"), extension));
            }
        }
    }

    public static final class StreamUrlFactory {
        private StreamUrlFactory() {
        }

        public final String buildStreamUrl(Playlist playlist, String id, String ext) {
            // Builds server/series/username/password/id.ext with no encoding of the credentials,
            // unlike baseUrl; id 42 with ext mkv ends in "/42.mkv".
            return playlist.getServer() + "/series/" + playlist.getUsername() + "/" + playlist.getPassword() + "/" + id + "." + ext;
        }
    }
}
