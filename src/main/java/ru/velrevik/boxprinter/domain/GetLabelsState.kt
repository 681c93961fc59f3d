/*
 * Three states; only Recovering carries an optional Throwable, which is null by default.
 */
package ru.velrevik.boxprinter.domain

sealed class GetLabelsState {
    object Connected : GetLabelsState()
    object Disconnected : GetLabelsState()
    class Recovering(val reason: Throwable? = null) : GetLabelsState()
}
