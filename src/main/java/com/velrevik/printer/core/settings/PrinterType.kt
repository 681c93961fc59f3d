package com.velrevik.printer.core.settings

/**
 * printerName is what SettingsActivity stores as CHOSEN_PRINTER and what the driver factories are
 * named by.
 */
sealed class PrinterType(val printerName: String) {
    object GPrint : PrinterType("GPrint")
    object Zebra : PrinterType("Zebra")
}

fun createPrinters(): List<PrinterType> = listOf(PrinterType.GPrint, PrinterType.Zebra)
