/*
 * Exposes the printer state as an Observable and defines REQUEST_ENABLE_BT with the value 2.
 */
package com.velrevik.printer.gprint

import com.velrevik.printer.gprint.command.GpCom
import io.reactivex.Observable

interface IGPrintDriver {
    fun getPrinterState(): Observable<GpCom.PrinterState>

    companion object {
        const val REQUEST_ENABLE_BT: Int = 2
    }
}
