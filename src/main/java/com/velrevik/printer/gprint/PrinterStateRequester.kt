/*
 * Returns the printer's current state as a GpCom.PrinterState value.
 */
package com.velrevik.printer.gprint

import com.velrevik.printer.gprint.command.GpCom

interface PrinterStateRequester {
    fun requestPrinterState(): GpCom.PrinterState
}
