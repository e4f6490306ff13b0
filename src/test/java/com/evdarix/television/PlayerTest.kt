/*
 * Drives playback of a live channel end to end on Robolectric, against the shared TestServer. It
 * finds the VideoView the player adds to the window and checks the URI, headers and screen-on flag
 * the app gave it. It then fires error callbacks through Robolectric's ShadowVideoView to count
 * reconnect attempts. Finally it leaves the player and expects to be back on the channel list.
 */
package com.evdarix.television

import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = TestServer()

    @After fun stop() = server.close()

    /**
     * Searches depth first: it returns this view if it is a VideoView, otherwise the first match
     * among its children, or null when the tree holds none.
     */
    private fun View.videoView(): VideoView? = this as? VideoView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).videoView() } }
    /**
     * Reads a private VideoView field by reflection, so it relies on the framework field names
     * passed to it, such as mUri and mHeaders.
     */
    private fun VideoView.field(name: String): Any? = VideoView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

    @Test fun playerSendsUserAgentRetriesOnErrorThenShowsItAndExitReturns() {
        // Settings are saved before the app starts so the player reads two reconnect attempts and
        // the custom User-Agent.
        SettingsStore(appContext).save(AppSettings(reconnectAttempts = 2, userAgent = "UA-Test"))
        val scenario = compose.enterApp(server)
        compose.click("Live TV")
        compose.play("Info 24")
        var video: VideoView? = null
        scenario.onActivity { video = it.window.decorView.videoView() }
        val view = video!!
        assertEquals("http://127.0.0.1/live/info.ts", view.field("mUri").toString())
        assertEquals(mapOf("User-Agent" to "UA-Test"), view.field("mHeaders"))
        assertTrue(view.keepScreenOn)
        val shadow = shadowOf(view)
        assertEquals(ShadowVideoView.START, shadow.currentVideoState)
        // With two reconnect attempts, the first two errors are absorbed as retries and no message
        // appears; the third error, below, exhausts them and shows it.
        repeat(2) {
            shadow.onErrorListener.onError(null, 1, 0)
            compose.waitForIdle()
            compose.onNodeWithText("Lecture impossible (erreur 1).").assertDoesNotExist()
        }
        shadow.onErrorListener.onError(null, 1, 0)
        compose.waitForText("Lecture impossible (erreur 1).")
        compose.click("Quitter")
        compose.onNodeWithText("Info 24").assertExists()
    }
}
