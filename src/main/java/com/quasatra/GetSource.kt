/*
 * Opens the url passed in by intent in one WebView and shows a local loading page in a second
 * WebView while it works. When the target page finishes loading, the request type and data are set
 * as JavaScript globals, and a remote script is appended to the page. That script reports back
 * through the nested bridge class. The bridge either shows a message and closes this screen, or
 * starts one of three player activities with the url it found and then finishes this screen. The
 * bridge casts its context to GetSource, so it only works when built with an instance of this
 * activity.
 */
package com.quasatra

import android.content.Context
import android.content.Intent
import android.net.http.SslError
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import org.json.JSONObject

class GetSource : AppCompatActivity() {
    var myWebView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing extra becomes the text "null" through toString rather than a Kotlin null, so
        // all three values are always non-null strings.
        val url: String = intent.getStringExtra("url").toString()
        val type: String = intent.getStringExtra("type").toString()
        val data: String = intent.getStringExtra("data").toString()

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_getsrc)

        findViewById<WebView>(R.id.loading).loadUrl("file:///android_asset/loading.html")

        myWebView = findViewById<WebView>(R.id.webview)
        val webSettings = myWebView?.settings
        webSettings?.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/112.0.0.0 Safari/537.36 Edg/112.0.1722.48"
        webSettings?.javaScriptEnabled = true
        // With the cache disabled and cleared, the page and the injected script are fetched fresh
        // on each visit.
        webSettings?.cacheMode = WebSettings.LOAD_NO_CACHE
        myWebView?.clearCache(true)

        // Page scripts reach the bridge under this name.
        myWebView?.addJavascriptInterface(WebAppInterface(this), "MegaFlix")

        myWebView?.webViewClient = object : WebViewClient() {
            // Any certificate error cancels the load instead of proceeding, so the page never
            // finishes and no script is injected.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                handler.cancel()
            }

            // Hands the request parameters to the page and loads the remote extractor script
            override fun onPageFinished(view: WebView?, url: String?) {
                // JSONObject.quote turns type and data into escaped JavaScript string literals, so
                // quotes inside them can't end the literal early. The current time in the script
                // address gives each injection a different query.
                myWebView!!.loadUrl(
                    "javascript:" +
                        "var type = " + JSONObject.quote(type) + ";" +
                        "var data = " + JSONObject.quote(data) + ";" +
                        "javascript:" +
                        "var script2 = document.createElement('script');" +
                        "script2.type = 'text/javascript';" +
                        "script2.src = 'https://js.streaming-api.example/?v=tv2&" + System.currentTimeMillis() + "';" +
                        "document.body.appendChild(script2);"

                )
            }
        }

        myWebView?.loadUrl(url)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()
        // The WebView is removed from its parent before destroy, because a WebView still attached
        // to the view tree should not be destroyed.
        runOnUiThread {
            myWebView?.let { webView ->
                (webView.parent as? ViewGroup)?.removeView(webView)
                webView.destroy()
            }
        }
        finish()
    }

    class WebAppInterface(private val mContext: Context) {

        @JavascriptInterface
        fun showToast(toast: String) {
            Toast.makeText(mContext, toast, Toast.LENGTH_LONG).show()
        }

        @JavascriptInterface
        fun showError(message: String) {
            // Shows the message and then closes this screen.
            showToast(message)
            (mContext as GetSource).finish()
        }

        @JavascriptInterface
        fun openPlayer(url:String) {
            // Each open method finishes this screen after starting the player, so Back from the
            // player does not return here.
            val intent = Intent(mContext, Player::class.java).putExtra("url",url)
            mContext.startActivity(intent)
            (mContext as GetSource).finish()
        }

        @JavascriptInterface
        fun openPlayerMovie(url:String, subtitle: String, id: String) {
            // Unlike the other two, the movie player also gets subtitle and id extras.
            val intent = Intent(mContext, PlayerMovie::class.java)
            intent.putExtra("url",url)
            intent.putExtra("subtitle",subtitle)
            intent.putExtra("id",id)
            mContext.startActivity(intent)
            (mContext as GetSource).finish()
        }

        @JavascriptInterface
        fun openLive(url:String) {
            val intent = Intent(mContext, PlayerLive::class.java).putExtra("url",url)
            mContext.startActivity(intent)
            (mContext as GetSource).finish()
        }

    }

}
