/*
 * Paired calls that begin and end network state observation.
 */
package ru.velrevik.gprinter.infrastructure

interface NetworkStateObserver {
    fun startObserving()

    fun stopObserving()
}
