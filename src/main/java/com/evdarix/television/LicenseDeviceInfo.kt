/*
 * Identifiers sent with every licence request to the server.
 */
package com.evdarix.television

data class LicenseDeviceInfo(
    val installationId: String,
    val androidId: String,
    val fingerprint: String,
    val appVersion: String,
    val deviceName: String
)
