/*
 * Gives any value an SLF4J logger named after its reified type's simple name.
 */
package ru.velrevik.gprinter

import org.slf4j.Logger
import org.slf4j.LoggerFactory

inline fun <reified T> T.loggerForThis(): Logger = LoggerFactory.getLogger(T::class.java.simpleName)
