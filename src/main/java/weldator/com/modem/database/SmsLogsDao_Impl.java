/*
 * Implements SmsLogsDao on Room for the SmsLogsTable table: insert or replace one row, set the
 * report of rows matching a time, delete every row, and three queries that each return a Maybe of
 * a list. The insert adapter and the two shared statements are built once in the constructor and
 * reused. Each call acquires a statement, binds it and releases it afterwards. Writes run at once
 * inside a transaction. Each query binds its arguments when the method is called, but runs only
 * when the returned Maybe is subscribed.
 */
package weldator.com.modem.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class SmsLogsDao_Impl implements SmsLogsDao {
  /**
   * Database that every adapter and statement below is bound to, and that wraps each write in a
   * transaction.
   */
  private final RoomDatabase __db;

  /**
   * Turns one SmsLogs into the bound parameters of the insert statement.
   */
  private final EntityInsertionAdapter<SmsLogs> __insertionAdapterOfSmsLogs;

  /**
   * Reused across update calls: acquire gets the statement, and release after the transaction
   * makes it available to the next call.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdate;

  /**
   * Reused across deleteAll calls in the same acquire/release pattern as the update statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SmsLogsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSmsLogs = new EntityInsertionAdapter<SmsLogs>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so it is not stored as key 0. OR REPLACE replaces a
        // conflicting row instead of failing the insert.
        return "INSERT OR REPLACE INTO `SmsLogsTable` (`id`,`name`,`number`,`message`,`time`,`report`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SmsLogs value) {
        // Parameter indexes 1 to 6 follow the column order in the query. Each string that may be
        // null is bound with bindNull rather than passed to bindString.
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getNumber() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getNumber());
        }
        if (value.getMessage() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMessage());
        }
        stmt.bindLong(5, value.getTime());
        if (value.getReport() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getReport());
        }
      }
    };
    this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by time alone, so every row sharing that exact time gets the same
        // report.
        final String _query = "UPDATE SmsLogsTable SET report =? WHERE time = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM SmsLogsTable";
        return _query;
      }
    };
  }

  @Override
  public void insert(final SmsLogs smsLogs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
      // insert back.
      __insertionAdapterOfSmsLogs.insert(smsLogs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final String text, final Long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
    int _argIndex = 1;
    // A null time binds NULL, and time = NULL matches no row. For example, update("x", null)
    // changes nothing.
    if (text == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, text);
    }
    _argIndex = 2;
    if (time == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, time);
    }
    __db.beginTransaction();
    try {
      // The count of changed rows is returned by executeUpdateDelete but not used. Zero matches is
      // not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally, so the statement is given back even when the update throws.
      __preparedStmtOfUpdate.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row but keeps the table.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Maybe<List<SmsLogs>> getAll() {
    final String _sql = "SELECT * FROM SmsLogsTable";
    // Acquired with zero arguments. The query runs only when the Maybe is subscribed, not when
    // getAll is called.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<List<SmsLogs>>() {
      @Override
      public List<SmsLogs> call() throws Exception {
        // Runs the query with no cancellation signal, and the cursor is not copied.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once per query. A missing column throws before
          // any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
          final int _cursorIndexOfReport = CursorUtil.getColumnIndexOrThrow(_cursor, "report");
          // Sized to the row count so the list does not need to grow.
          final List<SmsLogs> _result = new ArrayList<SmsLogs>(_cursor.getCount());
          // Builds one new SmsLogs per row. NULL text columns come back as null strings, and time
          // is read as a long.
          while(_cursor.moveToNext()) {
            final SmsLogs _item;
            _item = new SmsLogs();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpNumber;
            _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            _item.setNumber(_tmpNumber);
            final String _tmpMessage;
            _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
            _item.setMessage(_tmpMessage);
            final long _tmpTime;
            _tmpTime = _cursor.getLong(_cursorIndexOfTime);
            _item.setTime(_tmpTime);
            final String _tmpReport;
            _tmpReport = _cursor.getString(_cursorIndexOfReport);
            _item.setReport(_tmpReport);
            _result.add(_item);
          }
          // An empty table gives an empty list, not null, so the Maybe always succeeds with a list
          // rather than completing empty.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The bound statement is released only when the callable is garbage collected. This lets
      // each subscription to the same Maybe run the query again.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Maybe<List<SmsLogs>> getAllByNumber(final String number) {
    // The argument is a LIKE pattern from the caller. For example, "%123" matches numbers ending
    // in 123. A null argument binds NULL and returns no rows.
    final String _sql = "SELECT * FROM SmsLogsTable WHERE number LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (number == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, number);
    }
    return Maybe.fromCallable(new Callable<List<SmsLogs>>() {
      @Override
      public List<SmsLogs> call() throws Exception {
        // Same row mapping as getAll, applied to the filtered result.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
          final int _cursorIndexOfReport = CursorUtil.getColumnIndexOrThrow(_cursor, "report");
          final List<SmsLogs> _result = new ArrayList<SmsLogs>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final SmsLogs _item;
            _item = new SmsLogs();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpNumber;
            _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            _item.setNumber(_tmpNumber);
            final String _tmpMessage;
            _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
            _item.setMessage(_tmpMessage);
            final long _tmpTime;
            _tmpTime = _cursor.getLong(_cursorIndexOfTime);
            _item.setTime(_tmpTime);
            final String _tmpReport;
            _tmpReport = _cursor.getString(_cursorIndexOfReport);
            _item.setReport(_tmpReport);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Maybe<List<SmsLogs>> getAllByReport(final String report) {
    // NOCASE makes the match ignore case, so "failed" also finds rows whose report is "Failed". A
    // null argument returns no rows.
    final String _sql = "SELECT * FROM SmsLogsTable WHERE report LIKE ? COLLATE NOCASE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (report == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, report);
    }
    return Maybe.fromCallable(new Callable<List<SmsLogs>>() {
      @Override
      public List<SmsLogs> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
          final int _cursorIndexOfReport = CursorUtil.getColumnIndexOrThrow(_cursor, "report");
          final List<SmsLogs> _result = new ArrayList<SmsLogs>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final SmsLogs _item;
            _item = new SmsLogs();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpNumber;
            _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            _item.setNumber(_tmpNumber);
            final String _tmpMessage;
            _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
            _item.setMessage(_tmpMessage);
            final long _tmpTime;
            _tmpTime = _cursor.getLong(_cursorIndexOfTime);
            _item.setTime(_tmpTime);
            final String _tmpReport;
            _tmpReport = _cursor.getString(_cursorIndexOfReport);
            _item.setReport(_tmpReport);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
