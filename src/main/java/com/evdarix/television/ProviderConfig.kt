/*
 * Describes one playlist provider and builds the playlist address it is loaded from, either a
 * direct address or one derived from server credentials.
 */
package com.evdarix.television

import java.net.URLEncoder

data class ProviderConfig(
    val id: String,
    val name: String,
    val mode: String,
    val m3uUrl: String = "",
    val server: String = "",
    val username: String = "",
    val password: String = "",
    val epgUrl: String = ""
) {
    /**
     * Any mode other than "m3u" builds a get.php query. Trailing slashes are trimmed so exactly
     * one slash joins the path, and the credentials are URL-encoded.
     */
    fun playlistUrl() = if (mode == "m3u") m3uUrl.trim() else {
        val s = server.trim().trimEnd('/')
        "$s/get.php?username=${encode(username)}&password=${encode(password)}&type=m3u_plus&output=ts"
    }
    private fun encode(v: String) = URLEncoder.encode(v, Charsets.UTF_8.name())
}
