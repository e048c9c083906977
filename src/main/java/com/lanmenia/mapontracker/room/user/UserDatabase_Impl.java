/*
 * Builds the users database for Room. createOpenHelper supplies the callbacks that create, drop,
 * open and validate the schema. createInvalidationTracker names the one table whose changes Room
 * reports to observers such as usersFlow, and userDao hands out a single UserDao_Impl per
 * database. clearAllTables empties that table and then compacts the file.
 */
package com.lanmenia.mapontracker.room.user;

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
public final class UserDatabase_Impl extends UserDatabase {
  /**
   * volatile, so a DAO set under the lock in userDao is seen by threads that read it without the
   * lock.
   */
  private volatile UserDao _dao;

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the delete below blocks.
    super.assertNotMainThread();
    final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      db.execSQL("DELETE FROM `users`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends, whether it succeeded or not. The checkpoint writes the
      // log back into the main file, and VACUUM runs only when no outer transaction is still open,
      // because SQLite refuses VACUUM inside one.
      db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!db.inTransaction()) {
        db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no views or shadow tables to map, so both maps are empty and only users is
    // watched.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "users");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // This version must equal the @Database version on UserDatabase; when the file on disk holds
    // another version, Room goes to migration.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Column names, types and NOT NULL flags must match onValidateSchema below and the
        // bindings in UserDao_Impl, or opening fails validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `users` (`key` TEXT NOT NULL, `trackingEnabled` INTEGER NOT NULL, `monday` INTEGER NOT NULL, `tuesday` INTEGER NOT NULL, `wednesday` INTEGER NOT NULL, `thursday` INTEGER NOT NULL, `friday` INTEGER NOT NULL, `saturday` INTEGER NOT NULL, `sunday` INTEGER NOT NULL, `fromHour` INTEGER NOT NULL, `fromMinute` INTEGER NOT NULL, `toHour` INTEGER NOT NULL, `toMinute` INTEGER NOT NULL, `synced` INTEGER NOT NULL, PRIMARY KEY(`key`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Must be the same string passed as the identity hash at the end of this delegate; Room
        // compares the two on each open.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8f6c2b9e4a1d3c5e7f9a0b2c4d6e8f10')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `users`");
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
        // The database is stored and the invalidation tracker set up before any registered
        // callback runs, so the callbacks see a ready database.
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
        // The Column arguments are name, type, not-null, primary key position, default and origin.
        // key alone has position 1, which makes it the only primary key.
        final HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(14);
        _columns.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, 1));
        _columns.put("trackingEnabled", new TableInfo.Column("trackingEnabled", "INTEGER", true, 0, null, 1));
        _columns.put("monday", new TableInfo.Column("monday", "INTEGER", true, 0, null, 1));
        _columns.put("tuesday", new TableInfo.Column("tuesday", "INTEGER", true, 0, null, 1));
        _columns.put("wednesday", new TableInfo.Column("wednesday", "INTEGER", true, 0, null, 1));
        _columns.put("thursday", new TableInfo.Column("thursday", "INTEGER", true, 0, null, 1));
        _columns.put("friday", new TableInfo.Column("friday", "INTEGER", true, 0, null, 1));
        _columns.put("saturday", new TableInfo.Column("saturday", "INTEGER", true, 0, null, 1));
        _columns.put("sunday", new TableInfo.Column("sunday", "INTEGER", true, 0, null, 1));
        _columns.put("fromHour", new TableInfo.Column("fromHour", "INTEGER", true, 0, null, 1));
        _columns.put("fromMinute", new TableInfo.Column("fromMinute", "INTEGER", true, 0, null, 1));
        _columns.put("toHour", new TableInfo.Column("toHour", "INTEGER", true, 0, null, 1));
        _columns.put("toMinute", new TableInfo.Column("toMinute", "INTEGER", true, 0, null, 1));
        _columns.put("synced", new TableInfo.Column("synced", "INTEGER", true, 0, null, 1));
        final TableInfo _info = new TableInfo("users", _columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existing = TableInfo.read(db, "users");
        // Any difference from the table on disk makes the open fail with this expected and found
        // text.
        if (!_info.equals(_existing)) {
          return new RoomOpenHelper.ValidationResult(false, "users(com.lanmenia.mapontracker.room.user.User).\n"
                  + " Expected:\n" + _info + "\n"
                  + " Found:\n" + _existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }
    }, "8f6c2b9e4a1d3c5e7f9a0b2c4d6e8f10", "1a3c5e7f9b0d2f4a6c8e0b1d3f5a7c9e");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  public UserDao userDao() {
    // Double-checked locking: the common path skips the lock, and the second check under the lock
    // keeps two threads from each creating a DAO.
    if (_dao != null) {
      return _dao;
    } else {
      synchronized(this) {
        if(_dao == null) {
          _dao = new UserDao_Impl(this);
        }
        return _dao;
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // UserDao needs no type converters, so its list is empty.
    _typeConvertersMap.put(UserDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }
}
