/*
 * Stores the app's playback and display settings as individual keys in private SharedPreferences.
 * load and save must use the same key names, or a saved value will silently read back as its
 * default.
 */
package com.evdarix.television

import android.content.Context

class SettingsStore(context: Context) {
    private val p = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * Each missing key falls back to a fixed default, such as three reconnect attempts, ten
     * startup seconds and a 3000 ms buffer. A null string also falls back to its default, and the
     * PIN falls back to an empty string.
     */
    fun load() = AppSettings(
        autoPlay = p.getBoolean("autoPlay", true),
        reconnect = p.getBoolean("reconnect", true),
        reconnectAttempts = p.getInt("reconnectAttempts", 3),
        fullscreen = p.getBoolean("fullscreen", true),
        keepAwake = p.getBoolean("keepAwake", true),
        showGroups = p.getBoolean("showGroups", true),
        showProvider = p.getBoolean("showProvider", true),
        compact = p.getBoolean("compact", false),
        hideAdult = p.getBoolean("hideAdult", true),
        startupSeconds = p.getInt("startupSeconds", 10),
        bufferMs = p.getInt("bufferMs", 3000),
        safeGuardFreeze = p.getBoolean("safeGuardFreeze", true),
        language = p.getString("language", "fr") ?: "fr",
        prefer8kEngine = p.getBoolean("prefer8kEngine", true),
        playerEngine = p.getString("playerEngine", "quality_pro") ?: "quality_pro",
        userAgent = p.getString("userAgent", "VLC/3.0.21 LibVLC/3.0.21") ?: "VLC/3.0.21 LibVLC/3.0.21",
        parentalPin = p.getString("parentalPin", "") ?: ""
    )

    /**
     * All seventeen values are written in one edit. apply() stores them asynchronously, unlike the
     * commit() calls in the provider and trial stores.
     */
    fun save(s: AppSettings) {
        p.edit()
            .putBoolean("autoPlay", s.autoPlay)
            .putBoolean("reconnect", s.reconnect)
            .putInt("reconnectAttempts", s.reconnectAttempts)
            .putBoolean("fullscreen", s.fullscreen)
            .putBoolean("keepAwake", s.keepAwake)
            .putBoolean("showGroups", s.showGroups)
            .putBoolean("showProvider", s.showProvider)
            .putBoolean("compact", s.compact)
            .putBoolean("hideAdult", s.hideAdult)
            .putInt("startupSeconds", s.startupSeconds)
            .putInt("bufferMs", s.bufferMs)
            .putBoolean("safeGuardFreeze", s.safeGuardFreeze)
            .putString("language", s.language)
            .putBoolean("prefer8kEngine", s.prefer8kEngine)
            .putString("playerEngine", s.playerEngine)
            .putString("userAgent", s.userAgent)
            .putString("parentalPin", s.parentalPin)
            .apply()
    }
}
