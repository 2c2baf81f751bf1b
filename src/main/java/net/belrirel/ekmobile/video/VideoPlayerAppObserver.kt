/*
 * Sends each video id out to listeners kept in a list that only grows; VideoPlayerAppInterface
 * calls notify on the UI thread.
 */
package net.belrirel.ekmobile.video

/**
 * Hands each video id from the page to every registered listener, in order of registration.
 */
class VideoPlayerAppObserver {
    private val listeners = mutableListOf<VideoPlayerAppListener>()

    fun register(listener: VideoPlayerAppListener) {
        listeners.add(listener)
    }

    fun notify(videoId: String) {
        listeners.forEach { it.onEvent(videoId) }
    }
}
