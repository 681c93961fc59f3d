/*
 * Builds the Dagger printer component when the application is created and exposes it through a
 * static property, which throws if it is read before onCreate has run.
 */
package ru.velrevik.gprinter

import android.app.Application

import ru.velrevik.gprinter.di.DaggerPrinterComponent
import ru.velrevik.gprinter.di.PrinterComponent
import ru.velrevik.gprinter.di.modules.AppModule

open class PrinterModuleApp : Application() {
    companion object {
        lateinit var printerComponent: PrinterComponent
    }

    override fun onCreate() {
        super.onCreate()
        printerComponent = DaggerPrinterComponent.builder()
            .appModule(AppModule(this))
            .build()
    }
}
