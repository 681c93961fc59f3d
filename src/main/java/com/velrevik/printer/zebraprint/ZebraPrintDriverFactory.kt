package com.velrevik.printer.zebraprint

import android.content.Context
import com.velrevik.printer.coreapi.DriverFactory
import com.velrevik.printer.coreapi.PrinterDriverApi

class ZebraPrintDriverFactory(
        private val name: String
) : DriverFactory {

    /**
     * Each call builds a new driver for the network printer at printerIp.
     */
    override fun createDriver(context: Context, printerIp: String): PrinterDriverApi {
        return ZebraPrintDriver(printerIp)
    }

    override fun name(): String {
        return name
    }
}
