/*
 * Binds the AppInstanceIdProvider interface to AppInstanceIdProviderImpl over SharedPreferences,
 * with one instance per component.
 */
package ru.velrevik.boxprinter.di.modules

import android.content.SharedPreferences

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

import ru.velrevik.boxprinter.infrastructure.AppInstanceIdProvider
import ru.velrevik.boxprinter.infrastructure.AppInstanceIdProviderImpl

@Module
class InfrastructureModule {

    @Singleton
    @Provides
    fun provideAppInstanceIdProvider(prefs: SharedPreferences) : AppInstanceIdProvider {
        return AppInstanceIdProviderImpl(prefs)
    }
}
