/*
 * Keeps listeners in a list that only grows; EKAppInterface calls notify on the UI thread, so
 * listeners also run there.
 */
package net.belrirel.ekmobile.ekapp

/**
 * Hands each message from the page to every registered listener, in order of registration.
 */
class EKAppObserver {
    private val listeners = mutableListOf<EKAppListener>()

    fun register(listener: EKAppListener) {
        listeners.add(listener)
    }

    fun notify(message: String?) {
        listeners.forEach { it.onEvent(message) }
    }
}
