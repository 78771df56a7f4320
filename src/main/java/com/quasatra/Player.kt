/*
 * Plays the url from its intent full screen inside a WebView that keeps every navigation within
 * itself. Immersive flags hide the system bars, and FLAG_SECURE blocks screenshots. Back presses
 * are forwarded to the page's pressBackAction function. The page can then call close on the
 * bridge. Two calls within five seconds finish the activity, with the public back flag shared
 * between the activity and the bridge to track this.
 */
package com.quasatra

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.util.Timer
import java.util.TimerTask

class Player : AppCompatActivity() {
    var back: Boolean = false
    private var myWebView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val decorView = window.decorView
        val uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        decorView.systemUiVisibility = uiOptions;
        // FLAG_SECURE stops screenshots and recordings and keeps the content off non-secure
        // displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);

        // A missing extra loads the literal text "null" as the url.
        val url: String = intent.getStringExtra("url").toString()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        myWebView = findViewById<WebView>(R.id.webview)
        myWebView!!.webViewClient = object : WebViewClient() {
            // Loading the url in this view and returning true keeps every link inside the player
            // instead of handing it to a browser.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                myWebView!!.loadUrl(url)
                return true
            }
        }
        myWebView!!.setBackgroundColor(Color.TRANSPARENT)
        myWebView!!.addJavascriptInterface(Player.WebAppInterface(this), "MegaFlix")
        myWebView!!.webChromeClient = WebChromeClient()
        val webSettings = myWebView!!.settings
        webSettings.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/112.0.0.0 Safari/537.36 Edg/112.0.1722.48"
        webSettings.setSupportMultipleWindows(true)
        webSettings.javaScriptCanOpenWindowsAutomatically = false
        webSettings.setSupportZoom(false)
        webSettings.builtInZoomControls = false
        webSettings.displayZoomControls = false
        webSettings.setSupportZoom(false)
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        webSettings.loadWithOverviewMode = true
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        myWebView!!.clearCache(true)
        myWebView!!.loadUrl(url)
    }

    override fun onBackPressed() {
        // Back never closes the activity directly. It only runs the page's pressBackAction, so
        // leaving depends on the page calling close.
        myWebView!!.loadUrl("javascript:pressBackAction()")
    }

    class WebAppInterface(private val mContext: Context) {
        // Closes the player only on a second press within five seconds
        @JavascriptInterface
        fun close() {
            // The smart cast lets the rest of the method use the back flag; a context of any other
            // type throws ClassCastException here.
            mContext as Player
            // Example: on the first call back is false, so it becomes true and a toast appears. A
            // second call within 5000 ms sees true and finishes. Without that second call, the
            // timer sets back to false after 5000 ms.
            if(mContext.back){
                mContext.finish()
                return
            } else {
                mContext.back = true
                Toast.makeText(mContext, "Aperte novamente para sair", Toast.LENGTH_SHORT).show()
            }
            // Each first press creates a new Timer, which cancels itself from its own task after
            // running once.
            val timer = Timer()
            timer.schedule(object: TimerTask() {
                override fun run() {
                    // This runs on the timer's thread, not the main thread.
                    mContext.back = false
                    timer.cancel()
                }
            }, 5000)
        }
    }
}
