/*
 * Covers provider handling: adding M3U and Xtream providers, switching, deleting the active one,
 * failed refreshes and reuse of the cache on restart. Each test starts the app against a local
 * TestServer. Its files map decides what each path serves, and its hits record every request with
 * its path and User-Agent, which the assertions inspect.
 */
package com.evdarix.television

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProviderTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = TestServer()

    @After fun stop() = server.close()

    /**
     * Types the name, then fills each labelled field; the "Xtream" entry is clicked instead of
     * typed into, and its value is ignored.
     */
    private fun addProvider(name: String, vararg fields: Pair<String, String>) {
        compose.onNodeWithText("Nom").performTextInput(name)
        fields.forEach { (label, value) ->
            if (label == "Xtream") compose.click(label) else compose.onNodeWithText(label).performTextInput(value)
        }
        compose.click("Enregistrer")
    }

    @Test fun noProviderOpensScreenAndAddedM3uLoadsPlaylistWithoutAdult() {
        // With no playlist, the test types into the provider form right away.
        compose.enterApp(server, playlist = null)
        server.files["/a.m3u"] = PLAYLIST
        addProvider("Maison", "URL de la playlist" to "${server.url}/a.m3u")
        // The loaded count is the sum of the section counts checked next: 4 + 1 + 1 = 6.
        compose.waitForText("6 entrées chargées")
        listOf("Live TV : 4", "Films : 1", "Séries : 1").forEach { compose.onNodeWithText(it).assertExists() }
        // With no settings saved, this VLC string is the User-Agent sent; single() also fails if
        // the playlist was fetched more than once.
        assertEquals("VLC/3.0.21 LibVLC/3.0.21", server.hits.single { it.path == "/a.m3u" }.userAgent)
        assertEquals("Maison", ProviderStore(appContext).default()?.name)
    }

    @Test fun secondProviderLoadsAndDeletingTheActiveOneFallsBack() {
        compose.enterApp(server)
        compose.waitForText("6 entrées chargées")
        server.files["/b.m3u"] = "#EXTINF:-1,Seule\nhttp://127.0.0.1/seule.ts\n"
        compose.click("Fournisseurs")
        addProvider("Bureau", "URL de la playlist" to "${server.url}/b.m3u")
        compose.waitForText("1 entrées chargées")
        compose.click("Fournisseurs")
        // The first "Charger" button belongs to the first provider, Maison, and reloading it
        // brings back the 6-entry list.
        compose.onAllNodesWithText("Charger")[0].performClick()
        compose.waitForText("6 entrées chargées")
        compose.click("Fournisseurs")
        // The "●" prefix marks the active provider.
        compose.onNodeWithText("● Maison").assertExists()
        // Deleting the first row removes the active Maison, so Bureau becomes active and its one
        // entry is loaded after closing.
        compose.onAllNodesWithText("Supprimer")[0].performClick()
        compose.waitForText("● Bureau")
        compose.click("Fermer")
        compose.waitForText("1 entrées chargées")
    }

    @Test fun xtreamProviderRequestsGetPhpWithEncodedCredentials() {
        compose.enterApp(server, playlist = null)
        server.files["/get.php"] = PLAYLIST
        addProvider("X", "Xtream" to "", "Serveur" to "${server.url}/", "Utilisateur" to "jean dupont", "Mot de passe" to "p&ss")
        compose.waitForText("6 entrées chargées")
        // The space is sent as "+" and "&" as "%26", form-style. The server field ends in "/", yet
        // exactly one request must reach "/get.php" with type=m3u_plus&output=ts appended.
        assertEquals(1, server.hits.count { it.path == "/get.php?username=jean+dupont&password=p%26ss&type=m3u_plus&output=ts" })
    }

    @Test fun unreachablePlaylistShowsErrorAndKeepsTheList() {
        compose.enterApp(server)
        compose.waitForText("6 entrées chargées")
        // With no files left, every path fails, so the refresh must report an error naming
        // list.m3u.
        server.files.clear()
        compose.click("Actualiser")
        compose.waitForText("list.m3u")
        compose.onNodeWithText("6 entrées chargées").assertExists()
        // The failed refresh leaves the cached six entries of provider "p1" untouched.
        assertEquals(6, PlaylistCacheStore(appContext).load("p1").size)
    }

    @Test fun restartShowsCachedListWithoutDownload() {
        // The first scenario is closed at once, so the relaunch starts a fresh activity.
        compose.enterApp(server).close()
        compose.launchApp("Entrer")
        compose.click("Entrer")
        compose.waitForText("6 entrées chargées")
        // One hit only: the first launch downloaded the list, and the relaunch read it from the
        // cache.
        assertEquals(1, server.hits.count { it.path == "/list.m3u" })
    }
}
