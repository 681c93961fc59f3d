/*
 * Carries the DriverFactoryProvider from which printer drivers are built by name.
 */
package com.velrevik.printer.core

import com.velrevik.printer.core.utils.DriverFactoryProvider

class PrintContext(val driverFactoryProvider: DriverFactoryProvider)
