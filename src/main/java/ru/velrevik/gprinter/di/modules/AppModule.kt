/*
 * Supplies the network state observer, built from the Application passed to the constructor and
 * the event bus the graph provides. @Singleton keeps one per component.
 */
package ru.velrevik.gprinter.di.modules

import android.app.Application

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

import ru.velrevik.gprinter.infrastructure.EventBus
import ru.velrevik.gprinter.infrastructure.NetworkStateObserver
import ru.velrevik.gprinter.infrastructure.NetworkStateObserverImpl

@Module
class AppModule(private val application: Application) {
    @Singleton
    @Provides
    fun provideNetworkStateObserver(bus: EventBus): NetworkStateObserver =
        NetworkStateObserverImpl(application, bus)
}
