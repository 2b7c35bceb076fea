// Stands in for the outside servers the app talks to (an Xtream Codes panel, an M3U playlist host,
// an XMLTV guide, logo/poster images and media streams), for tests and local runs only.
// Plain JDK 17: com.sun.net.httpserver, no dependencies. Data comes from stubs/data/channels.json;
// every answer is computed from that data, the request, the current time and, for a live HLS playlist,
// how often it was fetched.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class PanelServer {
    private static final DateTimeFormatter SQL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter XMLTV_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);

    private final Map<String, Object> data;
    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, AtomicLong> liveFetches = new ConcurrentHashMap<>();

    private PanelServer(Path dataDir, int port) throws IOException {
        data = asMap(Json.parse(Files.readString(dataDir.resolve("channels.json"), StandardCharsets.UTF_8)));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "panel-stub"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with data from -Dstubs.data, ./stubs/data or ./data. */
    public static PanelServer start(int port) throws IOException {
        String prop = System.getProperty("stubs.data");
        Path dir = prop != null ? Path.of(prop) : Path.of("stubs", "data");
        if (!Files.isDirectory(dir) && Files.isDirectory(Path.of("data"))) dir = Path.of("data");
        return start(dir, port);
    }

    public static PanelServer start(Path dataDir, int port) throws IOException {
        return new PanelServer(dataDir, port);
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws IOException {
        PanelServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
    }

    // ---- routing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) { send(ex, 405, "text/plain", "Method not allowed"); return; }
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String[] seg = path.substring(1).split("/");
            if (path.equals("/player_api.php")) playerApi(ex, q);
            else if (path.equals("/get.php")) {
                Map<String, Object> u = user(q.get("username"), q.get("password"));
                if (!active(u)) send(ex, 401, "text/plain", "Unauthorized");
                else send(ex, 200, "audio/x-mpegurl", m3u(u, baseUrl() + "/xmltv.php?username=" + enc(q.get("username")) + "&password=" + enc(q.get("password")),
                        !"m3u".equals(q.get("type")), "m3u8".equals(q.get("output")) ? "m3u8" : "ts"));
            } else if (path.equals("/playlist.m3u")) {
                send(ex, 200, "audio/x-mpegurl", m3u(asMap(list("users").get(0)), baseUrl() + "/epg.xml", true, "ts"));
            } else if (path.equals("/xmltv.php")) {
                if (!active(user(q.get("username"), q.get("password")))) send(ex, 401, "text/plain", "Unauthorized");
                else send(ex, 200, "application/xml", xmltv());
            } else if (path.equals("/epg.xml")) send(ex, 200, "application/xml", xmltv());
            else if (seg.length == 4 && (seg[0].equals("live") || seg[0].equals("movie") || seg[0].equals("series"))) stream(ex, seg);
            else if (seg.length == 3 && seg[0].equals("hls") && seg[2].equals("init.mp4") && find("live", seg[1]) != null)
                send(ex, 200, "video/mp4", hlsInit());
            else if (seg.length == 3 && seg[0].equals("hls") && seg[2].matches("\\d+\\.m4s") && find("live", seg[1]) != null)
                send(ex, 200, "video/iso.segment", hlsSegment(toneFor(seg[1]), Long.parseLong(seg[2].substring(0, seg[2].length() - 4))));
            else if (seg.length == 2 && (seg[0].equals("logo") || seg[0].equals("poster")) && seg[1].endsWith(".png") && knownImage(seg[1]))
                send(ex, 200, "image/png", png(seg[1]));
            else send(ex, 404, "text/plain", "Not found");
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", "Stub error: " + e);
        }
    }

    private void stream(HttpExchange ex, String[] seg) throws IOException {
        Map<String, Object> u = user(seg[1], seg[2]);
        if (u == null) { send(ex, 401, "text/plain", "Unauthorized"); return; }
        if (!active(u)) { send(ex, 403, "text/plain", "Account expired"); return; }
        int dot = seg[3].lastIndexOf('.');
        String id = dot < 0 ? seg[3] : seg[3].substring(0, dot), ext = dot < 0 ? "" : seg[3].substring(dot + 1);
        boolean known = switch (seg[0]) {
            case "live" -> find("live", id) != null;
            case "movie" -> find("movies", id) != null;
            default -> episode(id) != null;
        };
        if (!known) { send(ex, 404, "text/plain", "No such stream"); return; }
        // Only a live .m3u8 request gets a playlist. Every other stream URL, whatever its
        // extension (.ts, .mp4, .mkv), gets the same two-second WAV tone chosen by the id, where a
        // real panel sends the channel, film or episode itself in the container asked for.
        if (seg[0].equals("live") && ext.equals("m3u8")) {
            // The live window of three 2-second segments moves on by one with each fetch of the playlist, not
            // with the wall clock: under Robolectric the player's clock runs ahead of it, and a playlist left
            // unchanged for 3.5 target durations of that clock is reported stuck.
            long seq = liveFetches.computeIfAbsent(id, k -> new AtomicLong()).getAndIncrement();
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n")
                    .append("#EXT-X-MAP:URI=\"").append(baseUrl()).append("/hls/").append(id).append("/init.mp4\"\n");
            for (long n = seq; n < seq + 3; n++) b.append("#EXTINF:2.0,\n").append(baseUrl()).append("/hls/").append(id).append('/').append(n).append(".m4s\n");
            send(ex, 200, "application/vnd.apple.mpegurl", b.toString());
        } else send(ex, 200, "audio/wav", wav(toneFor(id)));
    }

    // ---- Xtream Codes player API ----

    private void playerApi(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, Object> u = user(q.get("username"), q.get("password"));
        String action = q.getOrDefault("action", "");
        if (u == null || (!action.isEmpty() && !active(u))) { sendJson(ex, 200, o("user_info", o("auth", 0))); return; }
        long now = System.currentTimeMillis() / 1000;
        String cat = q.getOrDefault("category_id", "");
        Object out;
        switch (action) {
            case "" -> {
                Object days = u.get("exp_days");
                // exp_date is worked out again from exp_days on each call. The expiry therefore
                // keeps moving forward with the clock instead of staying one fixed date, as it
                // does for a real account.
                Long exp = days == null ? null : now + ((Number) days).longValue() * 86400;
                out = o("user_info", o("username", u.get("username"), "password", u.get("password"), "message", "", "auth", 1,
                                "status", active(u) ? "Active" : "Expired", "exp_date", exp == null ? null : String.valueOf(exp),
                                "is_trial", "0", "active_cons", "0", "created_at", String.valueOf(now - 90 * 86400),
                                "max_connections", str(u, "max_connections"), "allowed_output_formats", List.of("m3u8", "ts")),
                        "server_info", o("url", "127.0.0.1", "port", String.valueOf(port()), "https_port", "", "server_protocol", "http",
                                "rtmp_port", "", "timezone", "UTC", "timestamp_now", now, "time_now", SQL_TIME.format(Instant.ofEpochSecond(now))));
            }
            case "get_live_categories" -> out = categories("live");
            case "get_vod_categories" -> out = categories("movies");
            case "get_series_categories" -> out = categories("series");
            // Every channel reports tv_archive 0, so this server never offers catch-up, which a
            // real panel can advertise per channel.
            case "get_live_streams" -> out = streams("live", cat, (c, n) -> o("num", n, "name", c.get("name"), "stream_type", "live",
                    "stream_id", c.get("id"), "stream_icon", image("logo", c), "epg_channel_id", str(c, "epg"),
                    "added", String.valueOf(now - 86400 * n), "category_id", str(c, "category"), "tv_archive", 0));
            case "get_vod_streams" -> out = streams("movies", cat, (c, n) -> o("num", n, "name", c.get("name"), "stream_type", "movie",
                    "stream_id", c.get("id"), "stream_icon", image("poster", c), "rating", str(c, "rating"),
                    "added", String.valueOf(now - 86400 * n), "category_id", str(c, "category"), "container_extension", str(c, "ext")));
            case "get_series" -> out = streams("series", cat, (c, n) -> o("num", n, "name", c.get("name"), "series_id", c.get("id"),
                    "cover", image("poster", c), "plot", str(c, "plot"), "genre", str(c, "genre"), "releaseDate", str(c, "released"),
                    "rating", str(c, "rating"), "category_id", str(c, "category")));
            case "get_vod_info" -> {
                Map<String, Object> m = find("movies", q.getOrDefault("vod_id", ""));
                out = m == null ? o("info", List.of(), "movie_data", List.of()) : o(
                        "info", o("name", m.get("name"), "plot", str(m, "plot"), "rating", str(m, "rating"), "releasedate", str(m, "released"),
                                "genre", str(m, "genre"), "duration", str(m, "duration"), "movie_image", image("poster", m)),
                        "movie_data", o("stream_id", m.get("id"), "name", m.get("name"), "category_id", str(m, "category"),
                                "container_extension", str(m, "ext")));
            }
            case "get_series_info" -> out = seriesInfo(find("series", q.getOrDefault("series_id", "")));
            case "get_short_epg" -> {
                Map<String, Object> c = find("live", q.getOrDefault("stream_id", ""));
                int limit = q.getOrDefault("limit", "").matches("\\d{1,3}") ? Integer.parseInt(q.get("limit")) : 4;
                List<Object> listings = new ArrayList<>();
                if (c != null && !str(c, "epg").isEmpty()) {
                    long slot = slotSeconds(c), first = now - now % slot;
                    for (int i = 0; i < limit; i++) {
                        long start = first + i * slot;
                        String title = show(c, start), desc = title + " on " + c.get("name") + ".";
                        listings.add(o("id", str(c, "id") + (start / slot), "epg_id", "1", "title", b64(title), "lang", "en",
                                "start", SQL_TIME.format(Instant.ofEpochSecond(start)), "end", SQL_TIME.format(Instant.ofEpochSecond(start + slot)),
                                "description", b64(desc), "channel_id", str(c, "epg"),
                                "start_timestamp", String.valueOf(start), "stop_timestamp", String.valueOf(start + slot)));
                    }
                }
                out = o("epg_listings", listings);
            }
            default -> { sendJson(ex, 400, o("error", "unknown action " + action)); return; }
        }
        sendJson(ex, 200, out);
    }

    private List<Object> categories(String kind) {
        List<Object> out = new ArrayList<>();
        for (Object c : asList(asMap(data.get("categories")).get(kind)))
            out.add(o("category_id", str(asMap(c), "id"), "category_name", str(asMap(c), "name"), "parent_id", 0));
        return out;
    }

    private List<Object> streams(String kind, String categoryId, java.util.function.BiFunction<Map<String, Object>, Integer, Object> row) {
        List<Object> out = new ArrayList<>();
        List<Object> all = list(kind);
        for (int i = 0; i < all.size(); i++) {
            Map<String, Object> c = asMap(all.get(i));
            if (categoryId.isEmpty() || categoryId.equals(str(c, "category"))) out.add(row.apply(c, i + 1));
        }
        return out;
    }

    private Object seriesInfo(Map<String, Object> s) {
        if (s == null) return o("seasons", List.of(), "info", List.of(), "episodes", List.of());
        List<Object> seasons = new ArrayList<>();
        Map<String, Object> episodes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> season : asMap(s.get("seasons")).entrySet()) {
            List<Object> eps = new ArrayList<>();
            int n = 0;
            for (Object e : asList(season.getValue())) {
                Map<String, Object> ep = asMap(e);
                eps.add(o("id", str(ep, "id"), "episode_num", ++n, "title", ep.get("title"), "container_extension", str(ep, "ext"),
                        "season", Integer.parseInt(season.getKey()), "info", o("duration", str(ep, "duration"),
                                "plot", ep.get("title") + " - " + s.get("name"), "movie_image", image("poster", s))));
            }
            seasons.add(o("season_number", Integer.parseInt(season.getKey()), "name", "Season " + season.getKey(), "episode_count", n));
            episodes.put(season.getKey(), eps);
        }
        return o("seasons", seasons, "info", o("name", s.get("name"), "cover", image("poster", s), "plot", str(s, "plot"),
                "genre", str(s, "genre"), "releaseDate", str(s, "released"), "rating", str(s, "rating"), "category_id", str(s, "category")),
                "episodes", episodes);
    }

    // ---- M3U playlist and XMLTV guide ----

    private String m3u(Map<String, Object> u, String epgUrl, boolean plus, String liveExt) {
        String cred = u.get("username") + "/" + u.get("password") + "/";
        StringBuilder b = new StringBuilder(plus ? "#EXTM3U url-tvg=\"" + epgUrl + "\"\n" : "#EXTM3U\n");
        for (Object o : list("live")) {
            Map<String, Object> c = asMap(o);
            entry(b, plus, str(c, "epg"), str(c, "name"), str(c, "logo"), categoryName("live", c), "/live/" + cred + c.get("id") + "." + liveExt);
        }
        for (Object o : list("movies")) {
            Map<String, Object> m = asMap(o);
            entry(b, plus, "", str(m, "name"), str(m, "poster"), categoryName("movies", m), "/movie/" + cred + m.get("id") + "." + ext(m));
        }
        for (Object o : list("series")) {
            Map<String, Object> s = asMap(o);
            for (Map.Entry<String, Object> season : asMap(s.get("seasons")).entrySet()) {
                int n = 0;
                for (Object e : asList(season.getValue())) {
                    Map<String, Object> ep = asMap(e);
                    String name = String.format("%s S%02dE%02d %s", s.get("name"), Integer.parseInt(season.getKey()), ++n, ep.get("title"));
                    entry(b, plus, "", name, str(s, "poster"), categoryName("series", s), "/series/" + cred + ep.get("id") + "." + ext(ep));
                }
            }
        }
        return b.toString();
    }

    private void entry(StringBuilder b, boolean plus, String tvgId, String name, String logo, String group, String path) {
        b.append("#EXTINF:-1");
        if (plus) b.append(" tvg-id=\"").append(attr(tvgId)).append("\" tvg-name=\"").append(attr(name)).append("\" tvg-logo=\"")
                .append(baseUrl()).append("/logo/").append(logo).append(".png\" group-title=\"").append(attr(group)).append('"');
        b.append(',').append(name).append('\n').append(baseUrl()).append(path).append('\n');
    }

    /** Programmes for every guided channel, from the slot before the current one to six hours ahead. */
    private String xmltv() {
        long now = System.currentTimeMillis() / 1000;
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stubs.PanelServer\">\n");
        for (Object o : list("live")) {
            Map<String, Object> c = asMap(o);
            if (!str(c, "epg").isEmpty())
                b.append("  <channel id=\"").append(xml(str(c, "epg"))).append("\"><display-name>").append(xml(str(c, "name")))
                        .append("</display-name><icon src=\"").append(image("logo", c)).append("\"/></channel>\n");
        }
        for (Object o : list("live")) {
            Map<String, Object> c = asMap(o);
            if (str(c, "epg").isEmpty()) continue;
            long slot = slotSeconds(c);
            // The guide is generated rather than published. Each slot takes the entry of the
            // channel's shows list at index (start / slot) mod its size, so the titles cycle in a
            // fixed order.
            for (long start = now - now % slot - slot; start < now + 6 * 3600; start += slot)
                b.append("  <programme start=\"").append(XMLTV_TIME.format(Instant.ofEpochSecond(start))).append(" +0000\" stop=\"")
                        .append(XMLTV_TIME.format(Instant.ofEpochSecond(start + slot))).append(" +0000\" channel=\"").append(xml(str(c, "epg")))
                        .append("\"><title>").append(xml(show(c, start))).append("</title><desc>")
                        .append(xml(show(c, start) + " on " + c.get("name") + ".")).append("</desc></programme>\n");
        }
        return b.append("</tv>\n").toString();
    }

    // ---- data helpers ----

    private List<Object> list(String key) { return asList(data.get(key)); }

    private Map<String, Object> user(String name, String pass) {
        for (Object o : list("users")) {
            Map<String, Object> u = asMap(o);
            if (str(u, "username").equals(name) && str(u, "password").equals(pass)) return u;
        }
        return null;
    }

    private static boolean active(Map<String, Object> u) {
        return u != null && (u.get("exp_days") == null || ((Number) u.get("exp_days")).longValue() > 0);
    }

    private Map<String, Object> find(String kind, String id) {
        for (Object o : list(kind)) if (str(asMap(o), "id").equals(id)) return asMap(o);
        return null;
    }

    private Map<String, Object> episode(String id) {
        for (Object s : list("series"))
            for (Object season : asMap(asMap(s).get("seasons")).values())
                for (Object e : asList(season)) if (str(asMap(e), "id").equals(id)) return asMap(e);
        return null;
    }

    private String categoryName(String kind, Map<String, Object> item) {
        for (Object c : asList(asMap(data.get("categories")).get(kind)))
            if (str(asMap(c), "id").equals(str(item, "category"))) return str(asMap(c), "name");
        return "";
    }

    private boolean knownImage(String file) {
        String name = file.substring(0, file.length() - 4);
        for (String kind : new String[]{"live", "movies", "series"})
            for (Object o : list(kind)) if (name.equals(str(asMap(o), "logo")) || name.equals(str(asMap(o), "poster"))) return true;
        return false;
    }

    private String image(String dir, Map<String, Object> item) {
        String name = str(item, dir.equals("logo") ? "logo" : "poster");
        return name.isEmpty() ? "" : baseUrl() + "/" + dir + "/" + name + ".png";
    }

    private static String ext(Map<String, Object> item) { return str(item, "ext").isEmpty() ? "mp4" : str(item, "ext"); }

    private static long slotSeconds(Map<String, Object> c) { return c.get("slot") == null ? 1800 : ((Number) c.get("slot")).longValue() * 60; }

    private static String show(Map<String, Object> c, long start) {
        List<Object> shows = asList(c.get("shows"));
        return (String) shows.get((int) ((start / slotSeconds(c)) % shows.size()));
    }

    private static int toneFor(String id) { return 300 + Math.floorMod(id.hashCode(), 10) * 60; }

    private static String str(Map<String, Object> m, String k) { Object v = m.get(k); return v == null ? "" : v.toString(); }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) { return o == null ? new LinkedHashMap<>() : (Map<String, Object>) o; }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object o) { return o == null ? new ArrayList<>() : (List<Object>) o; }

    private static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static String attr(String s) { return s.replace('"', '\''); }

    private static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    // ---- responses and generated media ----

    private static void sendJson(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", Json.write(body, new StringBuilder()).toString());
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type.contains("charset") ? type : type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { if (!head) os.write(body); }
    }

    /** About two seconds of a 16-bit mono 22.05 kHz PCM sine tone. */
    static byte[] wav(int hz) {
        int rate = 22050, samples = rate * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
        return b.array();
    }

    /** The HLS init segment: fragmented MP4 with one raw PCM audio track (ipcm + pcmC: 16-bit little-endian, mono, 8 kHz). */
    static byte[] hlsInit() {
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] pcm = box("ipcm", ints(0, 1, 0, 0, (1 << 16) | 16, 0, 8000 << 16), box("pcmC", ints(0), new byte[]{1, 16}));
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), pcm), box("stts", ints(0, 0)), box("stsc", ints(0, 0)), box("stsz", ints(0, 0, 0)), box("stco", ints(0, 0)));
        byte[] minf = box("minf", box("smhd", ints(0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
        byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 8000, 0, 0x55c40000)), box("hdlr", ints(0, 0, 0x736f756e, 0, 0, 0), new byte[1]), minf);
        byte[] trak = box("trak", box("tkhd", ints(7, 0, 0, 1, 0, 0, 0, 0, 0, 0x01000000), ints(matrix), ints(0, 0)), mdia);
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 8000, 0, 0x10000, 0x01000000, 0, 0), ints(matrix), ints(0, 0, 0, 0, 0, 0, 2));
        return concat(box("ftyp", "iso6".getBytes(StandardCharsets.US_ASCII), ints(0), "iso6mp41".getBytes(StandardCharsets.US_ASCII)),
                box("moov", mvhd, trak, box("mvex", box("trex", ints(0, 1, 1, 0, 0, 0)))));
    }

    /** Media segment n: 2 seconds of the tone (ten samples of 1600 frames) starting at decode time n * 16000. */
    static byte[] hlsSegment(int hz, long n) {
        // A real live HLS stream carries the channel's own media. These segments hold only a
        // generated sine tone as one raw PCM audio track, with no video track at all.
        int frames = 16000, samples = 10;
        ByteBuffer pcm = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (long i = n * frames; i < (n + 1) * frames; i++) pcm.putShort((short) (Math.sin(2 * Math.PI * hz * (i % 8000) / 8000) * 8000));
        int[] trun = new int[3 + samples * 2];
        trun[0] = 0x301; // data offset, sample durations and sizes present
        trun[1] = samples;
        for (int i = 0; i < samples; i++) { trun[3 + i * 2] = frames / samples; trun[4 + i * 2] = frames * 2 / samples; }
        long base = n * frames;
        byte[] tfhd = box("tfhd", ints(0x020000, 1)), tfdt = box("tfdt", ints(0x01000000, (int) (base >>> 32), (int) base)), mfhd = box("mfhd", ints(0, (int) n + 1));
        trun[2] = box("moof", mfhd, box("traf", tfhd, tfdt, box("trun", ints(trun)))).length + 8; // from the moof's start to the PCM
        return concat(box("moof", mfhd, box("traf", tfhd, tfdt, box("trun", ints(trun)))), box("mdat", pcm.array()));
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(ints(8 + body.length), type.getBytes(StandardCharsets.US_ASCII), body);
    }

    private static byte[] ints(int... v) {
        ByteBuffer b = ByteBuffer.allocate(v.length * 4);
        for (int i : v) b.putInt(i);
        return b.array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    /** A 32x32 solid square whose colour follows the name. */
    static byte[] png(String name) throws IOException {
        // Every logo and poster is this generated solid square, not the artwork a real panel links
        // to. The colour comes from the name's hash, so the same name always gives the same
        // colour.
        int size = 32, rgb = name.hashCode() | 0x404040;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0); // no filter
            for (int x = 0; x < size; x++) { raw.write(rgb >> 16); raw.write(rgb >> 8); raw.write(rgb); }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { raw.writeTo(d); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.writeBytes(ByteBuffer.allocate(4).putInt(body.length).array());
        out.writeBytes(t);
        out.writeBytes(body);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** Just enough JSON for the data file and the answers: objects keep key order, numbers are Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw j.error();
            return v;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw error();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (eat('}')) return m;
                do { ws(); String k = string(); if (!eat(':')) throw error(); m.put(k, value()); } while (eat(','));
                if (!eat('}')) throw error();
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                if (!eat(']')) throw error();
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"})
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw error();
            return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw error();
            StringBuilder b = new StringBuilder();
            for (i++; s.charAt(i) != '"'; i++) {
                char c = s.charAt(i);
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(++i);
                switch (c) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                    default -> b.append(c);
                }
            }
            i++;
            return b.toString();
        }

        private boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private IllegalArgumentException error() { return new IllegalArgumentException("Bad JSON at offset " + i); }

        static StringBuilder write(Object v, StringBuilder b) {
            if (v == null) b.append("null");
            else if (v instanceof String str) {
                b.append('"');
                for (char c : str.toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else if (v instanceof Map<?, ?> m) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), b).append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (v instanceof List<?> l) {
                b.append('[');
                for (int k = 0; k < l.size(); k++) { if (k > 0) b.append(','); write(l.get(k), b); }
                b.append(']');
            } else b.append(v);
            return b;
        }
    }
}
