/*
 * Room entity storing one connection's settings in port_settings. Address is the primary key, so
 * addresses must be unique across rows.
 */
package ru.velrevik.gprinter.domain.connection

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "port_settings")
data class PortSettings(
    @PrimaryKey
    var address: String = "",
    @ColumnInfo(name = "is_open")
    var isOpen: Boolean = false,
    @ColumnInfo(name = "is_paired_device")
    var isPairedDevice: Boolean = false,
)
