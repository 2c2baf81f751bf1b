package net.belrirel.ekmobile.ekapp

interface EKAppListener {
    fun onVastEvent(str: String?)
}
