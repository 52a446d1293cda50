/*
 * Implements ExaminationDAO on a RoomDatabase with prepared SQL. The constructor builds one
 * adapter for each write statement (insert, delete, update) plus a shared DELETE statement. Each
 * write method runs inside a transaction that is ended in finally, so a failure rolls back. The
 * read methods bind their query, map cursor columns by name onto new Examination objects, and
 * close the cursor and release the query in finally.
 */
package ru.caltano.psmobile.examinations;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ExaminationDAO_Impl implements ExaminationDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Examination> __insertionAdapterOfExamination;

  private final EntityDeletionOrUpdateAdapter<Examination> __deletionAdapterOfExamination;

  private final EntityDeletionOrUpdateAdapter<Examination> __updateAdapterOfExamination;

  private final SharedSQLiteStatement __preparedStmtOfNukeTable;

  public ExaminationDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfExamination = new EntityInsertionAdapter<Examination>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next autoincrement id;
        // any other id is inserted as given. OR ABORT makes a duplicate id fail the statement.
        return "INSERT OR ABORT INTO `examination` (`id`,`filename`,`sent`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Examination value) {
        stmt.bindLong(1, value.id);
        if (value.filename == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.filename);
        }
        final int _tmp;
        // SQLite has no boolean type, so sent is stored as 1 or 0.
        _tmp = value.sent ? 1 : 0;
        stmt.bindLong(3, _tmp);
      }
    };
    this.__deletionAdapterOfExamination = new EntityDeletionOrUpdateAdapter<Examination>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `examination` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Examination value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfExamination = new EntityDeletionOrUpdateAdapter<Examination>(__db) {
      @Override
      public String createQuery() {
        // The id is bound twice: position 1 sets the column and position 4 selects the row.
        // Because both get the same value, an update never moves a row to another id.
        return "UPDATE OR ABORT `examination` SET `id` = ?,`filename` = ?,`sent` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Examination value) {
        stmt.bindLong(1, value.id);
        if (value.filename == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.filename);
        }
        final int _tmp;
        _tmp = value.sent ? 1 : 0;
        stmt.bindLong(3, _tmp);
        stmt.bindLong(4, value.id);
      }
    };
    this.__preparedStmtOfNukeTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM examination";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final Examination... examinations) {
    // All examinations in one call share a transaction. If one insert fails, endTransaction runs
    // without setTransactionSuccessful and none of them are kept.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfExamination.insert(examinations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Examination examination) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes by id only: the row with that id is removed whatever its other fields hold, and an
      // unknown id deletes nothing.
      __deletionAdapterOfExamination.handle(examination);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Examination... examinations) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfExamination.handleMultiple(examinations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void nukeTable() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in finally after it
    // ends, so a later call can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfNukeTable.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfNukeTable.release(_stmt);
    }
  }

  @Override
  public List<Examination> getAll() {
    final String _sql = "SELECT * FROM examination";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "sent");
      // Rows come back in whatever order SQLite returns them, since the query has no ORDER BY. An
      // empty table gives an empty list, not null.
      final List<Examination> _result = new ArrayList<Examination>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Examination _item;
        _item = new Examination();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfFilename)) {
          _item.filename = null;
        } else {
          _item.filename = _cursor.getString(_cursorIndexOfFilename);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSent);
        // Any nonzero stored value maps to true.
        _item.sent = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Examination getByFilename(final String filename) {
    final String _sql = "SELECT * FROM examination WHERE filename is ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null filename is bound as NULL, which with IS matches rows whose filename is NULL.
    if (filename == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filename);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "sent");
      final Examination _result;
      // Only the first matching row is returned; further rows with the same filename are ignored.
      // No match returns null.
      if(_cursor.moveToFirst()) {
        _result = new Examination();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfFilename)) {
          _result.filename = null;
        } else {
          _result.filename = _cursor.getString(_cursorIndexOfFilename);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSent);
        _result.sent = _tmp != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No type converters are needed, because every field maps directly to an SQLite column type.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
