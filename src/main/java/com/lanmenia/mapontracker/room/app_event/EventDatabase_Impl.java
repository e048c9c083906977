package com.lanmenia.mapontracker.room.app_event;

import androidx.room.o_2;
import androidx.room.r0_2;
import androidx.room.t0_2;
import androidx.room.x_2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database holding the single table api_events; the table layout here, the validation at
 * onValidateSchema and the stored identity hash must all change together.
 */
public final class EventDatabase_Impl extends EventDatabase {
  private volatile LocalAppEventDao _localAppEventDao;

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final x0.b_2 db = super.getOpenHelper().i0();
    try {
      super.beginTransaction();
      // The delete runs in a transaction so a failure leaves every row in place.
      db.q("DELETE FROM `api_events`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, so the log is checkpointed even when the delete throws; VACUUM cannot run
      // inside an open SQLite transaction, so both come after endTransaction.
      db.k0("PRAGMA wal_checkpoint(FULL)").close();
      if (!db.I()) {
        db.q("VACUUM");
      }
    }
  }

  @Override
  protected x_2 createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only api_events is tracked; there are no shadow tables or views, hence the empty maps.
    return new x_2(this, _shadowTablesMap, _viewTables, "api_events");
  }

  @Override
  protected x0.c_2 createOpenHelper(o_2 config) {
    final t0_2 _openCallback = new t0_2(config, new t0_2.a_2(1) {
      @Override
      public void createAllTables(x0.b_2 db) {
        db.q("CREATE TABLE IF NOT EXISTS `api_events` (`ts` INTEGER NOT NULL, `event` TEXT NOT NULL, `action` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.q("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must equal the first hash passed to the open callback below.
        db.q("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '45547369d626e92422009b46504b9273')");
      }

      @Override
      public void dropAllTables(x0.b_2 db) {
        db.q("DROP TABLE IF EXISTS `api_events`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((r0_2.b_2) mCallbacks.get(_i)).b(db);
          }
        }
      }

      @Override
      protected void onCreate(x0.b_2 db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((r0_2.b_2) mCallbacks.get(_i)).a(db);
          }
        }
      }

      @Override
      public void onOpen(x0.b_2 db) {
        // Set before the tracker and the callbacks run, so they all see the opened database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((r0_2.b_2) mCallbacks.get(_i)).c(db);
          }
        }
      }

      @Override
      public void onPreMigrate(x0.b_2 db) {
        w0.c_2.a(db);
      }

      @Override
      protected t0_2.b_2 onValidateSchema(x0.b_2 db) {
        final HashMap<String, w0.f_2.a_2> _columnsApiEvents = new HashMap<String, w0.f_2.a_2>(4);
        // These four entries must mirror the CREATE TABLE above; any difference in type, NOT NULL
        // or key position makes validation fail.
        _columnsApiEvents.put("ts", new w0.f_2.a_2("ts", "INTEGER", true, 0, null, 1));
        _columnsApiEvents.put("event", new w0.f_2.a_2("event", "TEXT", true, 0, null, 1));
        _columnsApiEvents.put("action", new w0.f_2.a_2("action", "TEXT", true, 0, null, 1));
        _columnsApiEvents.put("id", new w0.f_2.a_2("id", "INTEGER", true, 1, null, 1));
        final HashSet<w0.f_2.b_2> _foreignKeysApiEvents = new HashSet<w0.f_2.b_2>(0);
        final HashSet<w0.f_2.d_2> _indicesApiEvents = new HashSet<w0.f_2.d_2>(0);
        final w0.f_2 _infoApiEvents = new w0.f_2("api_events", _columnsApiEvents, _foreignKeysApiEvents, _indicesApiEvents);
        final w0.f_2 _existingApiEvents = w0.f_2.a(db, "api_events");
        // On mismatch the message lists expected and found layouts, and the database is not
        // accepted.
        if (!_infoApiEvents.equals(_existingApiEvents)) {
          return new t0_2.b_2(false, "api_events(com.lanmenia.mapontracker.room.app_event.LocalAppEvent).\n"
                  + " Expected:\n" + _infoApiEvents + "\n"
                  + " Found:\n" + _existingApiEvents);
        }
        return new t0_2.b_2(true, null);
      }

      @Override
      public void onPostMigrate(x0.b_2 db) {
      }
    }, "45547369d626e92422009b46504b9273", "2e6cd8c8ec84a143e861122b8a6b067d");
    final x0.c_2.b_2 _sqliteConfig = x0.c_2.b_2.a(config.b)
        .c(config.c)
        .b(_openCallback)
        .a();
    final x0.c_2 _helper = config.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public LocalAppEventDao eventDao() {
    // The volatile field lets this lock-free read see a fully built DAO; the second check under
    // the lock stops two threads from each building one.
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
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(LocalAppEventDao.class, LocalAppEventDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
