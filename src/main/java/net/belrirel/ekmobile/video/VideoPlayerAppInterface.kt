/*
 * Lets page scripts pass a video id through VideoPlayerAppObserver to its listeners; the hop to
 * the main executor keeps listener work off the thread the WebView calls scripts on.
 */
package net.belrirel.ekmobile.video

import android.content.Context
import android.webkit.JavascriptInterface

import androidx.core.content.ContextCompat

/**
 * Reached by page scripts as "VideoPlayerApp", e.g. VideoPlayerApp.playVideo("<video id>"). The id
 * is handed on on the UI thread.
 */
class VideoPlayerAppInterface(private val context: Context, private val observer: VideoPlayerAppObserver) {
    @JavascriptInterface
    fun playVideo(videoId: String) {
        ContextCompat.getMainExecutor(context).execute { observer.notify(videoId) }
    }
}
