/*
 * Holds the app's playback, display, language and parental settings as one immutable value, with a
 * default for every field so callers set only what differs.
 */
package com.evdarix.television

/**
 * As a data class, a setting is changed with copy(), which keeps every other field unchanged.
 */
data class AppSettings(
    val autoPlay: Boolean = true,
    val reconnect: Boolean = true,
    val reconnectAttempts: Int = 3,
    val fullscreen: Boolean = true,
    val keepAwake: Boolean = true,
    val showGroups: Boolean = true,
    val showProvider: Boolean = true,
    val compact: Boolean = false,
    val hideAdult: Boolean = true,
    val startupSeconds: Int = 10,
    val bufferMs: Int = 3000,
    val safeGuardFreeze: Boolean = true,
    val language: String = "fr",
    val prefer8kEngine: Boolean = true,
    val playerEngine: String = "quality_pro",
    val userAgent: String = "VLC/3.0.21 LibVLC/3.0.21",
    val parentalPin: String = ""
)
