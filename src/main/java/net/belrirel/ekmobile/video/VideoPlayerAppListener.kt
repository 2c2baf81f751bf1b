package net.belrirel.ekmobile.video

interface VideoPlayerAppListener {
    fun onVastEvent(url: String)
}
