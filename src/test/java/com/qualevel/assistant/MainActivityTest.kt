/*
 * Checks start-up. The activity loads the bundled index.html, and once the page-load callback
 * fires the page receives Qualevel.bridgeInfo({version:2}). A ping op then yields exactly that one
 * script again.
 */
package com.qualevel.assistant

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {

    @Test
    fun startShowsPageAndAnswersPing() {
        val app = AppHarness()
        assertEquals("file:///android_asset/index.html", app.page.lastLoadedUrl)
        app.awaitScript("Qualevel.bridgeInfo({version:2})")
        // Cleared so the final check shows that the ping produced exactly one script.
        app.page.scripts.clear()
        app.send("""{"op":"ping"}""")
        app.awaitScript("Qualevel.bridgeInfo")
        assertEquals(listOf("Qualevel.bridgeInfo({version:2})"), app.page.scripts)
    }
}
