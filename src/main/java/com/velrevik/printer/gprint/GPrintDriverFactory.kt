/*
 * Builds a new GPrintDriver, each with its own PrinterParametersStorage, on every createDriver
 * call; name() returns the name given at construction.
 */
package com.velrevik.printer.gprint

import android.content.Context
import com.velrevik.printer.coreapi.DriverFactory
import com.velrevik.printer.coreapi.PrinterDriverApi

class GPrintDriverFactory(
        private val name: String
) : DriverFactory {

    override fun createDriver(context: Context, printerIp: String): PrinterDriverApi {
        return GPrintDriver(context, PrinterParametersStorage(context))
    }

    override fun name(): String {
        return name
    }
}
