/*
 * Downloads an M3U playlist over HTTP on the IO dispatcher and turns it into MediaEntry items.
 * load opens the connection and hands a line reader to parse. parse remembers the attributes of
 * the latest #EXTINF line, attaches them to the next http or https URL line, then resets them.
 * Each entry gets a SHA-1 id of its name and URL and a kind guessed from the URL path and the
 * group name.
 */
package com.evdarix.television

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class M3uRepository {
    /**
     * An HTTP error status (400 or above) makes inputStream throw, and that exception reaches the
     * caller; the connection is disconnected either way.
     */
    suspend fun load(url: String, userAgent: String): List<MediaEntry> = withContext(Dispatchers.IO) {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 60000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", userAgent)
            setRequestProperty("Accept", "*/*")
        }
        try {
            // The reader uses the platform default charset, which is UTF-8 on Android.
            c.inputStream.use { stream -> BufferedReader(InputStreamReader(stream)).use { parse(it) } }
        } finally {
            c.disconnect()
        }
    }

    fun parse(r: BufferedReader): List<MediaEntry> {
        val out = mutableListOf<MediaEntry>()
        var name = ""
        var group = "Autres"
        var logo = ""
        var tvg = ""
        r.forEachLine { raw ->
            val line = raw.trim()
            // For example, #EXTINF:-1 group-title="Films",Matrix gives name "Matrix" and group
            // "Films"; a missing or blank group-title becomes "Autres".
            if (line.startsWith("#EXTINF", true)) {
                // Everything after the last comma is the name, so a comma inside the attributes
                // does not cut it; a line with no comma yields "Sans nom".
                name = line.substringAfterLast(",", "Sans nom").trim()
                group = attr(line, "group-title").ifBlank { "Autres" }
                logo = attr(line, "tvg-logo")
                tvg = attr(line, "tvg-id")
            } else if (line.startsWith("http://") || line.startsWith("https://")) {
                val u = line.lowercase()
                val g = group.lowercase()
                // Movie tests come first, so a "/series/" URL in group "Films" is MOVIE; anything
                // matching neither test is LIVE.
                val kind = when {
                    u.contains("/movie/") || g.contains("vod") || g.contains("film") || g.contains("movie") -> MediaKind.MOVIE
                    u.contains("/series/") || g.contains("series") || g.contains("séries") -> MediaKind.SERIES
                    else -> MediaKind.LIVE
                }
                // The id hashes the raw name with the URL, so the same pair gives the same id on
                // every refresh, and duplicate pairs give duplicate ids.
                out += MediaEntry(sha1("$name|$line"), name.ifBlank { "Sans nom" }, line, group, logo, tvg, kind)
                // The reset keeps one channel's name, group and logo from leaking onto the next
                // URL.
                name = ""; group = "Autres"; logo = ""; tvg = ""
            }
        }
        return out
    }

    /**
     * Matching ignores case and takes the first key="..." found; an absent attribute gives an
     * empty string.
     */
    private fun attr(line: String, key: String) = Regex("""$key="([^"]*)"""", RegexOption.IGNORE_CASE).find(line)?.groupValues?.getOrNull(1) ?: ""
    /**
     * The result is 40 lower-case hex characters; the input is encoded as UTF-8 by toByteArray.
     */
    private fun sha1(s: String) = MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
