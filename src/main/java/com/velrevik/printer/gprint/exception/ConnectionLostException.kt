/*
 * An Exception that carries only a message and is told apart by its type.
 */
package com.velrevik.printer.gprint.exception

class ConnectionLostException(message: String) : Exception(message)
