package com.evdarix.television

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** One request as the test server saw it. */
data class Hit(val path: String, val body: String, val userAgent: String)

/**
 * The tests' own server on 127.0.0.1: licence endpoints answer from [replies] (403 by default),
 * any other path serves [files] or 404. The app's licence URL points at it.
 */
class TestServer : AutoCloseable {
    val hits = CopyOnWriteArrayList<Hit>()
    val replies = mutableMapOf<String, Pair<Int, String>>()
    val files = mutableMapOf<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            val hit = Hit(ex.requestURI.toString(), ex.requestBody.readBytes().decodeToString(), ex.requestHeaders.getFirst("User-Agent").orEmpty())
            val (code, text) = when {
                path.startsWith("/app-api/") -> replies[path.removePrefix("/app-api/v1/").trim('/')] ?: (403 to """{"message":"Refusé par le serveur de test."}""")
                else -> files[path]?.let { 200 to it } ?: (404 to "")
            }
            val out = text.toByteArray()
            ex.sendResponseHeaders(code, if (out.isEmpty()) -1 else out.size.toLong())
            ex.responseBody.use { it.write(out) }
            hits += hit // counted once answered
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    init { System.setProperty("evdarix.license.url", url) }

    fun count(endpoint: String) = hits.count { it.path == "/app-api/v1/$endpoint/" }

    override fun close() = server.stop(0)
}

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** What only a test may do: a licence store that already holds an activated key. */
fun seedLicense(key: String = "EVX-1234", token: String = "tok-1") = LicenseStore(appContext).saveSession(key, token)

/** Live (two groups, one line twice), film, series and adult entries: six stay with hideAdult. */
const val PLAYLIST = """#EXTM3U
#EXTINF:-1 group-title="News",Info 24
http://127.0.0.1/live/info.ts
#EXTINF:-1 group-title="Sport",Stade 1
http://127.0.0.1/live/stade.ts
#EXTINF:-1 group-title="Sport",Stade 2
http://127.0.0.1/live/stade2.ts
#EXTINF:-1 group-title="Sport",Stade 2
http://127.0.0.1/live/stade2.ts
#EXTINF:-1 group-title="Films",Le Grand Film
http://127.0.0.1/movie/film.mp4
#EXTINF:-1 group-title="Séries",Ma Série S01E01
http://127.0.0.1/series/serie.mp4
#EXTINF:-1 group-title="Adult XXX",Nuit
http://127.0.0.1/live/nuit.ts
"""

/** Starts the app, lets the splash pass and waits for [text]. */
fun ComposeTestRule.launchApp(text: String): ActivityScenario<MainActivity> {
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    mainClock.advanceTimeBy(10_000)
    waitForText(text)
    return scenario
}

fun ComposeTestRule.waitForText(text: String) = waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Clicks [text], scrolled into view first where it stands in a scrolling column. */
fun ComposeTestRule.click(text: String) {
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

/**
 * Behind the gate: a seeded licence, Enter pressed, the provider screen or the shell with its list loaded showing.
 * Where the check at launch answers active with [checkedToken], it waits for that answer first,
 * since an active answer returns to the entry screen.
 */
fun ComposeTestRule.enterApp(server: TestServer, playlist: String? = PLAYLIST, checkedToken: String? = null): ActivityScenario<MainActivity> {
    seedLicense()
    if (playlist != null) {
        server.files["/list.m3u"] = playlist
        ProviderStore(appContext).save(ProviderConfig("p1", "Maison", "m3u", "${server.url}/list.m3u"))
    }
    val scenario = launchApp("Entrer")
    // runOnIdle lets the main looper deliver the answer; the store alone would not idle it.
    if (checkedToken != null) waitUntil(10_000) { runOnIdle { LicenseStore(appContext).token() == checkedToken } }
    click("Entrer")
    val shown = if (playlist != null) hasText("entrées chargées", substring = true) and !hasText("0 entrées chargées") else hasText("Fournisseurs IPTV")
    waitUntil(10_000) { onAllNodes(shown).fetchSemanticsNodes().isNotEmpty() }
    return scenario
}

/** The node among [nodes] that stands on the same line as the text [name]. */
fun ComposeTestRule.onRowOf(name: String, nodes: SemanticsMatcher): SemanticsNodeInteraction {
    val row = onNodeWithText(name).fetchSemanticsNode().boundsInRoot
    val all = onAllNodes(nodes)
    return all[all.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in row.top..row.bottom + 30f }]
}

fun ComposeTestRule.play(name: String) {
    onRowOf(name, hasText("▶") and hasClickAction()).performClick()
    waitForText("Quitter")
}
