/*
 * A message-only Exception whose own type lets callers catch it separately.
 */
package com.velrevik.printer.gprint.exception

class PrinterNotReadyException(message: String) : Exception(message)
