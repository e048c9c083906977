/*
 * Carries out LocalLocationDao against a RoomDatabase. The constructor builds three adapters once,
 * holding the SQL for insert, delete by id and delete all. Each write runs in its own transaction,
 * which commits only when the statement succeeds. The read returns a Single that queries on each
 * subscription and builds one MaponLocation per row, in id order.
 */
package com.lanmenia.mapontracker.room.location;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * Written by hand in the form Room's processor gives, as LocalAppEventDao_Impl.
 */
public final class LocalLocationDao_Impl implements LocalLocationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MaponLocation> __insertionAdapterOfMaponLocation;

  private final EntityDeletionOrUpdateAdapter<MaponLocation> __deletionAdapterOfMaponLocation;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public LocalLocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMaponLocation = new EntityInsertionAdapter<MaponLocation>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite picks the next AUTOINCREMENT key: if 4 is
        // the highest id ever used, the row gets 5. A nonzero id that already exists makes OR
        // ABORT fail the insert.
        return "INSERT OR ABORT INTO `locations` (`lat`,`lng`,`accuracy`,`speed`,`bearing`,`altitude`,`timestamp`,`id`) VALUES (?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, MaponLocation entity) {
        statement.bindDouble(1, entity.getLat());
        statement.bindDouble(2, entity.getLng());
        statement.bindDouble(3, entity.getAccuracy());
        statement.bindDouble(4, entity.getSpeed());
        statement.bindDouble(5, entity.getBearing());
        statement.bindDouble(6, entity.getAltitude());
        statement.bindLong(7, entity.getTimestamp());
        statement.bindLong(8, entity.getId());
      }
    };
    this.__deletionAdapterOfMaponLocation = new EntityDeletionOrUpdateAdapter<MaponLocation>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `locations` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, MaponLocation entity) {
        // Only the id is bound, so a row is deleted whatever the entity's other fields hold, and
        // an id not in the table deletes nothing.
        statement.bindLong(1, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM locations";
      }
    };
  }

  @Override
  public void insert(final MaponLocation location) {
    // Room's check refuses this blocking call from a coroutine inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMaponLocation.insert(location);
      // Without this mark, endTransaction rolls back, so a failed insert changes nothing.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteThese(final List<MaponLocation> locations) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every listed row is deleted in this one transaction, or none is if an exception interrupts
      // it; an empty list changes nothing.
      __deletionAdapterOfMaponLocation.handleMultiple(locations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken before the transaction and given back in finally, so later
    // calls can reuse it even after a failure.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Single<List<MaponLocation>> locations() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM locations ORDER BY id", 0);
    return RxRoom.createSingle(new Callable<List<MaponLocation>>() {
      @Override
      public List<MaponLocation> call() throws Exception {
        // The query runs on whichever thread subscribes, once per subscription.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // An empty table gives an empty list, not an error.
          final List<MaponLocation> _result = new ArrayList<MaponLocation>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // Columns are found by name, and a missing one throws; accuracy, speed and bearing are
            // read as floats, the rest as doubles or a long.
            final MaponLocation _item = new MaponLocation(
                _cursor.getDouble(CursorUtil.getColumnIndexOrThrow(_cursor, "lat")),
                _cursor.getDouble(CursorUtil.getColumnIndexOrThrow(_cursor, "lng")),
                _cursor.getFloat(CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy")),
                _cursor.getFloat(CursorUtil.getColumnIndexOrThrow(_cursor, "speed")),
                _cursor.getFloat(CursorUtil.getColumnIndexOrThrow(_cursor, "bearing")),
                _cursor.getDouble(CursorUtil.getColumnIndexOrThrow(_cursor, "altitude")),
                _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp")));
            // The id is not a constructor argument, so it is set on each item after construction.
            _item.setId(_cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id")));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is returned only when the callable is collected, so the Single stays
        // reusable until then.
        _statement.release();
      }
    });
  }
}
