package ru.velrevik.gprinter.di.modules

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

import ru.velrevik.gprinter.infrastructure.EventBus
import ru.velrevik.gprinter.infrastructure.RxEventBus

/**
 * Gives the process-wide bus, so every component that includes this module shares it.
 */
@Module
class UtilsModule {
    @Singleton
    @Provides
    fun provideEventBus(): EventBus = RxEventBus.BUS
}
