/*
 * Persists each provider's entries in a private shared-preferences file as one JSON array string,
 * keyed by the provider id. save writes every field and stores the kind by its enum name. load
 * parses the entries back with defaults, and clear removes the key. All three do nothing for blank
 * ids, and writes use commit, so they finish synchronously.
 */
package com.evdarix.television

import android.content.Context

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PlaylistCacheStore(context: Context) {
    private val p = context.getSharedPreferences("playlist_cache", Context.MODE_PRIVATE)
    private fun key(providerId: String) = "entries_$providerId"

    @Throws(JSONException::class)
    fun save(providerId: String, entries: List<MediaEntry>) {
        if (providerId.isBlank()) return
        val a = JSONArray()
        entries.forEach { m ->
            a.put(
                JSONObject().apply {
                    put("id", m.id)
                    put("name", m.name)
                    put("url", m.url)
                    put("group", m.group)
                    put("logo", m.logo)
                    put("tvgId", m.tvgId)
                    put("kind", m.kind.name)
                }
            )
        }
        p.edit().putString(key(providerId), a.toString()).commit()
    }

    fun load(providerId: String): List<MediaEntry> {
        if (providerId.isBlank()) return emptyList()
        // A missing key yields an empty list. A malformed array also yields empty through
        // runCatching, not a partial list.
        val raw = p.getString(key(providerId), null) ?: return emptyList()
        return runCatching {
            val a = JSONArray(raw)
            buildList {
                for (i in 0 until a.length()) {
                    val o = a.getJSONObject(i)
                    // Missing fields become empty strings through optString, and an absent or
                    // unknown kind falls back to LIVE.
                    add(MediaEntry(
                        o.optString("id"),
                        o.optString("name"),
                        o.optString("url"),
                        o.optString("group"),
                        o.optString("logo"),
                        o.optString("tvgId"),
                        runCatching { MediaKind.valueOf(o.optString("kind", "LIVE")) }.getOrDefault(MediaKind.LIVE)
                    ))
                }
            }
        }.getOrDefault(emptyList())
    }

    fun clear(providerId: String) {
        if (providerId.isBlank()) return
        p.edit().remove(key(providerId)).commit()
    }
}
