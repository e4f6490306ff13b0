/*
 * Persists the provider list as a JSON array in private SharedPreferences, along with the id of
 * the active provider and a separate JSON snapshot of the default provider. save, setActive and
 * delete each rewrite the list and then update both default keys with synchronous commit calls.
 * default() prefers the snapshot and falls back to the list, so its result comes from whichever of
 * the two is readable.
 */
package com.evdarix.television

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class ProviderStore(context: Context) {
    private val p = context.getSharedPreferences("providers", Context.MODE_PRIVATE)
    private fun ProviderConfig.json() = JSONObject().apply {
        put("id", id); put("name", name); put("mode", mode); put("m3uUrl", m3uUrl)
        put("server", server); put("username", username); put("password", password); put("epgUrl", epgUrl)
    }
    private fun JSONObject.toProviderConfig() = ProviderConfig(
        optString("id"), optString("name"), optString("mode", "m3u"), optString("m3uUrl"),
        optString("server"), optString("username"), optString("password"), optString("epgUrl")
    )
    /**
     * Malformed stored JSON yields an empty list instead of an exception. Missing fields become
     * empty strings, and mode becomes "m3u".
     */
    fun all(): List<ProviderConfig> = runCatching {
        val a = JSONArray(p.getString("list", "[]") ?: "[]")
        buildList { for (i in 0 until a.length()) add(a.getJSONObject(i).toProviderConfig()) }
    }.getOrDefault(emptyList())

    /**
     * Lookup order is the snapshot first, but only if it parses and has a non-blank id. Next comes
     * the list entry whose id matches "active", then the first entry in the list, then null.
     */
    fun default(): ProviderConfig? {
        val saved = p.getString("default_provider", null)
        if (!saved.isNullOrBlank()) {
            runCatching {
                val c = JSONObject(saved).toProviderConfig()
                if (c.id.isNotBlank()) return c
            }
        }
        val active = p.getString("active", null)
        return all().firstOrNull { it.id == active } ?: all().firstOrNull()
    }

    fun active(): ProviderConfig? = default()

    /**
     * Any entry with the same id is replaced, and the saved provider moves to the end of the list.
     * It also becomes both active and default.
     */
    fun save(provider: ProviderConfig) {
        val l = all().filterNot { it.id == provider.id }.toMutableList()
        l.add(provider)
        write(l)
        p.edit().putString("active", provider.id).putString("default_provider", provider.json().toString()).commit()
    }

    fun setActive(id: String) {
        // Unknown ids are ignored and leave both keys unchanged.
        all().firstOrNull { it.id == id }?.let {
            p.edit().putString("active", id).putString("default_provider", it.json().toString()).commit()
        }
    }

    fun delete(id: String) {
        val remaining = all().filterNot { it.id == id }
        write(remaining)
        // This check runs after the list is rewritten. It still detects the deleted provider
        // because default() reads the separate snapshot first.
        val wasDefault = default()?.id == id
        if (wasDefault) {
            val next = remaining.firstOrNull()
            p.edit().apply {
                if (next != null) {
                    putString("active", next.id)
                    putString("default_provider", next.json().toString())
                } else {
                    remove("active")
                    remove("default_provider")
                }
            }.commit()
        }
    }

    fun newId() = UUID.randomUUID().toString()
    private fun write(l: List<ProviderConfig>) {
        p.edit().putString("list", JSONArray().apply { l.forEach { put(it.json()) } }.toString()).commit()
    }
}
