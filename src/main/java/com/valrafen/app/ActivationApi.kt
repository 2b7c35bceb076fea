/*
 * Activates the device against a remote panel and fetches its app config, sending encrypted JSON
 * POSTs and publishing the results in volatile fields that other threads read. Both fetchConfig
 * and activate build a plaintext JSON body, encrypt it with PanelCrypto.encryptRequest, send it
 * through postJson, and decrypt the reply with the context from that same encryption call. If the
 * first reply has code "clock", PanelCrypto's time offset is set and the request is sent once
 * more. Activation stores trial, expiry and playlist-id state in PrefsStore and replaces the
 * playlists list in one assignment. It also sets or clears the maintenance notice that fetchNotice
 * and the notice getter expose.
 */
package com.valrafen.app

import android.content.Context
import android.os.Build
import app.core.AppConfig
import app.core.AppUtils
import app.core.DeviceIdentity
import app.core.PrefsStore
import app.core.RemoteConfigApplier
import app.core.SignatureHelper
import app.core.StringVault
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object ActivationApi {

    val apiBaseUrl: String get() = StringVault.getFirstText()

    val secondaryText: String get() = StringVault.getFourthText()

    /**
     * Outcome of activate. On rejection or maintenance, activated is false and playlistUrl is
     * null. The msg fields are filled only when the server sends a non-blank app_message text.
     */
    data class Result(
        val activated: Boolean,
        val playlistUrl: String?,
        val msgId: Int = 0,
        val msgTitle: String = "",
        val msgText: String = ""
    )

    /**
     * Volatile so values written by activate on one thread are seen by readers on other threads;
     * within this object only activate assigns these three fields.
     */
    @Volatile
    var appVersion: String = ""
        private set

    @Volatile
    var apkLink: String = ""
        private set

    @Volatile
    var playlists: List<Playlist> = emptyList()
        private set

    /**
     * Sends jsonBody as UTF-8 with 10 s connect and read timeouts and returns the body text. For
     * status 400 and above it reads the error stream, so server error payloads still reach the
     * decryptor. When no stream is available it returns the literal text "HTTP <code>", e.g. "HTTP
     * 502". Network exceptions propagate to the caller.
     */
    private fun postJson(endpoint: String, jsonBody: String): String {
        val url = URL(endpoint)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("User-Agent", "ValraFen/2.3")
        conn.outputStream.use { os -> os.write(jsonBody.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        val stream = if (code >= 400) conn.errorStream else conn.inputStream
        return stream?.bufferedReader()?.use { it.readText() } ?: "HTTP $code"
    }

    /**
     * Returns null when no app context is available or the reply cannot be decrypted. On attempt 1
     * the parsed reply is returned whatever its code.
     */
    private fun fetchConfig(): JSONObject? {
        val ctx = App.getAppContext() ?: return null
        val deviceId = DeviceIdentity.getDeviceId(ctx)
        val plaintext = JSONObject()
            .put("action", "config")
            .put("sig", SignatureHelper.getSignatureHash(ctx))
            .put("version", AppUtils.getAppVersion(ctx))
            .toString()
        // Two attempts — the first establishes the clock offset if our clock
        // disagrees with the server's, the second retries transparently.
        for (attempt in 0 until 2) {
            // Encryption happens inside the loop, so the retry gets a new timestamp taken after
            // setTimeOffset; enc.ctx must go to the matching decryptResponse.
            val enc = PanelCrypto.encryptRequest(deviceId, plaintext, System.currentTimeMillis() / 1000)
            val raw = postJson("$apiBaseUrl/api/config.php", enc.body)
            val plain = PanelCrypto.decryptResponse(raw, enc.ctx) ?: return null
            val json = JSONObject(plain)
            if (attempt == 0 && json.optString("code") == "clock") {
                // Offset is server seconds minus local seconds, e.g. server_time 1000 with a local
                // clock of 970 gives +30.
                PanelCrypto.setTimeOffset(json.optLong("server_time") - System.currentTimeMillis() / 1000)
                continue
            }
            return json
        }
        return null
    }

    /**
     * Notice from a rejection or maintenance reply in activate; while non-null it is published in
     * place of whatever fetchNotice parses.
     */
    @Volatile
    private var pendingNotice: AppConfig? = null
    /**
     * Backing value of notice; both activate and fetchNotice write it.
     */
    @Volatile
    private var noticeState: AppConfig? = null

    /** Latest published notice, without blocking. */
    val notice: AppConfig?
        get() = noticeState

    /** Re-fetch the panel config. */
    fun fetchNotice(): AppConfig? {
        // Any exception, such as a network or JSON error, gives null and leaves noticeState
        // unchanged; a reply without success true also gives null.
        return try {
            val json = fetchConfig() ?: return null
            if (!json.optBoolean("success", false)) return null
            // The freshly parsed AppConfig is what gets returned, even when pendingNotice is what
            // gets published.
            AppConfig(
                AppUtils.getJsonString(json, "app_name"),
                json.optBoolean("maintenance", false),
                AppUtils.getJsonString(json, "message"),
                AppUtils.getJsonString(json, "latest_version"),
                AppUtils.getJsonString(json, "apk_url")
            ).also {
                // A pending maintenance notice stays published over the fresh one.
                noticeState = pendingNotice ?: it
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns null on any exception or an undecryptable reply, and Result(false, null) on
     * rejection or maintenance. Otherwise it returns Result(true, firstUrl), plus the app message
     * when one is present.
     */
    fun activate(c: Context): Result? {
        return try {
            val plaintext = JSONObject()
                .put("app_device_id", DeviceIdentity.getDeviceId(c))
                .put("app_type", "android")
                .put("version", AppUtils.getAppVersion(c))
                .put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim())
                .put("os_version", "Android " + Build.VERSION.RELEASE)
                .apply { put("sig", SignatureHelper.getSignatureHash(c)) }
                .toString()

            // Two attempts: the first may detect skewed device clock and adjust.
            var root: JSONObject? = null
            for (attempt in 0 until 2) {
                val enc = PanelCrypto.encryptRequest(DeviceIdentity.getDeviceId(c), plaintext, System.currentTimeMillis() / 1000)
                val raw = postJson("$apiBaseUrl/app/api/api.php", enc.body)
                val plain = PanelCrypto.decryptResponse(raw, enc.ctx) ?: return null
                root = JSONObject(plain)
                if (attempt == 0 && root.optString("code") == "clock") {
                    PanelCrypto.setTimeOffset(root.optLong("server_time") - System.currentTimeMillis() / 1000)
                    continue
                }
                break
            }
            root ?: return null
            val settings = root.optJSONObject("settings")

            if (!root.optBoolean("success", false)) {
                // Rejected: publish the server message as a notice.
                val noticeMsg = AppUtils.getJsonString(root, "message")
                if (noticeMsg.isNotBlank()) {
                    // The rejection notice carries the maintenance flag true, so it is shown like
                    // a maintenance notice. A blank message leaves the existing notice state
                    // untouched.
                    pendingNotice = AppConfig(
                        "Vision 4K Pro",
                        true,
                        noticeMsg,
                        "",
                        ""
                    )
                    noticeState = pendingNotice
                }
                return Result(false, null)
            }

            // Maintenance intercept — never activate while it's on.
            if (settings != null && settings.optInt("maintenance", 0) == 1) {
                // Only maintenance == 1 in settings blocks activation; the app name falls back to
                // the fixed name when empty.
                val appName = AppUtils.getJsonString(settings, "app_name").ifEmpty { "Vision 4K Pro" }
                pendingNotice = AppConfig(
                    appName,
                    true,
                    AppUtils.getJsonString(settings, "message"),
                    AppUtils.getJsonString(settings, "latest_version"),
                    ""
                )
                noticeState = pendingNotice
                return Result(false, null)
            }
            // Clear any stale maintenance state, the published notice included.
            if (noticeState?.maintenance == true) noticeState = null
            // Only a published maintenance notice is dropped; clearing pendingNotice lets the next
            // fetchNotice publish its own result.
            pendingNotice = null

            // Failures while applying remote config are swallowed so they cannot abort activation.
            try { RemoteConfigApplier.applyRemoteConfig(c, root.optJSONObject("remote")) } catch (_: Exception) {}

            // Trial flag from server.
            PrefsStore.putString2(c, "panel_trial", if (root.optInt("is_trial", 0) == 1) "1" else "0")

            // Panel expiry, stored as end-of-day millis.
            val expMs = try {
                val expIso = AppUtils.getJsonString(root, "expiredDate")
                val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(expIso)
                // The date is parsed as midnight in the default time zone, so adding one day minus
                // 1 ms gives that day's last millisecond, e.g. 0 + 86400000 - 1 = 86399999. An
                // empty or unparseable date gives 0, and the stored expiry is left as it was.
                if (parsed != null) parsed.time + (24L * 60L * 60L * 1000L) - 1L else 0L
            } catch (_: Exception) { 0L }
            if (expMs > 0L) PrefsStore.putString2(c, "panel_expiry", expMs.toString())

            // A var because the fresh-install branch may drop it.
            var resultArray: JSONArray? = root.optJSONArray("result")

            // Build the panel playlists in memory and publish them in one swap.
            val fresh = ArrayList<Playlist>()
            val sidMap = JSONObject()
            var firstUrl: String? = null

            // One-time fresh install: with no local panels yet, reset the sync
            // store once and skip this response's playlists.
            val freshDone = PrefsStore.getString2(c, "fresh_done", "")
            // Runs until fresh_done is "1". If no panels are stored locally and the server sent
            // playlists, a successful reset marks it done and discards this list, so playlists
            // becomes empty and the sid map is stored as {}. If reset returns false, nothing is
            // marked and the check repeats on the next activation. Every other case marks it done
            // at once.
            if (freshDone != "1") {
                if (PanelStore.loadPanels(c).isEmpty() && resultArray != null && resultArray.length() > 0) {
                    if (PlaylistSyncManager.reset(c)) {
                        PrefsStore.putString2(c, "fresh_done", "1")
                        resultArray = null
                    }
                } else {
                    PrefsStore.putString2(c, "fresh_done", "1")
                }
            }
            if (resultArray != null) {
                for (i in 0 until resultArray.length()) {
                    // Skipped entries do not advance the default name counter, so fallback names
                    // run Playlist 1, 2, … over the kept entries only.
                    val obj = resultArray.optJSONObject(i) ?: continue
                    val url = AppUtils.getJsonString(obj, "url")
                    if (url.isBlank()) continue
                    val name = AppUtils.getJsonString(obj, "name").ifBlank { "Playlist ${fresh.size + 1}" }
                    if (firstUrl == null) firstUrl = url
                    val panelSid = AppUtils.getJsonString(obj, "id")
                    // Only the locked flag is overridden; it is true exactly when the entry's
                    // locked value is "1".
                    val playlist = Playlist.Companion.fromUrl(name, url)
                        .let { Playlist.`copy$default`(it, null, null, null, null, null, null, AppUtils.getJsonString(obj, "locked") == "1", 63, null) }
                    fresh.add(playlist)
                    // Keyed by cacheKey; entries with a blank id get no mapping, and a repeated
                    // cacheKey keeps the later id.
                    if (panelSid.isNotBlank()) sidMap.put(playlist.cacheKey, panelSid)
                }
            }
            // Written on every successful activation, replacing the previous map even when empty.
            PrefsStore.putString2(c, "panel_sid_map", sidMap.toString())

            // Swap the in-memory list.
            playlists = fresh

            // Flush pending sync work in the background.
            if (PlaylistSyncManager.hasPending(c)) {
                // The flush runs on a separate thread; activate does not wait for it.
                Thread { PlaylistSyncManager.flushPending(c) }.start()
            }

            // Version + apk link
            appVersion = AppUtils.getJsonString(root, "app_version")
            apkLink = AppUtils.getJsonString(root, "apk_link")

            // App message
            val msg = root.optJSONObject("app_message")
            if (msg != null) {
                val text = AppUtils.getJsonString(msg, "message")
                if (text.isNotBlank()) {
                    // A message is attached only when its text is non-blank; the id defaults to 0.
                    val msgId = msg.optInt("id", 0)
                    val title = AppUtils.getJsonString(msg, "title")
                    return Result(true, firstUrl, msgId, title, text)
                }
            }
            Result(true, firstUrl)
        } catch (_: Exception) {
            null
        }
    }
}
