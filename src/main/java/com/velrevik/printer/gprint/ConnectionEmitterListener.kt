/*
 * Turns connection and state callbacks into events on the RxJava emitter behind the driver's
 * connect() observable. A connection first sends the driver's repair bytes and then emits Ready. A
 * lost connection, or an OFFLINE state, ends the stream with an error. Once the subscriber has
 * disposed the emitter, every callback is ignored.
 */
package com.velrevik.printer.gprint

import com.velrevik.printer.coreapi.PrinterDriverApi.PrinterReadyState
import com.velrevik.printer.gprint.callback.ConnectionListener
import com.velrevik.printer.gprint.command.GpCom

import io.reactivex.ObservableEmitter

internal class ConnectionEmitterListener(
    private val driver: GPrintDriver,
    private val emitter: ObservableEmitter<PrinterReadyState>
) : ConnectionListener {


    override fun onConnectionChanged(connected: Boolean, cause: Throwable) {

        if (!emitter.isDisposed) {

            if (connected) {
                driver.repairPrinterAfter()
                emitter.onNext(PrinterReadyState.Ready("Connected"))
            } else {
                driver.logger.info(cause.message)
                emitter.onError(Exception(cause.message))
            }
        }
    }

    override fun onStateChanged(printerState: GpCom.PrinterState) {
        if (!emitter.isDisposed) {

            // The device state is queried for the log line even when printerState is not OFFLINE;
            // only OFFLINE ends the stream.
            val state = driver.printerStateRequester.requestPrinterState()
            driver.logger.info("On printer state changed: ${state.message}")
            if (printerState == GpCom.PrinterState.OFFLINE) {
                emitter.onError(Exception("Printer state is: ${state.message}"))
            }

        }
    }


}
