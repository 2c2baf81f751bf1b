/*
 * Shows a full-screen WebView that loads the embed page for the intent's video id with autoplay;
 * the view is kept in a field so onDestroy can release it.
 */
package net.belrirel.ekmobile

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Plays the "videoId" extra in a WebView, on the video's embed page, when no YouTube app is there.
 */
class VideoWebPlayerActivity : BaseActivity() {
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = WebView(this)
        view.settings.javaScriptEnabled = true
        // Without this, the autoplay flag in the URL would wait for a tap.
        view.settings.mediaPlaybackRequiresUserGesture = false
        view.webChromeClient = WebChromeClient()
        setContentView(view)
        // With no videoId extra, the string template writes the word null into the path.
        view.loadUrl("https://www.youtube.com/embed/${intent.getStringExtra("videoId")}?autoplay=1")
        webView = view
    }

    override fun onDestroy() {
        webView?.destroy()
        super.onDestroy()
    }
}
