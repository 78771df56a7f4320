/*
 * Checks the Player activity, which shows a page in a WebView with JavaScript and DOM storage on
 * and zoom off. Links stay inside that WebView. Back is handed to the page's own script. The
 * "MegaFlix" bridge's close needs two calls, the first only warning with a toast.
 */
package com.quasatra

import android.content.Intent
import android.view.KeyEvent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @Test
    fun playsThePageAndClosesOnASecondCall() {
        val intent = Intent(RuntimeEnvironment.getApplication(), Player::class.java).putExtra("url", "http://127.0.0.1:8000/player.html")
        val activity = Device.start(Player::class.java, intent).get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        assertEquals("http://127.0.0.1:8000/player.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertFalse(webView.settings.supportZoom())

        // true means the client handled the link itself, here by loading it in the same WebView.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8000/next.html"))
        assertEquals("http://127.0.0.1:8000/next.html", shadowOf(webView).lastLoadedUrl)

        Device.press(activity, KeyEvent.KEYCODE_BACK)
        // Back does not finish the activity; the page's pressBackAction function gets to decide.
        assertEquals("javascript:pressBackAction()", shadowOf(webView).lastLoadedUrl)
        assertFalse(activity.isFinishing)

        val bridge = shadowOf(webView).getJavascriptInterface("MegaFlix") as Player.WebAppInterface
        // The first close only shows the exit warning, and the second finishes.
        bridge.close()
        assertEquals("Aperte novamente para sair", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        bridge.close()
        assertTrue(activity.isFinishing)
    }
}
