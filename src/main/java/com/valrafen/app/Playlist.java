/*
 * Value type for a saved playlist source: either a plain m3u url or an Xtream server with a user
 * name and password. fromJson and toJson map it to and from a JSON object with short keys. fromUrl
 * classifies a pasted link, turning an Xtream-style link into server and credentials and anything
 * else into an m3u entry. The mask constructor and copy$default fill chosen arguments with
 * defaults or existing values, and equals and hashCode both use all seven fields.
 */
package com.valrafen.app;

import app.core.Formats;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

import android.net.Uri;

import org.json.JSONObject;

public final class Playlist {
    public static final Companion Companion = new Companion(null);

    private final String name;

    private final String type;

    private final String url;

    private final String server;

    private final String username;

    private final String password;
    private final boolean locked;
    public static final class Companion {
        private Companion() {
        }

        /**
         * Reads the short keys n, t, u, s, us, p and l. An empty type falls back to "m3u", and a
         * missing lock flag falls back to false.
         */
        public static final Playlist fromJson(JSONObject o) {
            String optString = Formats.optString(o, "n");
            String optString2 = Formats.optString(o, "t");
            if (optString2.length() == 0) {
                optString2 = "m3u";
            }
            return new Playlist(optString, optString2, Formats.optString(o, "u"), Formats.optString(o, "s"), Formats.optString(o, "us"), Formats.optString(o, "p"), o.optBoolean("l", false));
        }

        // Xtream-style links carry the server, username and password in the query.
        public static final Playlist fromUrl(String name, String url) {
            // The path must be get.php or player_api.php right after the host. Group 1 is the
            // scheme and host, and group 2 is the whole query.
            MatchResult match = new Regex("^(https?://[^/]+)/(?:get|player_api)\\.php\\?(.*)$").find(url, 0);
            if (match != null) {
                String query = (String) match.getGroupValues().get(2);
                String password = null;
                // Each parameter is matched at the start of the query or after an ampersand, so a
                // key such as xusername is not taken. Its value runs to the next ampersand.
                MatchResult userMatch = new Regex("(?:^|&)username=([^&]*)").find(query, 0);
                String username = userMatch != null ? (String) userMatch.getGroupValues().get(1) : null;
                MatchResult passMatch = new Regex("(?:^|&)password=([^&]*)").find(query, 0);
                if (passMatch != null) {
                    password = (String) passMatch.getGroupValues().get(1);
                }
                // Both parameters are required. For a query such as username=a%20b&password=c, the
                // result has user "a b" after decoding, an empty url, and locked set to false
                // through mask 64.
                if (username != null && password != null) {
                    return new Playlist(name, "xtream", "", (String) match.getGroupValues().get(1), Uri.decode(username), Uri.decode(password), false, 64, null);
                }
            }
            // Mask 120 sets bits 8, 16, 32 and 64, so the null server, user and password become
            // empty strings and locked becomes false.
            return new Playlist(name, "m3u", url, null, null, null, false, 120, null);
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public Playlist(String name, String type, String url, String server, String user, String pass, boolean locked) {
        this.name = name;
        this.type = type;
        this.url = url;
        this.server = server;
        this.username = user;
        this.password = pass;
        this.locked = locked;
    }

    // Each set bit of the mask replaces the matching argument with its default.
    public Playlist(String name, String type, String url, String server, String user, String pass, boolean locked, int mask, DefaultConstructorMarker marker) {
        // Bits 1 and 2 are not checked, so name and type are always used as given; with mask 64
        // only locked is replaced.
        this(name, type, (mask & 4) != 0 ? "" : url, (mask & 8) != 0 ? "" : server, (mask & 16) != 0 ? "" : user, (mask & 32) != 0 ? "" : pass, (mask & 64) != 0 ? false : locked);
    }

    public final Playlist copy(String name, String type, String url, String server, String user, String pass, boolean locked) {
        return new Playlist(name, type, url, server, user, pass, locked);
    }

    /**
     * Each set bit keeps the matching field of the given playlist in place of the passed argument.
     * For example, mask 1 takes every passed argument except the name, which stays the original.
     */
    public static Playlist copy$default(Playlist playlist, String name, String type, String url, String server, String user, String pass, boolean locked, int mask, Object marker) {
        if ((mask & 1) != 0) {
            name = playlist.name;
        }
        if ((mask & 2) != 0) {
            type = playlist.type;
        }
        if ((mask & 4) != 0) {
            url = playlist.url;
        }
        if ((mask & 8) != 0) {
            server = playlist.server;
        }
        if ((mask & 16) != 0) {
            user = playlist.username;
        }
        if ((mask & 32) != 0) {
            pass = playlist.password;
        }
        if ((mask & 64) != 0) {
            locked = playlist.locked;
        }
        return playlist.copy(name, type, url, server, user, pass, locked);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (!Intrinsics.areEqual(this.name, playlist.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.type, playlist.type)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.url, playlist.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.server, playlist.server)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.username, playlist.username)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.password, playlist.password)) {
            return false;
        }
        return this.locked == playlist.locked;
    }

    /**
     * Xtream entries are keyed by server and user name joined with a pipe, so two entries that
     * differ only in password share a key. m3u entries use the url itself.
     */
    public final String getCacheKey() {
        if (!isXtream()) {
            return this.url;
        }
        return this.server + "|" + this.username;
    }

    public final boolean getLocked() {
        return this.locked;
    }

    public final String getName() {
        return this.name;
    }

    public final String getPassword() {
        return this.password;
    }

    public final String getServer() {
        return this.server;
    }

    public final String getUrl() {
        return this.url;
    }

    public final String getUsername() {
        return this.username;
    }

    @Override
    public int hashCode() {
        // Combines the same seven fields as equals in the usual multiply-by-31 chain, so equal
        // playlists get equal hashes.
        return (((((((((((this.name.hashCode() * 31) + this.type.hashCode()) * 31) + this.url.hashCode()) * 31) + this.server.hashCode()) * 31) + this.username.hashCode()) * 31) + this.password.hashCode()) * 31) + Boolean.hashCode(this.locked);
    }

    public final boolean isXtream() {
        return Intrinsics.areEqual(this.type, "xtream");
    }

    public final JSONObject toJson() {
        try {
            // Uses the same short keys that fromJson reads.
            JSONObject json = new JSONObject().put("n", this.name).put("t", this.type).put("u", this.url).put("s", this.server).put("us", this.username).put("p", this.password).put("l", this.locked);
            return json;
        } catch (Throwable thrown) {
            // JSONObject.put declares the checked JSONException, and rethrow lets it propagate
            // unchanged from a method that declares no exceptions.
            throw rethrow(thrown);
        }
    }

    @Override
    public String toString() {
        return "Playlist(name=" + this.name + ", type=" + this.type + ", url=" + this.url + ", server=" + this.server + ", user=" + this.username + ", pass=" + this.password + ", locked=" + this.locked + ")";
    }

    // Rethrows a checked exception without declaring or wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception object is thrown as it
        // is and the return value is never produced.
        throw (T) thrown;
    }
}
