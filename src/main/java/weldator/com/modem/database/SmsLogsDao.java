package weldator.com.modem.database;

import io.reactivex.Maybe;

import java.util.List;

/**
 * The SMS logs of SmsLogsTable; SmsLogsDao_Impl implements it.
 */
public interface SmsLogsDao {
    void insert(SmsLogs smsLogs);

    void update(String text, Long time);

    void deleteAll();

    Maybe<List<SmsLogs>> getAll();

    Maybe<List<SmsLogs>> getAllByNumber(String number);

    Maybe<List<SmsLogs>> getAllByReport(String report);
}
