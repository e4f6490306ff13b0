/*
 * Holds one licence answer as immutable fields with defaults, and derives whether it counts as
 * active from the status text alone.
 */
package com.evdarix.television

data class LicenseState(
    val key: String = "",
    val status: String = "unknown",
    val kind: String = "",
    val publicId: String = "",
    val devicePublicId: String = "",
    val expiresAt: String = "",
    val remainingSeconds: Long = 0,
    val token: String = "",
    val maxDevices: Int = 0,
    val maxConcurrent: Int = 0,
    val devices: Int = 0,
    val ipPolicy: String = "",
    val pinnedIp: String = "",
    val message: String = ""
) {
    /**
     * Four status spellings count as active, compared ignoring case; the default "unknown", a
     * blank status or any other value is inactive.
     */
    val active: Boolean
        get() = status.equals("active", true) || status.equals("ok", true) || status.equals("success", true) || status.equals("valid", true)
}
