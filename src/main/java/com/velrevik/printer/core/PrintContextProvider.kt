package com.velrevik.printer.core

/**
 * Implemented by the Application, which PrintService casts to get its PrintContext.
 */
interface PrintContextProvider {
    fun printContext(): PrintContext
}
