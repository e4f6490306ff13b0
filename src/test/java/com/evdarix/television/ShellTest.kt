/*
 * Checks the main shell through its visible texts: the Live TV, Films and Séries sections and
 * their group chips, favourites that persist, the list position kept across the player, and
 * settings with the licence panel. Each test enters the app against a TestServer. Where
 * persistence is checked, the test closes the scenario and enters again, so the state must survive
 * a new activity.
 */
package com.evdarix.television

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = TestServer()

    @After fun stop() = server.close()

    /**
     * Matches only clickable nodes with the group text, so it picks the chip rather than a row or
     * label that shows the same text, then waits for recomposition.
     */
    private fun chip(group: String) = compose.onNode(hasText(group) and hasClickAction()).performClick().also { compose.waitForIdle() }
    private fun shows(vararg names: String) = names.forEach { compose.onNodeWithText(it).assertExists() }
    private fun hides(vararg names: String) = names.forEach { compose.onNodeWithText(it).assertDoesNotExist() }

    @Test fun sectionsShowTheirKindAndTheGroupFilterNarrows() {
        compose.enterApp(server)
        compose.waitForText("6 entrées chargées")
        compose.click("Live TV")
        shows("Info 24", "Stade 1")
        // Two nodes carry the text "Stade 2", and both must be in the Live TV list.
        assertEquals(2, compose.onAllNodesWithText("Stade 2").fetchSemanticsNodes().size)
        hides("Le Grand Film", "Ma Série S01E01", "Nuit")
        // Choosing Sport hides the News channel, and "Toutes" clears the filter again.
        chip("Sport")
        hides("Info 24")
        chip("Toutes")
        shows("Info 24")
        compose.click("Films")
        shows("Le Grand Film")
        hides("Info 24", "Ma Série S01E01")
        compose.click("Séries")
        shows("Ma Série S01E01")
        hides("Le Grand Film")
    }

    @Test fun starMarksAFavoriteListedInFavorisThatPersists() {
        val first = compose.enterApp(server)
        compose.click("Films")
        // The Films section holds one film, so the only "☆" belongs to Le Grand Film.
        compose.click("☆")
        compose.onNodeWithText("★").assertExists()
        compose.click("Favoris")
        shows("Le Grand Film")
        hides("Info 24")
        // Closing and re-entering proves the favourite was stored, not just held in memory;
        // unstarring it in Favoris must also empty FavoriteStore.
        first.close()
        compose.enterApp(server)
        compose.click("Favoris")
        shows("Le Grand Film")
        compose.click("★")
        hides("Le Grand Film")
        assertTrue(FavoriteStore(appContext).all().isEmpty())
    }

    @Test fun returningFromThePlayerRestoresGroupAndScroll() {
        // Forty Sport channels plus Info 24 in News make the 41 entries awaited below.
        val many = (1..40).joinToString("") { "#EXTINF:-1 group-title=\"Sport\",Chaîne $it\nhttp://127.0.0.1/c$it.ts\n" }
        compose.enterApp(server, "#EXTINF:-1 group-title=\"News\",Info 24\nhttp://127.0.0.1/i.ts\n$many")
        compose.waitForText("41 entrées chargées")
        compose.click("Live TV")
        chip("Sport")
        // Scrolls until Chaîne 30 is composed, since the lazy list does not hold rows that are far
        // offscreen.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Chaîne 30"))
        compose.play("Chaîne 30")
        compose.click("Quitter")
        // After Quitter, Chaîne 30 is still on screen while Chaîne 1 and Info 24 are absent, so
        // both the Sport filter and the scroll position were kept.
        compose.onNodeWithText("Chaîne 30").assertIsDisplayed()
        hides("Chaîne 1", "Info 24")
        compose.onRowOf("Chaîne 30", hasText("PREVIEW")).assertExists()
    }

    @Test fun settingsAreSavedKeptAfterRestartAndGovernTheAppAndLicencePanelShows() {
        // 90000 remaining seconds are 25 hours, shown as "1 j 1 h"; devices 2 and max_devices 5
        // give "2 / 5".
        server.replies["check"] = 200 to """{"license":{"status":"active","token":"t-2","kind":"annual","devices":2,"max_devices":5,"remaining_seconds":90000}}"""
        val first = compose.enterApp(server, checkedToken = "t-2")
        compose.click("Paramètres")
        shows("Type : annual", "Appareils : 2 / 5", "Temps restant : 1 j 1 h")
        compose.click("Lignes compactes")
        compose.click("Masquer le contenu adulte")
        compose.onNodeWithText("User-Agent").performTextReplacement("TestAgent/1")
        // The letters are not a number, so reconnectAttempts keeps its default in the settings
        // compared below.
        compose.onNodeWithText("Tentatives de reconnexion").performTextReplacement("abc")
        compose.waitForIdle()
        // Only the toggled and typed values differ from the defaults: compact on, hideAdult
        // switched off and the new User-Agent.
        assertEquals(AppSettings(compact = true, hideAdult = false, userAgent = "TestAgent/1"), SettingsStore(appContext).load())
        compose.click("Accueil")
        compose.click("Actualiser")
        // With adult content no longer hidden, the refresh loads 7 entries instead of 6.
        compose.waitForText("7 entrées chargées")
        assertEquals("TestAgent/1", server.hits.last { it.path == "/list.m3u" }.userAgent)
        first.close()
        compose.enterApp(server, checkedToken = "t-2")
        compose.click("Paramètres")
        shows("TestAgent/1")
        compose.click("Vérifier la licence")
        // The button must send one more check request, reaching three in all.
        compose.waitUntil { server.count("check") == 3 }
    }
}
