/*
 * Downloads an M3U playlist and turns each stream entry into a ListItem classed as live, movies or
 * series. Lines are handled in order: the #EXTM3U header can set the guide sources on EpgLoader,
 * each #EXTINF line stores pending metadata, and the next non-comment line is the stream URL,
 * which uses that metadata and then clears it. Live entries with a tvg-id are also registered in
 * EpgLoader.sidToName so guide lookups can find them.
 */
package app.core

import java.net.HttpURLConnection
import java.net.URL

// ============================================================
// PLAYLIST PARSER — legge file M3U
// ============================================================
object PlaylistParser {

    private fun extractAttribute(line: String, name: String): String {
        // The name is put into the pattern unescaped, only double-quoted values match, and a
        // missing attribute gives "".
        val regex = Regex("$name=\"([^\"]*)\"")
        val match = regex.find(line)
        return match?.groupValues?.get(1) ?: ""
    }

    fun parse(url: String): List<ListItem> {
        // No errors are caught in this method, so network and read failures reach the caller.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout    = 60000
        conn.setRequestProperty("User-Agent", "ValraFen/2.0")

        val result = ArrayList<ListItem>()
        var pendingTitle    = ""
        var pendingGroup    = ""
        var pendingLogo     = ""
        var pendingEpgId    = ""
        var seq             = 0

        conn.inputStream.bufferedReader().use { reader ->
            for (rawLine in reader.readLines()) {
                val line = rawLine.trim()

                // Leggi URL EPG dall'header
                if (line.startsWith("#EXTM3U")) {
                    val epgUrl = extractAttribute(line, "url-tvg")
                        .ifEmpty { extractAttribute(line, "x-tvg-url") }
                    if (epgUrl.isNotBlank()) {
                        // A comma-separated value gives up to the first 3 entries that start with
                        // http.
                        val urls = epgUrl.split(",").map { it.trim() }.filter { it.startsWith("http") }.take(3)
                        EpgLoader.setSources(urls)
                    }
                    continue
                }

                // Riga metadati #EXTINF
                if (line.startsWith("#EXTINF")) {
                    pendingEpgId  = extractAttribute(line, "tvg-id")
                    // The title is the text after the first comma outside quoted attributes.
                    pendingTitle  = (Regex("""^(?:"[^"]*"|[^",])*,""").find(line)?.let { line.substring(it.range.last + 1) } ?: line.substringAfter(",")).trim()
                    pendingGroup  = extractAttribute(line, "group-title")
                    pendingLogo   = extractAttribute(line, "tvg-logo")
                    continue
                }

                // Skippa righe vuote o commenti
                if (line.isEmpty() || line.startsWith("#")) continue

                // Questa è la URL del flusso
                val streamUrl   = line
                // The query is dropped so extension checks work on URLs such as
                // "film.mp4?token=x".
                val cleanUrl    = streamUrl.substringBefore("?")
                val urlLow      = cleanUrl.lowercase()
                val groupLow    = pendingGroup.lowercase()

                // Matches titles like "Show S01E05" or "s1 e12"; a group named "Serie A" does not
                // count as series.
                val isSeries = Regex("""(?i)\bs\d{1,2}\s?e\d{1,3}\b""").containsMatchIn(pendingTitle) ||
                    groupLow.contains("series") ||
                    (groupLow.contains("serie") && !groupLow.contains("serie a"))

                // Order decides ties: URL path segments win over title and group hints, and series
                // is checked before movie keywords, so a "Movies" group with a "/series/" URL is
                // series.
                val mediaType = when {
                    streamUrl.contains("/series/") -> "series"
                    streamUrl.contains("/movie/")  -> "movies"
                    isSeries                       -> "series"
                    groupLow.contains("movie")  ||
                    groupLow.contains("film")   ||
                    groupLow.contains("vod")    ||
                    groupLow.contains("cinema") ||
                    urlLow.endsWith(".mp4")     ||
                    urlLow.endsWith(".mkv")     ||
                    urlLow.endsWith(".avi")     -> "movies"
                    else                        -> "live"
                }

                // Counts only stream lines, so the first item gets 1.
                seq++

                if (pendingEpgId.isNotBlank() && mediaType == "live") {
                    // Keyed by the full stream URL, query included, which is what
                    // getProgrammesByStream looks up.
                    EpgLoader.sidToName[streamUrl] = pendingEpgId
                }

                result.add(ListItem(
                    "$mediaType:$streamUrl",
                    streamUrl,
                    pendingTitle.ifBlank { streamUrl },
                    pendingGroup.ifBlank { LanguageManager.translate("Uncategorized") },
                    pendingLogo,
                    streamUrl,
                    mediaType,
                    seq,
                    "",
                    "",
                ))

                // Cleared so a URL line with no #EXTINF of its own does not take the previous
                // entry's metadata.
                pendingTitle = ""
                pendingGroup = ""
                pendingLogo  = ""
                pendingEpgId = ""
            }
        }

        return result
    }
}
