package com.lanmenia.mapontracker.room.app_event;

import android.database.Cursor;

import androidx.room.r0_2;
import androidx.room.s_2;
import androidx.room.u0_2;
import androidx.room.v0_2;
import androidx.room.y0_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import n6.p_2;

import w0.b_2;
import w0.c_2;

import x0.f_2;

public final class LocalAppEventDao_Impl implements LocalAppEventDao {
  private final r0_2 __db;

  private final s_2<LocalAppEvent> __insertionAdapterOfLocalAppEvent;

  private final y0_2 __preparedStmtOfDeleteAll;

  public LocalAppEventDao_Impl(r0_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalAppEvent = new s_2<LocalAppEvent>(__db) {
      @Override
      public String createQuery() {
        // nullif maps id 0 to NULL so SQLite assigns a fresh AUTOINCREMENT id; id 0 gives a new
        // row, while id 5 replaces row 5 through OR REPLACE.
        return "INSERT OR REPLACE INTO `api_events` (`ts`,`event`,`action`,`id`) VALUES (?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(f_2 statement, LocalAppEvent entity) {
        statement.T(1, entity.getTs());
        // A null event or action binds NULL into a NOT NULL column with no default, so the insert
        // aborts with a constraint error.
        if (entity.getEvent() == null) {
          statement.z(2);
        } else {
          statement.r(2, entity.getEvent());
        }
        if (entity.getAction() == null) {
          statement.z(3);
        } else {
          statement.r(3, entity.getAction());
        }
        statement.T(4, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new y0_2(__db) {
      @Override
      public String createQuery() {
        // Removes every row but leaves AUTOINCREMENT's high-water mark, so new ids keep rising.
        final String _query = "delete FROM api_events";
        return _query;
      }
    };
  }

  @Override
  public void insert(final LocalAppEvent event) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLocalAppEvent.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public p_2<List<LocalAppEvent>> getEvents() {
    // No ORDER BY, so row order is not guaranteed.
    final String _sql = "select * FROM api_events";
    // One statement object is shared by every run of call(), not built per call.
    final u0_2 _statement = u0_2.g(_sql, 0);
    return v0_2.a(new Callable<List<LocalAppEvent>>() {
      @Override
      public List<LocalAppEvent> call() throws Exception {
        final Cursor _cursor = c_2.b(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTs = b_2.e(_cursor, "ts");
          final int _cursorIndexOfEvent = b_2.e(_cursor, "event");
          final int _cursorIndexOfAction = b_2.e(_cursor, "action");
          final int _cursorIndexOfId = b_2.e(_cursor, "id");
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
            _item = new LocalAppEvent(_tmpTs,_tmpEvent,_tmpAction);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            // id is not a constructor argument, so it is set after construction.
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
        _statement.N();
      }
    });
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final f_2 _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.u();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Returned in finally, after the transaction ends, whether or not the delete threw.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
