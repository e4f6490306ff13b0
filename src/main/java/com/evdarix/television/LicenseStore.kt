/*
 * Persists the licence key, session token, activation flag and a per-install device id in a
 * private SharedPreferences file, which the Compose root reads at start-up and rewrites after
 * activation, trial or logout.
 */
package com.evdarix.television

import android.content.Context
import java.util.UUID

class LicenseStore(context: Context) {
    private val p = context.getSharedPreferences("license", Context.MODE_PRIVATE)
    fun key(): String = p.getString("key", "") ?: ""
    fun token(): String = p.getString("token", "") ?: ""
    fun deviceId(): String = p.getString("device_id", "") ?: ""
    fun activated(): Boolean = p.getBoolean("activated", false)
    /**
     * The first call fixes the id by storing the trimmed androidId, or a random UUID in the cases
     * below; later calls return the stored value and ignore the argument.
     */
    fun ensureDeviceId(androidId: String = ""): String {
        var id = deviceId()
        if (id.isBlank()) {
            id = androidId.trim()
            // "9774d56d682e549c" is a known non-unique ANDROID_ID; fall back to a random id
            if (id.isBlank() || id.equals("9774d56d682e549c", true)) id = UUID.randomUUID().toString()
            p.edit().putString("device_id", id).apply()
        }
        return id
    }
    /**
     * Keys are trimmed and upper-cased before saving, so " ab12 " is stored as "AB12" and matches
     * what activateLicense sends.
     */
    fun saveSession(key: String, token: String) {
        p.edit().putString("key", key.trim().uppercase()).putString("token", token).putBoolean("activated", true).apply()
    }
    fun saveKey(key: String) { p.edit().putString("key", key.trim().uppercase()).apply() }
    fun saveToken(token: String) { p.edit().putString("token", token).apply() }
    /**
     * device_id is not removed, so the same device id is reused after logout.
     */
    fun clear() { p.edit().remove("key").remove("token").remove("activated").apply() }
}
