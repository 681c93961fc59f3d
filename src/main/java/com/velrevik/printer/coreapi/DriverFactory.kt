/*
 * Creates printer drivers bound to a printer IP, and names itself.
 */
package com.velrevik.printer.coreapi

import android.content.Context

interface DriverFactory {
    fun createDriver(context: Context, printerIp: String): PrinterDriverApi
    fun name(): String
}
