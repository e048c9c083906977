/*
 * Gives LocationDatabase its Room plumbing. On first open the helper creates the locations table
 * and records an identity hash. On later opens it checks the live table against the expected
 * columns before any DAO is used. The invalidation tracker watches that one table,
 * localLocationDao hands out one lazily built DAO, and clearAllTables empties the table and
 * compacts the file. The CREATE statement, the validated column list and the two hash strings must
 * change together.
 */
package com.lanmenia.mapontracker.room.location;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Written by hand in the form Room's processor gives, as EventDatabase_Impl: the table here, the
 * validation and the identity hash change together.
 */
public final class LocationDatabase_Impl extends LocationDatabase {
  private volatile LocalLocationDao _dao;

  @Override
  public void clearAllTables() {
    // Throws on the main thread, because the delete, checkpoint and VACUUM all block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      db.execSQL("DELETE FROM `locations`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint moves the write-ahead log into the database file and VACUUM then shrinks
      // that file; SQLite refuses VACUUM inside a transaction, so it is skipped while a caller's
      // transaction is still open.
      db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!db.inTransaction()) {
        db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views; only locations is watched for changes.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "locations");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The version 1 here matches the @Database version; a different stored version sends Room to
    // migrations or to dropAllTables.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `locations` (`lat` REAL NOT NULL, `lng` REAL NOT NULL, `accuracy` REAL NOT NULL, `speed` REAL NOT NULL, `bearing` REAL NOT NULL, `altitude` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the first hash string passed below in row 42; on a later open, a stored hash that
        // differs fails Room's integrity check.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3b5d7f9a1c3e5a7c9e1b3d5f7a9c1e3b')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `locations`");
        // Once the table is gone, each registered callback hears of the destructive migration.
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
        // The database and invalidation tracker are set before the callbacks run, so a callback
        // can already query through Room.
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
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(8);
        // Each Column gives name, type affinity, NOT NULL, primary-key position (0 for none, 1 for
        // id) and default (none); REAL holds the float columns too.
        _columns.put("lat", new TableInfo.Column("lat", "REAL", true, 0, null, 1));
        _columns.put("lng", new TableInfo.Column("lng", "REAL", true, 0, null, 1));
        _columns.put("accuracy", new TableInfo.Column("accuracy", "REAL", true, 0, null, 1));
        _columns.put("speed", new TableInfo.Column("speed", "REAL", true, 0, null, 1));
        _columns.put("bearing", new TableInfo.Column("bearing", "REAL", true, 0, null, 1));
        _columns.put("altitude", new TableInfo.Column("altitude", "REAL", true, 0, null, 1));
        _columns.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        _columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        final TableInfo _info = new TableInfo("locations", _columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existing = TableInfo.read(db, "locations");
        // Any difference in columns, types, nullability, key, foreign keys or indices fails the
        // open, with both descriptions in the message.
        if (!_info.equals(_existing)) {
          return new RoomOpenHelper.ValidationResult(false, "locations(com.lanmenia.mapontracker.room.location.MaponLocation).\n"
                  + " Expected:\n" + _info + "\n"
                  + " Found:\n" + _existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }
    }, "3b5d7f9a1c3e5a7c9e1b3d5f7a9c1e3b", "5d7f9b1d3f5b7d9f1a3c5e7b9d1f3a5c");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The factory from Room's configuration opens the file named config.name with the callback
    // above.
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  public LocalLocationDao localLocationDao() {
    // Double-checked locking on the volatile field: every caller shares one DAO, built on first
    // use.
    if (_dao != null) {
      return _dao;
    } else {
      synchronized(this) {
        if(_dao == null) {
          _dao = new LocalLocationDao_Impl(this);
        }
        return _dao;
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO needs no type converters.
    _typeConvertersMap.put(LocalLocationDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }
}
