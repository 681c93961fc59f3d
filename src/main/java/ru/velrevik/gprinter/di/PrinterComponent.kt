/*
 * Declares the component's two entry points and its two modules. @Singleton lets the scoped
 * provides methods in those modules keep one instance per component.
 */
package ru.velrevik.gprinter.di

import dagger.Component

import javax.inject.Singleton

import ru.velrevik.gprinter.di.modules.AppModule
import ru.velrevik.gprinter.di.modules.UtilsModule
import ru.velrevik.gprinter.infrastructure.EventBus
import ru.velrevik.gprinter.infrastructure.NetworkStateObserver

@Singleton
@Component(modules = [AppModule::class, UtilsModule::class])
interface PrinterComponent {

    fun bus(): EventBus

    fun networkStateObserver(): NetworkStateObserver
}
