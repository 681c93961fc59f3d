package com.velrevik.printer.core.utils

import android.content.Context
import com.velrevik.printer.coreapi.DriverFactory
import com.velrevik.printer.coreapi.PrinterDriverApi

class DriverFactoryProvider(private val factories: List<DriverFactory>) {

    /**
     * Builds a driver with the factory whose name() equals name.
     */
    fun getDriver(name: String, context: Context, printerIp: String): PrinterDriverApi {
        return factories.first { it.name() == name }.createDriver(context, printerIp)
    }
}
