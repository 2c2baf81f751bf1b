/*
 * The callback that VideoPlayerAppObserver invokes; despite the name url, it receives a video id.
 */
package net.belrirel.ekmobile.video

interface VideoPlayerAppListener {
    fun onEvent(url: String)
}
