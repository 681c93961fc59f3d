/*
 * Result for failures not otherwise classified. The technical text adds the printer state when
 * known; a null state gives just UNKNOWN_ERROR.
 */
package ru.velrevik.gprinter.domain

import com.velrevik.printer.gprint.command.GpCom.PrinterState

class UnknownErrorLabelPrintResult(printerState: PrinterState?) : LabelPrintResult(
    technicalDescription = if (printerState == null) "UNKNOWN_ERROR" else "UNKNOWN_ERROR with printer state $printerState",
    humanReadableDescription = "Unknown error"
)
