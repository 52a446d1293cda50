/*
 * Implements ExaminationDB for Room. It supplies the open helper that creates, validates and
 * migrates the SQLite schema, an invalidation tracker for the examination table, and a lazily
 * created DAO. The RoomOpenHelper delegate creates the tables, forwards create, open and
 * destructive-migration events to registered callbacks, and on open checks the stored table
 * against the entity's columns.
 */
package ru.caltano.psmobile.examinations;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ExaminationDB_Impl extends ExaminationDB {
  /**
   * volatile lets examinationDAO read the field without locking and still see a fully built DAO
   * from another thread.
   */
  private volatile ExaminationDAO _examinationDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // AUTOINCREMENT keeps deleted ids from being handed out again. sent is NOT NULL and holds
        // the 1 or 0 the DAO binds.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `examination` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `filename` TEXT, `sent` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the schema identity hash, which RoomOpenHelper compares with the hash passed to
        // it when the database is opened.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '159c5b01029b2b325c5f5e11b2be3a2e')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs for a destructive migration: only the examination table is dropped, then the
        // callbacks are told.
        _db.execSQL("DROP TABLE IF EXISTS `examination`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set and the invalidation tracker is started before user callbacks run, so
        // the callbacks can already query through Room.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The expected columns mirror the CREATE statement: id is the NOT NULL primary key at
        // position 1, filename may be null, and sent is NOT NULL. There are no foreign keys or
        // indices.
        final HashMap<String, TableInfo.Column> _columnsExamination = new HashMap<String, TableInfo.Column>(3);
        _columnsExamination.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExamination.put("filename", new TableInfo.Column("filename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExamination.put("sent", new TableInfo.Column("sent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysExamination = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesExamination = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoExamination = new TableInfo("examination", _columnsExamination, _foreignKeysExamination, _indicesExamination);
        final TableInfo _existingExamination = TableInfo.read(_db, "examination");
        // Any difference returns a failed result whose message shows the expected and found table
        // info, and the open fails.
        if (! _infoExamination.equals(_existingExamination)) {
          return new RoomOpenHelper.ValidationResult(false, "examination(ru.caltano.psmobile.examinations.Examination).\n"
                  + " Expected:\n" + _infoExamination + "\n"
                  + " Found:\n" + _existingExamination);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "159c5b01029b2b325c5f5e11b2be3a2e", "907227b19c62b3f12bb8b16ffad11873");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the examination table is tracked; there are no FTS shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "examination");
  }

  @Override
  public void clearAllTables() {
    // Must run off the main thread. After the delete transaction ends, a full WAL checkpoint
    // writes the changes into the main file. VACUUM, which SQLite refuses inside a transaction,
    // runs only when no transaction is open.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `examination`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ExaminationDAO.class, ExaminationDAO_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public ExaminationDAO examinationDAO() {
    // The first call builds one ExaminationDAO_Impl under the lock; later calls return it without
    // locking.
    if (_examinationDAO != null) {
      return _examinationDAO;
    } else {
      synchronized(this) {
        if(_examinationDAO == null) {
          _examinationDAO = new ExaminationDAO_Impl(this);
        }
        return _examinationDAO;
      }
    }
  }
}
