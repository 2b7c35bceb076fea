/*
 * Sends viewing events to the app's server on one background thread. report builds a JSON event
 * with the device identifier, event name, shortened title and live/vod kind, and send posts it
 * Base64-encoded inside a "data" field. The server can stop reporting for the rest of the process
 * by returning an error status or enabled=false. A stored "watch_off" preference also skips
 * reporting.
 */
package app.core

import android.content.Context
import android.util.Base64
import com.valrafen.app.ActivationApi
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// ============================================================
// ANALYTICS — invia al server gli eventi di visione
// ============================================================
object WatchReporter {

    private val endpoint = ActivationApi.apiBaseUrl + "/app/api/watch.php"
    /**
     * Once false, nothing in this object sets it back to true.
     */
    @Volatile private var enabled = true   // kill switch controllato dal server
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private fun send(body: JSONObject) {
        try {
            val payload = Base64.encodeToString(
                body.toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP) + "aa"
            val conn = URL(endpoint).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"; conn.doOutput = true
            conn.connectTimeout = 6000; conn.readTimeout = 6000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("User-Agent", "ValraFen/3.8")
            conn.outputStream.use {
                it.write(JSONObject().put("data", payload).toString().toByteArray(Charsets.UTF_8))
            }
            val code = conn.responseCode
            // Any 4xx or 5xx status turns off all later reports.
            if (code >= 400) { enabled = false; return }
            val raw = conn.inputStream?.bufferedReader()?.use { it.readText() } ?: ""
            // A reply that is not JSON throws here and is swallowed, leaving enabled unchanged.
            val reply = JSONObject(raw)
            if (reply.has("enabled") && !reply.optBoolean("enabled", true)) {
                enabled = false
            }
        } catch (_: Exception) {}
    }

    fun report(c: Context, ev: String, item: MediaItem?) {
        // Checked on the caller's thread, so a disabled reporter or a null item never queues work.
        if (!enabled || item == null) return
        if (PrefsStore.getBoolean2(c, "watch_off", false)) return
        val app = c.applicationContext
        val body = JSONObject()
            .put("mac_address", DeviceIds.getMacAddress(app))
            .put("event", ev)
            .put("title", item.title.take(150))
            .put("kind", if (item.live) "live" else "vod")
        // The single-thread executor sends events one at a time, in call order.
        executor.execute { send(body) }
    }
}
