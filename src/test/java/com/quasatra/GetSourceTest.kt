/*
 * Checks the GetSource activity under Robolectric. Each case starts it with a page address, a type
 * that holds quotes and a data value. The first case checks what the two web views load and how
 * the main one is set up. It then checks the script injected once the page finishes, and that a
 * certificate error is refused. The second case calls the JavaScript bridge named "MegaFlix"
 * directly, as page script would, to check which player each call starts, what extras it passes
 * on, and whether the source activity closes.
 */
package com.quasatra

import android.content.Intent
import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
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
class GetSourceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The quotes in the type extra let the script check below see how the activity escapes them.
     */
    private fun open(): GetSource = Device.start(GetSource::class.java, Intent(app, GetSource::class.java)
        .putExtra("url", "http://127.0.0.1:8000/page.html").putExtra("type", "filme \"x\"").putExtra("data", "42")).get()

    /**
     * Robolectric's shadow keeps the object the activity registered under this name, so the test
     * can call its methods without any page.
     */
    private fun bridge(activity: GetSource) =
        shadowOf(activity.findViewById<WebView>(R.id.webview)).getJavascriptInterface("MegaFlix") as GetSource.WebAppInterface

    @Test
    fun opensTheSourcePageAndHandsItTheRequest() {
        val activity = open()
        val webView = activity.findViewById<WebView>(R.id.webview)
        assertEquals("file:///android_asset/loading.html", shadowOf(activity.findViewById<WebView>(R.id.loading)).lastLoadedUrl)
        assertEquals("http://127.0.0.1:8000/page.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.contains("Windows NT 10.0"))
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.settings.cacheMode)

        val client = shadowOf(webView).webViewClient
        // No page really loads under Robolectric, so the client's callback is called by hand to
        // make the activity inject its script.
        client.onPageFinished(webView, "http://127.0.0.1:8000/page.html")
        val script = shadowOf(webView).lastLoadedUrl
        // The Kotlin literal evaluates to javascript:var type = "filme \"x\""; so the inner quotes
        // must arrive escaped inside the JavaScript string.
        assertTrue(script, script.startsWith("javascript:var type = \"filme \\\"x\\\"\";var data = \"42\";"))
        assertTrue(script.contains("script2.src = ") && script.endsWith("document.body.appendChild(script2);"))

        var cancelled = false
        // proceed throws, so the case fails if the client accepts the certificate instead of
        // cancelling.
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
            override fun proceed() = throw AssertionError("an SSL error must not be passed")
        }, SslError(SslError.SSL_UNTRUSTED, SslCertificate("a", "b", "c", "d"), "https://x"))
        assertTrue(cancelled)
    }

    @Test
    fun theBridgeOpensEachPlayerAndClosesTheSource() {
        val players = mapOf<Class<*>, (GetSource.WebAppInterface) -> Unit>(
            Player::class.java to { it.openPlayer("http://s/p") },
            PlayerMovie::class.java to { it.openPlayerMovie("http://s/p", "[]", "7") },
            PlayerLive::class.java to { it.openLive("http://s/p") })
        // Each round opens a fresh source activity because every one of these calls finishes it.
        for ((playerClass, call) in players) {
            val activity = open()
            call(bridge(activity))
            // nextStartedActivity takes the intent off Robolectric's queue, so each round sees
            // only its own start.
            val started = shadowOf(app).nextStartedActivity
            assertEquals(playerClass.name, started.component!!.className)
            assertEquals("http://s/p", started.getStringExtra("url"))
            assertTrue(activity.isFinishing)
            if (playerClass == PlayerMovie::class.java) {
                assertEquals("[]", started.getStringExtra("subtitle"))
                assertEquals("7", started.getStringExtra("id"))
            }
        }

        val activity = open()
        // A toast alone leaves the source open, while an error toast also finishes it, as the two
        // checks after each call show.
        bridge(activity).showToast("Aguarde")
        assertTrue(ShadowToast.showedToast("Aguarde"))
        assertFalse(activity.isFinishing)
        bridge(activity).showError("Fonte indisponível")
        assertTrue(ShadowToast.showedToast("Fonte indisponível"))
        assertTrue(activity.isFinishing)
    }
}
