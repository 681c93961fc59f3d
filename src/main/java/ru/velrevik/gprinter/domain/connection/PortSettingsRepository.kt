/*
 * Storage contract for one set of port settings: read, update, save, remove all.
 */
package ru.velrevik.gprinter.domain.connection

interface PortSettingsRepository {
    fun get(): PortSettings

    fun update(portSettings: PortSettings)

    fun save(portSettings: PortSettings)

    fun removeAll()
}
