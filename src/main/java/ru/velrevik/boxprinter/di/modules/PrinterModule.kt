/*
 * Exposes a PrinterComponent built outside Dagger so that other providers can pull printer-side
 * objects from it.
 */
package ru.velrevik.boxprinter.di.modules

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

import ru.velrevik.gprinter.di.PrinterComponent

@Module
class PrinterModule(private val printerComponent: PrinterComponent) {
    @Singleton
    @Provides
    fun providePrinterComponent() = printerComponent
}
