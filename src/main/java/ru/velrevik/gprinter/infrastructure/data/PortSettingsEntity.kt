/*
 * Room table row for port settings, where the address is the primary key and both flags default to
 * false when omitted.
 */
package ru.velrevik.gprinter.infrastructure.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "PORT_SETTINGS"
)
data class PortSettingsEntity(
    @PrimaryKey
    var address: String,
    @ColumnInfo(name = "isOpen")
    var isOpen: Boolean = false,
    @ColumnInfo(name = "isPairedDevice")
    var isPairedDevice: Boolean = false
)
