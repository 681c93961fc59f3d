/*
 * Provides the Dagger bindings for port settings storage. One Room database named port-settings-db
 * is shared per component. Each request builds a DAO from it and wraps that DAO in a repository.
 */
package ru.velrevik.gprinter.di.modules

import android.content.Context
import androidx.room.Room
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import ru.velrevik.gprinter.domain.connection.PortSettingsRepository
import ru.velrevik.gprinter.infrastructure.data.PortSettingsDao
import ru.velrevik.gprinter.infrastructure.data.PortSettingsDatabase
import ru.velrevik.gprinter.infrastructure.data.PortSettingsRepositoryImpl

/**
 * Модуль для источников информации
 */
@Module
class DataModule {

    /**
     * Singleton, so every consumer shares one database instance. A Context must also be bound in
     * the component for this to resolve.
     */
    @Provides
    @Singleton
    fun providePortSettingsDatabase(
        context: Context
    ): PortSettingsDatabase = Room.databaseBuilder(
        context,
        PortSettingsDatabase::class.java,
        "port-settings-db"
    ).build()

    @Provides
    fun providePortSettingsDao(
        database: PortSettingsDatabase
    ) = database.dao()

    /**
     * This binding is not scoped, so each injection creates a new repository around the DAO.
     */
    @Provides
    fun providePortSettingsRepository(
        dao: PortSettingsDao
    ): PortSettingsRepository = PortSettingsRepositoryImpl(dao)

}
