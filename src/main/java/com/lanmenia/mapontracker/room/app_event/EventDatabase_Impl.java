/*
 * Implements the event database on top of Room's SQLite helpers: it owns one table, api_events,
 * and hands out a single LocalAppEventDao bound to itself. createOpenHelper wires a RoomOpenHelper
 * delegate that creates, drops, validates and opens the schema at version 1.
 * createInvalidationTracker tells Room to watch api_events so observers learn of writes.
 * clearAllTables empties that table and then compacts the file, and callers reach the data through
 * eventDao.
 */
package com.lanmenia.mapontracker.room.app_event;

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

public final class EventDatabase_Impl extends EventDatabase {
  /**
   * Cached DAO, volatile so that a thread seeing it non-null also sees a fully built object, which
   * the double-checked lock in eventDao relies on.
   */
  private volatile LocalAppEventDao _localAppEventDao;

  @Override
  public void clearAllTables() {
    // Room throws here when called on the main thread, unless main-thread queries were allowed in
    // the configuration.
    super.assertNotMainThread();
    final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      db.execSQL("DELETE FROM `api_events`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends, whether or not the delete succeeded, so the write-ahead
      // log is folded into the main file before compacting.
      db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction; if the caller had an outer transaction open,
      // endTransaction above leaves it open and the vacuum is skipped.
      if (!db.inTransaction()) {
        db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views exist, so both maps stay empty and only api_events is tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "api_events");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Version 1 is the schema version; the first hash passed after the delegate must match the one
    // written in createAllTables, because Room compares them on open to detect a changed schema.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // id is listed last but is the only key; AUTOINCREMENT stops SQLite from reusing an id,
        // even after rows are deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `api_events` (`ts` INTEGER NOT NULL, `event` TEXT NOT NULL, `action` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the schema identity, and OR REPLACE keeps it to a single row if creation
        // runs again.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '45547369d626e92422009b46504b9273')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `api_events`");
        // Callbacks are optional; each registered one is told of a destructive migration after the
        // table is dropped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) mCallbacks.get(_i)).onDestructiveMigration(db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) mCallbacks.get(_i)).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // Stores the open handle and readies the invalidation tracker before any user callback's
        // onOpen runs.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) mCallbacks.get(_i)).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Removes Room's FTS content sync triggers before a migration; this schema declares no FTS
        // tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Builds the expected shape of api_events and compares it with what the file actually
        // holds. Any difference in columns, types, nullability or key fails the open with a
        // message showing both.
        final HashMap<String, TableInfo.Column> _columnsApiEvents = new HashMap<String, TableInfo.Column>(4);
        _columnsApiEvents.put("ts", new TableInfo.Column("ts", "INTEGER", true, 0, null, 1));
        _columnsApiEvents.put("event", new TableInfo.Column("event", "TEXT", true, 0, null, 1));
        _columnsApiEvents.put("action", new TableInfo.Column("action", "TEXT", true, 0, null, 1));
        // Primary key position 1 marks id as the sole key column; the other columns use 0, meaning
        // not part of the key.
        _columnsApiEvents.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysApiEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesApiEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoApiEvents = new TableInfo("api_events", _columnsApiEvents, _foreignKeysApiEvents, _indicesApiEvents);
        final TableInfo _existingApiEvents = TableInfo.read(db, "api_events");
        if (!_infoApiEvents.equals(_existingApiEvents)) {
          return new RoomOpenHelper.ValidationResult(false, "api_events(com.lanmenia.mapontracker.room.app_event.LocalAppEvent).\n"
                  + " Expected:\n" + _infoApiEvents + "\n"
                  + " Found:\n" + _existingApiEvents);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }
    }, "45547369d626e92422009b46504b9273", "2e6cd8c8ec84a143e861122b8a6b067d");
    // The helper comes from the configured factory and uses the configured database name, with the
    // delegate above as its open callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public LocalAppEventDao eventDao() {
    // Fast path without locking once the DAO exists; the second null check inside the lock stops
    // two threads from each creating one.
    if (_localAppEventDao != null) {
      return _localAppEventDao;
    } else {
      synchronized(this) {
        if(_localAppEventDao == null) {
          _localAppEventDao = new LocalAppEventDao_Impl(this);
        }
        return _localAppEventDao;
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO to the converters it needs; the event DAO needs none, so its list is empty.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(LocalAppEventDao.class, LocalAppEventDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
