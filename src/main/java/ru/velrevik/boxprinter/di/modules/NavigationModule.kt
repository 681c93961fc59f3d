/*
 * Creates one Cicerone and exposes its NavigatorHolder and Router, so navigation commands sent
 * through the router reach the navigator set on the holder.
 */
package ru.velrevik.boxprinter.di.modules

import com.github.terrakok.cicerone.Cicerone
import com.github.terrakok.cicerone.NavigatorHolder
import com.github.terrakok.cicerone.Router

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
class NavigationModule {
    /**
     * Singleton scope is what keeps the holder and the router tied to the same Cicerone.
     */
    @Singleton
    @Provides
    fun provideCicerone(): Cicerone<Router> {
        return Cicerone.create()
    }

    @Singleton
    @Provides
    fun provideNavigatorHolder(cicerone: Cicerone<Router>): NavigatorHolder {
        return cicerone.getNavigatorHolder()
    }

    @Singleton
    @Provides
    fun provideRouter(cicerone: Cicerone<Router>): Router {
        return cicerone.router
    }
}
