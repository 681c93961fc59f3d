/*
 * Room database at schema version 1 that holds only the port settings table and exposes its DAO.
 */
package ru.velrevik.gprinter.infrastructure.data;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {PortSettingsEntity.class}, version = 1, exportSchema = false)
public abstract class PortSettingsDatabase extends RoomDatabase {

    public abstract PortSettingsDao dao();
}
