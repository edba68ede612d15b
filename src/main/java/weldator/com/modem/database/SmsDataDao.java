/*
 * Reads, upserts and deletes rows of the SmsData table.
 */
package weldator.com.modem.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import io.reactivex.Maybe;

import java.util.List;

@Dao
public interface SmsDataDao {
    /**
     * When subscribed, the Maybe emits the whole table as one list.
     */
    @Query("SELECT * FROM SmsData")
    Maybe<List<SmsData>> getAll();

    /**
     * REPLACE overwrites a row whose id already exists, so saving a list again updates its rows.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<SmsData> smsData);

    @Delete
    void delete(List<SmsData> smsData);
}
