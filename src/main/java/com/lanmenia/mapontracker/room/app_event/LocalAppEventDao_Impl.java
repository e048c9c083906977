/*
 * Implements LocalAppEventDao against the api_events table of a RoomDatabase. The constructor
 * prepares three statement holders: an insert-or-replace, a delete by id and a delete of all rows.
 * The write methods run these inside their own transactions after Room checks that no suspending
 * transaction is active. getEvents instead returns an RxJava Single that runs a select on each
 * subscription and maps every row back to a LocalAppEvent.
 */
package com.lanmenia.mapontracker.room.app_event;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class LocalAppEventDao_Impl implements LocalAppEventDao {
  /**
   * Database used for every transaction, query and statement; the adapters below are bound to it
   * too.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LocalAppEvent> __insertionAdapterOfLocalAppEvent;

  private final EntityDeletionOrUpdateAdapter<LocalAppEvent> __deletionAdapterOfLocalAppEvent;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public LocalAppEventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalAppEvent = new EntityInsertionAdapter<LocalAppEvent>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns the next id. An event with id 0 is
        // added as a new row, while one with id 5 replaces the existing row 5 because of OR
        // REPLACE.
        return "INSERT OR REPLACE INTO `api_events` (`ts`,`event`,`action`,`id`) VALUES (?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, LocalAppEvent entity) {
        statement.bindLong(1, entity.getTs());
        // Both text columns are declared NOT NULL, so a null event or action binds NULL. The
        // insert then fails with a constraint error, and insert's transaction rolls back.
        if (entity.getEvent() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getEvent());
        }
        if (entity.getAction() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getAction());
        }
        statement.bindLong(4, entity.getId());
      }
    };
    this.__deletionAdapterOfLocalAppEvent = new EntityDeletionOrUpdateAdapter<LocalAppEvent>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by id only; an entity whose id is not in the table deletes nothing.
        return "DELETE FROM `api_events` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, LocalAppEvent entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Held in a SharedSQLiteStatement so the compiled statement is reused across calls instead
        // of being prepared each time.
        final String _query = "delete FROM api_events";
        return _query;
      }
    };
  }

  @Override
  public void insert(final LocalAppEvent event) {
    // Room throws here if this is called while a suspending transaction is active.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter binds the entity and executes the insert; setTransactionSuccessful is reached
      // only if this did not throw, and otherwise endTransaction rolls back.
      __insertionAdapterOfLocalAppEvent.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<List<LocalAppEvent>> getEvents() {
    final String _sql = "select * FROM api_events";
    // Zero bind arguments, since the query takes no parameters.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Nothing runs until subscription, and each subscriber runs the callable afresh, so it sees
    // the table as it is at that moment.
    return RxRoom.createSingle(new Callable<List<LocalAppEvent>>() {
      @Override
      public List<LocalAppEvent> call() throws Exception {
        // false means the cursor is not copied into memory, and no cancellation signal is passed.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up once by name before the loop; a missing column throws
          // rather than reading a wrong index.
          final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
          final int _cursorIndexOfEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "event");
          final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          // Sized from the row count; an empty table gives an empty list, not an error.
          final List<LocalAppEvent> _result = new ArrayList<LocalAppEvent>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LocalAppEvent _item;
            final long _tmpTs;
            _tmpTs = _cursor.getLong(_cursorIndexOfTs);
            final String _tmpEvent;
            if (_cursor.isNull(_cursorIndexOfEvent)) {
              _tmpEvent = null;
            } else {
              _tmpEvent = _cursor.getString(_cursorIndexOfEvent);
            }
            final String _tmpAction;
            if (_cursor.isNull(_cursorIndexOfAction)) {
              _tmpAction = null;
            } else {
              _tmpAction = _cursor.getString(_cursorIndexOfAction);
            }
            // The constructor takes ts, event and action only, so id is set afterwards from its
            // own column.
            _item = new LocalAppEvent(_tmpTs,_tmpEvent,_tmpAction);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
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
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Borrowed before the transaction and returned in finally, so the shared statement is freed
    // even if the delete throws.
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
  public void deleteThese(final List<LocalAppEvent> events) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes each listed event by id in turn within one transaction. An empty list runs no
      // deletes, and a failure on any row rolls them all back.
      __deletionAdapterOfLocalAppEvent.handleMultiple(events);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * No converters are needed; the database's getRequiredTypeConverters reads this list.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
