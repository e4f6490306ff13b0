package com.evdarix.television

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseGateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = TestServer()

    @After fun stop() = server.close()

    @Test fun splashCountsDownThenShowsLicenseScreen() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Démarrage dans 10 s").assertExists()
        compose.mainClock.advanceTimeBy(3_000)
        compose.onNodeWithText("Démarrage dans 7 s").assertExists()
        compose.mainClock.advanceTimeBy(7_000)
        compose.onNodeWithText("Activation de la licence").assertExists()
        assertTrue(server.hits.isEmpty())
    }

    @Test fun activateIgnoresBlankKeyShowsRefusalAndUnlocksOnSuccess() {
        compose.launchApp("Activation de la licence")
        compose.click("Activer")
        assertEquals(0, server.count("activate"))
        compose.onNodeWithText("Clé de licence").performTextInput(" evx-9 ")
        compose.click("Activer")
        compose.waitForText("Refusé par le serveur de test.")
        assertTrue(server.hits.single().body.contains("\"license_key\":\"EVX-9\""))
        server.replies["activate"] = 200 to """{"status":"active","token":"t-9"}"""
        compose.click("Activer")
        compose.waitForText("Entrer")
        assertEquals("t-9", LicenseStore(appContext).token())
    }

    @Test fun refusedTrialShowsMessageAndTrialUnavailable() {
        compose.launchApp("Essai gratuit")
        compose.click("Essai gratuit")
        compose.waitForText("Refusé par le serveur de test.")
        compose.onNodeWithText("Essai indisponible sur cet appareil").assertExists()
        assertEquals(1, server.count("trial"))
    }

    @Test fun storedLicenseStaysUnlockedOnPlainRefusal() {
        seedLicense()
        compose.launchApp("Entrer")
        compose.waitUntil { server.count("check") == 1 }
        Thread.sleep(1_000) // lets the app read the answer before the screen is checked
        compose.onNodeWithText("Entrer").assertExists()
    }

    @Test fun storedLicenseIsLockedWhenServerSaysExpired() {
        seedLicense()
        server.replies["check"] = 403 to """{"message":"License expired"}"""
        compose.launchApp("License expired")
        compose.onNodeWithText("Activation de la licence").assertExists()
    }

    @Test fun heartbeatEvery30sAndRevokedLicenseClosesGate() {
        compose.enterApp(server, playlist = null)
        compose.waitUntil { server.count("heartbeat") == 1 }
        Thread.sleep(1_000) // lets the app read the answer before the clock moves on
        compose.mainClock.advanceTimeBy(29_000)
        assertEquals(1, server.count("heartbeat"))
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitUntil { server.count("heartbeat") == 2 }
        server.replies["heartbeat"] = 401 to """{"message":"License revoked"}"""
        Thread.sleep(1_000)
        compose.mainClock.advanceTimeBy(30_000)
        compose.waitForText("Activation de la licence")
        compose.onNodeWithText("License revoked").assertExists()
    }

    @Test fun logoutDeactivatesClearsStoreAndReturnsToGate() {
        compose.enterApp(server)
        compose.click("Paramètres")
        compose.click("Se déconnecter")
        compose.waitForText("Activation de la licence")
        assertEquals(1, server.count("deactivate"))
        assertFalse(LicenseStore(appContext).activated())
        assertEquals("", LicenseStore(appContext).key())
    }

    @Test fun entryScreenWelcomesInSettingsLanguageAndEnters() {
        seedLicense()
        SettingsStore(appContext).save(AppSettings(language = "en"))
        compose.launchApp("Welcome to Evdarix Television")
        compose.click("Enter")
        compose.waitForText("Fournisseurs IPTV")
    }
}
