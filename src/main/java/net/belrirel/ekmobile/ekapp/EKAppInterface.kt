/*
 * A bridge object added to a WebView for page scripts; each postMessage call is posted to the main
 * executor, so EKAppObserver's listeners run on the UI thread and not on the thread the WebView
 * calls scripts on.
 */
package net.belrirel.ekmobile.ekapp

import android.content.Context
import android.webkit.JavascriptInterface

import androidx.core.content.ContextCompat

/**
 * Reached by page scripts as "EKApp", e.g. EKApp.postMessage("chooseCountry"). Scripts call it on
 * a WebView thread, so the message is handed on on the UI thread.
 */
class EKAppInterface(private val context: Context, private val observer: EKAppObserver) {
    @JavascriptInterface
    fun postMessage(message: String?) {
        ContextCompat.getMainExecutor(context).execute { observer.notify(message) }
    }
}
