/*
 * The callback that EKAppObserver invokes with each page message, which may be null.
 */
package net.belrirel.ekmobile.ekapp

interface EKAppListener {
    fun onEvent(message: String?)
}
