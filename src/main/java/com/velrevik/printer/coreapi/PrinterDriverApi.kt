/*
 * Defines the printer driver contract: connect reports readiness as an Observable, print runs as a
 * suspending Flow, disconnect ends the session, and a subject broadcasts boolean printer state.
 */
package com.velrevik.printer.coreapi

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.flow.Flow

abstract class PrinterDriverApi {

    /**
     * The private constructor lets only the nested Ready and NotReady extend it; status mirrors
     * their printerStatus.
     */
    sealed class PrinterReadyState private constructor(val status: String) {
        data class Ready(val printerStatus: String) : PrinterReadyState(printerStatus)
        data class NotReady(val printerStatus: String) : PrinterReadyState(printerStatus)
    }

    abstract fun connect(): Observable<PrinterReadyState>
    abstract suspend fun print(printSettings: PrintSettings): Flow<Unit>
    abstract fun disconnect()
    abstract val printerStateSubject: PublishSubject<Boolean>

    sealed class PrintCompletionStatus private constructor(val status: String) {
        data class PrintedOut(val printerStatus: String) : PrintCompletionStatus(printerStatus)
        data class PrintedOutNot(val printerStatus: String) : PrintCompletionStatus(printerStatus)
    }
}
