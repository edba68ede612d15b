/*
 * Room database with the SmsLogs and SmsData tables at schema version 1 and one DAO for each.
 */
package weldator.com.modem.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * With exportSchema false, Room writes no schema JSON file.
 */
@Database(entities = {SmsLogs.class, SmsData.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract SmsDataDao getSmsDataDao();

    public SmsLogsDao getSmsLogsDao() {
        // Builds a new SmsLogsDao_Impl on every call instead of having Room supply one.
        return new SmsLogsDao_Impl(this);
    }
}
