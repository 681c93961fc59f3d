/*
 * Builds the port settings database, DAO and repository through DataModule, then checks on a
 * worker thread that the repository keeps a single settings row. An empty store reads as the
 * default PortSettings, save and update each replace the whole row, and removeAll returns it to
 * the default.
 */
package ru.velrevik.gprinter.infrastructure.data

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.velrevik.gprinter.di.modules.DataModule
import ru.velrevik.gprinter.domain.connection.PortSettings

@RunWith(RobolectricTestRunner::class)
class PortSettingsRepositoryTest {
    @Test
    fun repositoryKeepsOneRowOfPortSettings() {
        val module = DataModule()
        val database = module.providePortSettingsDatabase(RuntimeEnvironment.getApplication())
        val repository = module.providePortSettingsRepository(module.providePortSettingsDao(database))
        // Room refuses queries on the main thread.
        Executors.newSingleThreadExecutor().submit {
            assertEquals(PortSettings(), repository.get())
            repository.save(PortSettings("AA:BB", isOpen = true))
            // Update replaces every field, so the isOpen set by the save above is gone.
            repository.update(PortSettings("CC:DD", isPairedDevice = true))
            assertEquals(PortSettings("CC:DD", isPairedDevice = true), repository.get())
            repository.save(PortSettings("CC:DD", isOpen = true))
            assertEquals(PortSettings("CC:DD", isOpen = true), repository.get())
            repository.removeAll()
            assertEquals(PortSettings(), repository.get())
        }.get(20, TimeUnit.SECONDS)
        database.close()
    }
}
