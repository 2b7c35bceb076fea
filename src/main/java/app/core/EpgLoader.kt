/*
 * Builds a per-channel TV guide from XMLTV feeds and answers lookups for the next few programmes
 * of a stream. Both public getters map a stream key to a channel id through sidToName, then call
 * refresh, which downloads and parses every source under one lock and swaps in a new map. The
 * cached map is shared by both getters, is keyed by lowercased channel id, and is dropped whenever
 * the requested source list changes. sidToName must already hold entries, which PlaylistParser
 * adds, or every lookup returns an empty list.
 */
package app.core

import android.net.Uri
import android.util.Xml
import com.valrafen.app.Playlist
import org.xmlpull.v1.XmlPullParser
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream

// ============================================================
// EPG LOADER — TV Guide / Electronic Program Guide
// ============================================================
object EpgLoader {

    @Volatile var epgSources: List<String> = emptyList()
        private set

    fun setSources(urls: List<String>) { epgSources = urls }

    /**
     * Maps a stream URL or sid to the channel id used as the guide key; a key with no entry makes
     * both getters return an empty list.
     */
    val sidToName = ConcurrentHashMap<String, String>()

    /**
     * Always replaced as a whole map and never mutated, so readers outside the lock see either the
     * old guide or the new one.
     */
    @Volatile private var programmesByName: Map<String, List<EpgItem>> = emptyMap()
    private var lastAttemptTime = 0L
    /**
     * Holds the "|"-joined list of the sources the cached guide came from; a different join means
     * the cache belongs to other feeds.
     */
    private var loadedSourcesKey = ""
    private val lock = Any()

    // ── Carica programmi dalle fonti indicate ──────────────────
    private fun loadProgrammes(urls: List<String>): MutableMap<String, MutableList<EpgItem>> {
        // The time window is fixed at the start of the call: only programmes ending after now and
        // starting within the next 24 hours are kept.
        val now = System.currentTimeMillis()
        val freshMap = mutableMapOf<String, MutableList<EpgItem>>()

        for (epgUrl in urls) {
            // Each source is fetched on its own, so an error skips only the rest of that feed and
            // keeps entries already added from it and from earlier feeds.
            try {
                val conn = (URL(epgUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000
                    readTimeout    = 120000
                    setRequestProperty("User-Agent", "ValraFen/2.0")
                }
                // Rileva GZIP dai magic bytes
                val peek = BufferedInputStream(conn.inputStream, 65536)
                // The mark lets reset rewind after the two-byte peek; a gzip stream starts with
                // 0x1f 0x8b, and anything else is parsed as plain XML.
                peek.mark(2)
                val b0 = peek.read(); val b1 = peek.read()
                peek.reset()

                val stream = if (b0 == 0x1f && b1 == 0x8b) GZIPInputStream(peek, 65536) else peek

                stream.use { inputStream ->
                    val parser = Xml.newPullParser()
                    parser.setInput(inputStream, null)
                    var eventType = parser.eventType

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG && parser.name == "programme") {
                            // Lowercased to match the lowercase lookups in the getters; a missing
                            // attribute gives an empty id, and the entry is dropped below.
                            val channelId = (parser.getAttributeValue(null, "channel") ?: "").lowercase()
                            val startMs   = parseTime(parser.getAttributeValue(null, "start") ?: "")
                            val stopMs    = parseTime(parser.getAttributeValue(null, "stop")  ?: "")
                            var titleText = ""
                            // Consumes the programme's children up to its closing tag; only the
                            // first title is kept.
                            while (true) {
                                val temp = parser.next()
                                if (temp == XmlPullParser.START_TAG && parser.name == "title" && titleText.isEmpty()) {
                                    titleText = parser.nextText().trim()
                                    continue
                                }
                                if (temp == XmlPullParser.END_TAG && parser.name == "programme" ||
                                    temp == XmlPullParser.END_DOCUMENT) {
                                    // With now at 12:00, a show from 11:30 to 12:30 is kept, one
                                    // ending at 11:59 fails stopMs > now, one starting at 12:01
                                    // the next day fails the 24-hour bound, and an unparsable
                                    // start time (0) fails startMs > 0.
                                    if (channelId.isNotEmpty() && startMs > 0 && stopMs > now &&
                                        startMs < now + 24 * 60 * 60 * 1000 && titleText.isNotEmpty()) {
                                        freshMap.getOrPut(channelId) { mutableListOf() }
                                            .add(EpgItem(startMs, stopMs, titleText))
                                    }
                                    break
                                }
                            }
                        }
                        eventType = parser.next()
                    }
                }
            } catch (_: Throwable) {}
        }
        // Entries from all sources share one map, so the same channel id in two feeds gets both
        // sets of programmes appended.
        return freshMap
    }

    private fun refresh(requestedUrls: List<String>) {
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val sourcesKey = requestedUrls.joinToString("|")
            if (sourcesKey != loadedSourcesKey) {
                programmesByName = emptyMap()
                lastAttemptTime  = 0L
                loadedSourcesKey = sourcesKey
            }
            // A non-empty guide is reused for 3 hours after the last attempt; an empty one is
            // retried at most once a minute, so a failing feed is not fetched on every lookup.
            if (programmesByName.isNotEmpty() && now - lastAttemptTime < 3L * 60 * 60 * 1000) return
            if (now - lastAttemptTime < 60_000L) return
            // Set before downloading, so a slow or failed load still counts as an attempt for both
            // time checks.
            lastAttemptTime = now
            // The download runs while holding the lock, so concurrent callers wait for it and then
            // hit the cache checks.
            try { programmesByName = loadProgrammes(requestedUrls) } catch (_: Throwable) {}
        }
    }

    private fun parseTime(raw: String): Long = try {
        val s = raw.trim()
        // Values longer than 14 characters are read with their offset, so 20:00 with "+0100"
        // becomes 19:00 UTC; shorter values take 14 digits as UTC. Any parse error returns 0,
        // which loadProgrammes rejects.
        if (s.length > 14) {
            SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).parse(s)!!.time
        } else {
            SimpleDateFormat("yyyyMMddHHmmss", Locale.US).also {
                it.timeZone = TimeZone.getTimeZone("UTC")
            }.parse(s.take(14))!!.time
        }
    } catch (_: Exception) { 0L }

    /**
     * Uses the sources set from the playlist header and returns at most 5 unfinished programmes,
     * ordered by start time.
     */
    fun getProgrammesByStream(streamUrl: String): List<EpgItem> {
        val channelName = sidToName[streamUrl] ?: return emptyList()
        if (epgSources.isEmpty()) return emptyList()
        refresh(epgSources)
        val now = System.currentTimeMillis()
        return programmesByName[channelName.lowercase()]
            ?.filter { it.end > now }
            ?.sortedBy { it.start }
            ?.take(5) ?: emptyList()
    }

    fun getProgrammesForPlaylist(pl: Playlist, sid: String): List<EpgItem> {
        val channelName = sidToName[sid] ?: return emptyList()
        val base   = pl.server.trimEnd('/')
        // Credentials are URL-encoded. Using this URL as the only source replaces any guide cached
        // for other sources.
        val epgUrl = "$base/xmltv.php?username=${Uri.encode(pl.username)}&password=${Uri.encode(pl.password)}"
        refresh(listOf(epgUrl))
        val now = System.currentTimeMillis()
        return programmesByName[channelName.lowercase()]
            ?.filter { it.end > now }
            ?.sortedBy { it.start }
            ?.take(5) ?: emptyList()
    }
}
