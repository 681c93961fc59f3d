/*
 * Maps between the domain PortSettings and the Room entity and keeps the table at a single row:
 * saving clears every row before inserting, and update does the same as save.
 */
package ru.velrevik.gprinter.infrastructure.data

import ru.velrevik.gprinter.domain.connection.PortSettings
import ru.velrevik.gprinter.domain.connection.PortSettingsRepository

class PortSettingsRepositoryImpl(
    val dao: PortSettingsDao
) : PortSettingsRepository {

    fun PortSettingsEntity.toModel(): PortSettings {
        return PortSettings(this.address, this.isOpen, this.isPairedDevice)
    }

    fun PortSettings.toEntity(): PortSettingsEntity {
        return PortSettingsEntity(this.address, this.isOpen, this.isPairedDevice)
    }

    /**
     * An empty table yields a default-constructed PortSettings instead of null.
     */
    override fun get() = dao.get()?.toModel() ?: PortSettings()

    override fun update(portSettings: PortSettings) {
        save(portSettings)
    }

    override fun save(portSettings: PortSettings) {
        dao.apply {
            deleteAll()
            insert(portSettings.toEntity())
        }
    }

    override fun removeAll() {
        dao.deleteAll()
    }
}
