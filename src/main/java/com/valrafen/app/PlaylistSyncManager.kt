/*
 * Mirrors local playlists to a remote playlist service. It keeps, in one private preferences file,
 * a map from each playlist's cache key to the id the server returned, a set of cache keys awaiting
 * sync, and a set of server ids awaiting deletion. The public sync and delete calls start a new
 * thread. Their private workers hold a shared lock while they read, send and rewrite that state,
 * so those read-modify-write steps never interleave. Every network call goes through sendRequest,
 * and flushPending replays queued deletions before queued syncs.
 */
package com.valrafen.app

import android.content.Context
import app.core.AppUtils
import app.core.DeviceIdentity
import app.core.PrefsStore
import app.core.SignatureHelper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object PlaylistSyncManager {

    /**
     * Built once, when the object is first initialized, from whatever ActivationApi.apiBaseUrl
     * holds at that moment.
     */
    private val PLAYLIST_URL = ActivationApi.apiBaseUrl + "/app/api/playlist.php"
    /**
     * Monitor shared by syncPlaylist, deletePlaylist and flushPending. JVM monitors are reentrant,
     * so flushPending can call syncPlaylist while already holding it.
     */
    private val LOCK = Any()

    /**
     * Yields the parsed reply only when its status flag is true. It yields null on any exception,
     * an undecryptable reply, a false status, or a clock reply on the second attempt.
     */
    private fun sendRequest(context: Context, body: JSONObject): JSONObject? {
        try {
            // Mutates the caller's body by adding signature and version before it is encrypted.
            body.put("sig", SignatureHelper.getSignatureHash(context))
                .put("version", AppUtils.getAppVersion(context))

            // A "clock" reply on the first attempt corrects the time offset and retries once
            repeat(2) { clockAttempt ->
                val enc = PanelCrypto.encryptRequest(
                    DeviceIdentity.getDeviceId(context), body.toString(), System.currentTimeMillis() / 1000
                )

                // Each attempt opens a new connection and re-encrypts with the current time, so a
                // retry uses the corrected offset.
                val conn = (URL(PLAYLIST_URL).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 10000
                    readTimeout = 10000
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("User-Agent", "ValraFen/3.8")
                }
                conn.outputStream.use { it.write(enc.body.toByteArray(Charsets.UTF_8)) }

                val code = conn.responseCode
                // Replies with status 400 or above are still read and decrypted, so a clock reply
                // sent with an error status is handled. A null errorStream gives an empty string.
                val stream = if (code >= 400) conn.errorStream else conn.inputStream
                val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()

                // A reply that cannot be decrypted ends the whole call at once, with no second
                // attempt.
                val dec = PanelCrypto.decryptResponse(raw, enc.ctx)
                    ?: return null

                val json = JSONObject(dec)
                // Only the first attempt honours a clock reply. On the second attempt the same
                // reply falls through to the status check and yields null.
                if (clockAttempt == 0 && json.optString("code") == "clock") {
                    val serverTime = json.optLong("server_time")
                    // Example: server_time 1000 while the local clock reads 990 sets an offset of
                    // 10.
                    PanelCrypto.setTimeOffset(
                        serverTime - System.currentTimeMillis() / 1000L
                    )
                    // This ends only the current iteration, so the loop runs attempt 1 with the
                    // new offset.
                    return@repeat
                }

                return if (json.optBoolean("status", false)) json else null
            }
            return null
        } catch (e: Exception) {
            return null
        }
    }

    // ── Sync a playlist ───────────────────────────────────────────────────

    fun sync(c: Context, p: Playlist, oldId: String? = null) {
        val app = c.applicationContext
        // The lock serializes the workers, but it does not make them run in the order the calls
        // were made.
        Thread { syncPlaylist(app, p, oldId) }.start()
    }

    private fun syncPlaylist(context: Context, playlist: Playlist, oldId: String?) {
        synchronized(LOCK) {
            // When oldId is given, the mapping and pending entry are found under it and then moved
            // to the playlist's current cacheKey.
            val idToSync = oldId ?: playlist.cacheKey
            val idMap = loadMap(context)
            val panelId: String? = if (idMap.has(idToSync)) idMap.getString(idToSync) else null

            // Entries listed under "panel_ids" without a mapped id are not synced
            if (panelId == null && PrefsStore.getStringSet2(context, "panel_ids").contains(idToSync)) return

            val pending = loadStringSet(context, "pending")
            val result = sendRequest(context, buildPlaylistJson(context, playlist, panelId))
            if (result != null) {
                // Example: map {"a":"17"}, oldId "a", cacheKey "b" and reply id "17" end as
                // {"b":"17"}, with both keys cleared from pending.
                val updated = loadMap(context)
                updated.remove(idToSync)
                updated.put(playlist.cacheKey, AppUtils.getJsonString(result, "id"))
                saveMap(context, updated)
                pending.remove(idToSync)
                pending.remove(playlist.cacheKey)
            } else {
                // On failure the old key is dropped and the current one is queued, so a flush
                // retries once under the current key. A mapped panel id moves to that key too, so
                // the retry updates the same panel.
                if (panelId != null) saveMap(context, idMap.apply { remove(idToSync); put(playlist.cacheKey, panelId) })
                pending.remove(idToSync)
                pending.add(playlist.cacheKey)
            }
            saveStringSet(context, "pending", pending)
        }
    }

    /**
     * Blank names are sent as "Playlist". playlist_id is added only when a mapped id exists.
     */
    private fun buildPlaylistJson(context: Context, playlist: Playlist, existingId: String?): JSONObject {
        val body = JSONObject()
            .put("mac_address", DeviceIdentity.getMacAddress(context))
            .put("playlist_name",
                if (playlist.getName().isBlank()) "Playlist" else playlist.getName())
        if (existingId != null) body.put("playlist_id", existingId)

        // Xtream playlists send the server address and credentials. All others send only the
        // playlist URL.
        if (playlist.isXtream()) {
            body.put("playlist_type", "xtream")
                .put("server_url", playlist.getServer())
                .put("username",   playlist.getUsername())
                .put("password",   playlist.getPassword())
        } else {
            body.put("playlist_type", "m3u")
                .put("playlist_url",  playlist.getUrl())
        }
        return body
    }

    // ── Delete a playlist ─────────────────────────────────────────────────

    fun delete(c: Context, p: Playlist) {
        val app = c.applicationContext
        Thread { deletePlaylist(app, p) }.start()
    }

    /**
     * Pending is cleared first, so a queued sync for this playlist is not replayed after the
     * delete.
     */
    private fun deletePlaylist(context: Context, playlist: Playlist) {
        synchronized(LOCK) {
            val pending = loadStringSet(context, "pending")
            pending.remove(playlist.cacheKey)
            saveStringSet(context, "pending", pending)

            // Gather the panel ID to delete
            val idMap = loadMap(context)
            var panelId = ""
            var needsLookup = false

            // The mapping is removed and the hidden timestamp recorded before the request, so
            // local state shows the deletion even if the request fails.
            if (idMap.has(playlist.cacheKey)) {
                panelId = idMap.getString(playlist.cacheKey)
                idMap.remove(playlist.cacheKey)
                saveMap(context, idMap)
                markPanelHidden(context, playlist.cacheKey)
            } else {
                // Only keys listed in panel_ids are looked up in panel_sid_map. A parse error or a
                // missing key leaves panelId blank.
                if (PrefsStore.getStringSet2(context, "panel_ids").contains(playlist.cacheKey)) {
                    try {
                        panelId = JSONObject(
                            PrefsStore.getString2(context, "panel_sid_map", "{}")
                        ).optString(playlist.cacheKey, "")
                    } catch (ignored: Exception) {
                        panelId = ""
                    }
                }
                markPanelHidden(context, playlist.cacheKey)
                if (panelId.isBlank()) needsLookup = true
            }

            // With no known id, the full playlist fields are sent with action delete in place of
            // an id.
            val result = if (needsLookup) {
                val body = buildPlaylistJson(context, playlist, null).put("action", "delete")
                sendRequest(context, body)
            } else {
                val body = JSONObject()
                    .put("mac_address", DeviceIdentity.getMacAddress(context))
                    .put("action",      "delete")
                    .put("playlist_id", panelId)
                sendRequest(context, body)
            }

            // Only deletions by id are queued for retry. A failed lookup-style deletion is not
            // retried.
            if (result == null && !needsLookup) {
                val pendingDel = loadStringSet(context, "pending_del")
                pendingDel.add(panelId)
                saveStringSet(context, "pending_del", pendingDel)
            }
        }
    }

    // ── Flush pending syncs/deletions ─────────────────────────────────────

    fun flushPending(c: Context) {
        // The emptiness check runs before taking the lock, so an empty queue costs no wait.
        if (!hasPending(c)) return
        synchronized(LOCK) {
            // Flush pending deletions
            val pendingDel = loadStringSet(c, "pending_del")
            // Iterating a copy lets pendingDel shrink inside the loop. Ids whose request fails
            // stay saved for the next flush.
            for (id in pendingDel.toList()) {
                val body = JSONObject()
                    .put("mac_address", DeviceIdentity.getMacAddress(c))
                    .put("action",      "delete")
                    .put("playlist_id", id)
                if (sendRequest(c, body) != null) pendingDel.remove(id)
            }
            saveStringSet(c, "pending_del", pendingDel)

            // Flush pending syncs
            val panels = PanelStore.loadPanels(c)
            // Iterates a snapshot. syncPlaylist rewrites pending itself, so a failed sync
            // re-queues its key for a later flush instead of looping now.
            for (cacheKey in loadStringSet(c, "pending").toList()) {
                var matchedPanel: Playlist? = null
                for (panel in panels) {
                    if (panel.cacheKey == cacheKey) {
                        matchedPanel = panel
                        break
                    }
                }
                // Keys with no matching panel in PanelStore are dropped from the queue without any
                // request.
                if (matchedPanel == null) {
                    val pending = loadStringSet(c, "pending")
                    pending.remove(cacheKey)
                    saveStringSet(c, "pending", pending)
                } else {
                    syncPlaylist(c, matchedPanel, null)
                }
            }
        }
    }

    /**
     * Reads both sets without the lock, so the answer may already be stale when a worker changes
     * them.
     */
    fun hasPending(c: Context): Boolean =
        !loadStringSet(c, "pending").isEmpty() || !loadStringSet(c, "pending_del").isEmpty()

    // ── Reset ─────────────────────────────────────────────────────────────

    fun reset(c: Context): Boolean {
        // Runs on the caller's thread and blocks it for the request. It leaves the local map and
        // queues unchanged.
        val body = JSONObject()
            .put("mac_address", DeviceIdentity.getMacAddress(c))
            .put("action",      "reset")
        return sendRequest(c, body) != null
    }

    // ── Preferences store ─────────────────────────────────────────────────

    private fun prefs(c: Context) =
        c.getSharedPreferences("v4k_srv", Context.MODE_PRIVATE)

    /**
     * Copies the stored set, so callers can mutate the result without touching the instance
     * SharedPreferences returned.
     */
    private fun loadStringSet(c: Context, key: String): MutableSet<String> =
        HashSet(prefs(c).getStringSet(key, emptySet()) ?: emptySet())

    private fun saveStringSet(c: Context, key: String, value: Set<String>) {
        // Stores a fresh copy, so later changes to value are not shared with the preferences.
        prefs(c).edit().putStringSet(key, HashSet(value)).apply()
    }

    /**
     * A missing or unparsable map yields an empty object, which makes every playlist look
     * unmapped.
     */
    private fun loadMap(c: Context): JSONObject =
        try { JSONObject(prefs(c).getString("map", "{}")) } catch (ignored: Exception) { JSONObject() }

    private fun saveMap(c: Context, m: JSONObject) {
        prefs(c).edit().putString("map", m.toString()).apply()
    }

    /**
     * Records the current time in milliseconds under the key in panel_hidden_t, replacing any
     * earlier time. An unparsable store restarts as an empty object.
     */
    private fun markPanelHidden(c: Context, key: String) {
        val json = try {
            JSONObject(PrefsStore.getString2(c, "panel_hidden_t", "{}"))
        } catch (ignored: Exception) {
            JSONObject()
        }
        json.put(key, System.currentTimeMillis())
        PrefsStore.putString2(c, "panel_hidden_t", json.toString())
    }
}
