/*
 * Room access to the PORT_SETTINGS table. get reads at most one row and returns null when the
 * table is empty; deleteAll empties the table.
 */
package ru.velrevik.gprinter.infrastructure.data;

import androidx.annotation.Nullable;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface PortSettingsDao {

    @Nullable
    @Query("SELECT * FROM PORT_SETTINGS LIMIT 1")
    PortSettingsEntity get();

    @Insert
    void insert(PortSettingsEntity portSettings);

    @Query("DELETE FROM PORT_SETTINGS")
    void deleteAll();
}
