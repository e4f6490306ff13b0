/*
 * Sends licence requests to a remote server as JSON POSTs and turns the replies into LicenseState
 * or HeartbeatResult values. deviceInfo collects the identifiers that each request carries.
 * activate, check, trial and deactivate all go through postLicense, which builds the body, sends
 * it on the IO dispatcher and parses the reply. HTTP errors, unreadable JSON and network
 * exceptions are never thrown to the caller; each one becomes a state with a status such as
 * limit_reached, server_error or offline. Each call opens its own connection and closes it in
 * finally, so calls share no connection state.
 */
package com.evdarix.television

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object LicenseApi {
    /** The licence server; the JVM system property evdarix.license.url points it elsewhere. */
    val BASE_URL: String get() = System.getProperty("evdarix.license.url") ?: "http://203.0.113.10:8088"
    /**
     * Sent both as app_version in licence bodies and in the User-Agent header.
     */
    private const val APP_VERSION = "32.0"

    fun deviceInfo(context: Context, installationId: String): LicenseDeviceInfo {
        // ANDROID_ID can come back null, in which case an empty string is sent.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val fingerprint = Build.FINGERPRINT.orEmpty()
        // Blank parts are dropped before joining, so a manufacturer of "X" with a blank model
        // gives "X", and two blank parts fall back to "Android".
        val name = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { !it.isNullOrBlank() }
            .joinToString(" ")
            .ifBlank { "Android" }
        return LicenseDeviceInfo(
            installationId = installationId,
            androidId = androidId,
            fingerprint = fingerprint,
            appVersion = APP_VERSION,
            deviceName = name
        )
    }

    /**
     * Activation has no token yet, so an empty one is sent.
     */
    suspend fun activate(key: String, device: LicenseDeviceInfo): LicenseState =
        postLicense("/app-api/v1/activate/", key, token = "", device, "inactive")

    suspend fun check(key: String, token: String, device: LicenseDeviceInfo): LicenseState =
        postLicense("/app-api/v1/check/", key, token, device, "inactive")

    /**
     * A trial sends no key, and an error other than 409 reports trial_unavailable instead of
     * inactive.
     */
    suspend fun trial(device: LicenseDeviceInfo): LicenseState =
        postLicense("/app-api/v1/trial/", key = "", token = "", device, "trial_unavailable")

    suspend fun deactivate(key: String, token: String, device: LicenseDeviceInfo): LicenseState =
        postLicense("/app-api/v1/deactivate/", key, token, device, "inactive")


    suspend fun heartbeat(token: String, device: LicenseDeviceInfo): HeartbeatResult = withContext(Dispatchers.IO) {
        // A blank token returns code 0 at once without opening a connection.
        if (token.isBlank()) return@withContext HeartbeatResult(false, 0, "Token de licence absent.")
        val url = "$BASE_URL/app-api/v1/heartbeat/"
        val connection = connection(url)
        try {
            val body = JSONObject()
                .put("token", token)
                .put("installation_id", device.installationId)
                .put("android_id", device.androidId)
                .put("fingerprint", device.fingerprint)
                .toString()
            writeBody(connection, body)
            val code = connection.responseCode
            val response = readBody(connection, code)
            // The server's message is preferred; otherwise a default is chosen from the status
            // code.
            val message = messageFrom(response).ifBlank { if (code in 200..299) "Session active." else "Heartbeat HTTP $code." }
            HeartbeatResult(code in 200..299, code, message)
        } catch (e: Exception) {
            // Code 0 means no HTTP status was obtained.
            HeartbeatResult(false, 0, e.message ?: "Erreur réseau")
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun postLicense(
        endpoint: String,
        key: String,
        token: String,
        device: LicenseDeviceInfo,
        errorStatus: String
    ): LicenseState = withContext(Dispatchers.IO) {
        // The key is normalised before it is sent and is reported back even on failure, so " ab-12
        // " becomes "AB-12".
        val clean = key.trim().uppercase()
        val url = BASE_URL + endpoint
        val connection = connection(url)
        try {
            val body = JSONObject()
                .put("license_key", clean)
                .put("installation_id", device.installationId)
                .put("android_id", device.androidId)
                .put("fingerprint", device.fingerprint)
                .put("app_version", device.appVersion)
                .put("device_name", device.deviceName)
                .put("token", token)
                .toString()
            writeBody(connection, body)
            val code = connection.responseCode
            val response = readBody(connection, code)
            // Any status outside 2xx, including an unfollowed 3xx, ends here without calling
            // parse.
            if (code !in 200..299) {
                val apiMessage = messageFrom(response)
                val fallback = when (code) {
                    400 -> "Requête de licence invalide."
                    403 -> "Licence refusée."
                    404 -> "Licence introuvable."
                    409 -> "Limite d'appareils ou de connexions atteinte."
                    else -> "Serveur de licences : HTTP $code."
                }
                return@withContext LicenseState(
                    key = clean,
                    status = if (code == 409) "limit_reached" else errorStatus,
                    message = apiMessage.ifBlank { fallback }
                )
            }
            parse(clean, response)
        } catch (e: Exception) {
            LicenseState(
                key = clean,
                status = "offline",
                message = "Serveur de licences inaccessible : ${e.message ?: "erreur réseau"}"
            )
        } finally {
            connection.disconnect()
        }
    }

    private fun connection(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Both the connect timeout and the read timeout are 10 seconds, in milliseconds.
            connectTimeout = 10000
            readTimeout = 10000
            doOutput = true
            // Redirects are not followed, so a 3xx reply reaches the non-2xx branch of
            // postLicense.
            instanceFollowRedirects = false
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "EvdarixTelevision/$APP_VERSION")
        }

    private fun writeBody(connection: HttpURLConnection, body: String) {
        // use closes the writer, which completes the request body before responseCode is read.
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body) }
    }

    private fun parse(requestedKey: String, raw: String): LicenseState {
        return try {
            val root = JSONObject(raw)
            // The licence fields may sit under "license" or "data"; otherwise they are read from
            // the root object.
            val license = when {
                root.opt("license") is JSONObject -> root.getJSONObject("license")
                root.opt("data") is JSONObject -> root.getJSONObject("data")
                else -> root
            }
            val rawStatus = firstString(license, root, "status")
            // Any true active, valid or ok flag at either level forces active, whatever the status
            // text says.
            val explicitlyActive = license.optBoolean("active", false) ||
                root.optBoolean("active", false) ||
                license.optBoolean("valid", false) ||
                root.optBoolean("valid", false) ||
                license.optBoolean("ok", false) ||
                root.optBoolean("ok", false)
            // A missing status or any of the server's success spellings counts as active.
            val status = when {
                explicitlyActive -> "active"
                rawStatus.isBlank() -> "active"
                rawStatus.equals("active", true) -> "active"
                rawStatus.equals("ok", true) -> "active"
                rawStatus.equals("success", true) -> "active"
                rawStatus.equals("valid", true) -> "active"
                else -> rawStatus
            }
            // Each field is looked up first in the licence object and then in the root. Absent
            // fields become an empty string or 0.
            LicenseState(
                key = firstString(license, root, "license_key", "key").ifBlank { requestedKey },
                status = status,
                kind = firstString(license, root, "kind"),
                publicId = firstString(license, root, "license_id", "public_id"),
                devicePublicId = firstString(license, root, "device_id"),
                expiresAt = firstString(license, root, "expires_at"),
                remainingSeconds = firstLong(license, root, "remaining_seconds", "remaining"),
                token = firstString(license, root, "token"),
                maxDevices = firstInt(license, root, "max_devices"),
                maxConcurrent = firstInt(license, root, "max_concurrent"),
                devices = firstInt(license, root, "devices"),
                ipPolicy = firstString(license, root, "ip_policy"),
                pinnedIp = firstString(license, root, "pinned_ip"),
                message = firstString(license, root, "message").ifBlank {
                    // For a status of "expired" with no message, this gives "Licence expired.".
                    if (status.equals("active", true)) "Licence active." else "Licence $status."
                }
            )
        } catch (e: Exception) {
            // A reply that is not a JSON object becomes server_error and keeps the requested key.
            LicenseState(
                key = requestedKey,
                status = "server_error",
                message = "Réponse du serveur de licences invalide."
            )
        }
    }

    private fun messageFrom(raw: String): String {
        if (raw.isBlank()) return ""
        return try {
            val root = JSONObject(raw)
            // The first non-blank value among message, detail and error wins, and a body that is
            // not JSON yields an empty string.
            root.optString("message").ifBlank { root.optString("detail") }.ifBlank { root.optString("error") }
        } catch (_: Exception) {
            ""
        }
    }

    private fun firstString(primary: JSONObject, fallback: JSONObject, vararg names: String): String {
        for (name in names) {
            // Blank values and the literal text null are skipped, so the lookup goes on to the
            // next source or name.
            primary.optString(name).takeIf { it.isNotBlank() && it != "null" }?.let { return it }
            fallback.optString(name).takeIf { it.isNotBlank() && it != "null" }?.let { return it }
        }
        return ""
    }

    private fun firstInt(primary: JSONObject, fallback: JSONObject, vararg names: String): Int {
        for (name in names) {
            // The first name that is present returns at once, even if its value is not numeric, in
            // which case it returns 0 rather than trying later names.
            if (primary.has(name)) return primary.optInt(name, 0)
            if (fallback.has(name)) return fallback.optInt(name, 0)
        }
        return 0
    }

    /**
     * remaining_seconds is tried before remaining, at the licence level and then at the root.
     */
    private fun firstLong(primary: JSONObject, fallback: JSONObject, vararg names: String): Long {
        for (name in names) {
            if (primary.has(name)) return primary.optLong(name, 0L)
            if (fallback.has(name)) return fallback.optLong(name, 0L)
        }
        return 0L
    }

    private fun readBody(connection: HttpURLConnection, code: Int): String {
        // Replies from 400 up are read from errorStream, which can be null. A missing stream gives
        // an empty string.
        val stream = if (code in 200..399) connection.inputStream else connection.errorStream
        return stream?.let { input ->
            BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { it.readText() }
        }.orEmpty()
    }
}
