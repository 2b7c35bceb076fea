package app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kotlin.text.Charsets;

/**
 * Plain GET for the panel API. The body comes back as UTF-8 text; a network failure or an HTTP
 * status of 400 or more throws IOException.
 */
public final class HttpClient {
    public static final HttpClient INSTANCE = new HttpClient();

    private HttpClient() {
    }

    public final String fetch(String url, int timeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestProperty("User-Agent", "ValraFen/2.0");
            int code = conn.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), Charsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }

    // Bit 2 of mask marks the timeout as omitted: the default of 30 s then applies.
    public static String fetch$default(HttpClient client, String url, int timeoutMs, int mask, Object marker) throws IOException {
        if ((mask & 2) != 0) {
            timeoutMs = 30000;
        }
        return client.fetch(url, timeoutMs);
    }
}
