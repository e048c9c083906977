/*
 * Implements UserDao directly on Room's runtime classes. Writes go through two adapters and one
 * shared delete statement, each inside a transaction that is rolled back unless it reaches
 * setTransactionSuccessful; both adapters bind their columns through bindUser. Both reads share
 * the callable from queryUsers, which turns each cursor row into a User with its Week and Day.
 * users runs it on each subscription, and usersFlow runs it again after each change Room reports
 * for the users table.
 */
package com.lanmenia.mapontracker.room.user;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lanmenia.mapontracker.room.user.week.Week;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import kotlinx.coroutines.flow.Flow;

/**
 * Written by hand in the form Room's processor gives, as LocalAppEventDao_Impl.
 */
public final class UserDao_Impl implements UserDao {
  /**
   * This order fixes the parameter indexes bindUser uses, 1 for key through 14 for synced. The
   * insert's fourteen placeholders and the update's SET list follow the same order.
   */
  private static final String COLUMNS = "`key`,`trackingEnabled`,`monday`,`tuesday`,`wednesday`,`thursday`,`friday`,`saturday`,`sunday`,`fromHour`,`fromMinute`,`toHour`,`toMinute`,`synced`";

  private final RoomDatabase __db;

  private final EntityInsertionAdapter<User> __insertionAdapterOfUser;

  private final EntityDeletionOrUpdateAdapter<User> __updateAdapterOfUser;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `users` (" + COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, User entity) {
        bindUser(statement, entity);
      }
    };
    this.__updateAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `users` SET `key` = ?,`trackingEnabled` = ?,`monday` = ?,`tuesday` = ?,`wednesday` = ?,`thursday` = ?,`friday` = ?,`saturday` = ?,`sunday` = ?,`fromHour` = ?,`fromMinute` = ?,`toHour` = ?,`toMinute` = ?,`synced` = ? WHERE `key` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, User entity) {
        bindUser(statement, entity);
        // The fifteenth parameter is the WHERE key. bindUser also binds that key at index 1, so an
        // update never changes a row's key, and a user whose key has no row updates nothing.
        statement.bindString(15, entity.getKey());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM users";
      }
    };
  }

  /**
   * Booleans are stored as 1 or 0 and the Day fields as plain integers, so Week fills columns 3 to
   * 9 and Day fills 10 to 13 of the same row.
   */
  private static void bindUser(SupportSQLiteStatement statement, User entity) {
    statement.bindString(1, entity.getKey());
    statement.bindLong(2, entity.getTrackingEnabled() ? 1 : 0);
    final Week week = entity.getWeek();
    statement.bindLong(3, week.getMonday() ? 1 : 0);
    statement.bindLong(4, week.getTuesday() ? 1 : 0);
    statement.bindLong(5, week.getWednesday() ? 1 : 0);
    statement.bindLong(6, week.getThursday() ? 1 : 0);
    statement.bindLong(7, week.getFriday() ? 1 : 0);
    statement.bindLong(8, week.getSaturday() ? 1 : 0);
    statement.bindLong(9, week.getSunday() ? 1 : 0);
    final Day day = entity.getDay();
    statement.bindLong(10, day.getFromHour());
    statement.bindLong(11, day.getFromMinute());
    statement.bindLong(12, day.getToHour());
    statement.bindLong(13, day.getToMinute());
    statement.bindLong(14, entity.getSynced() ? 1 : 0);
  }

  @Override
  public void user(final User user) {
    // Room's check that this blocking call is not made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfUser.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      // Runs after success and after an exception alike; without the success mark, the insert is
      // rolled back.
      __db.endTransaction();
    }
  }

  @Override
  public void updateUser(final User user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfUser.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The prepared statement is shared, and the finally block releases it so the next call can
    // reuse it.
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
  public Single<List<User>> users() {
    // The callable runs on each subscription. An empty table yields an empty list, not an error.
    return RxRoom.createSingle(queryUsers());
  }

  @Override
  public Flow<List<User>> usersFlow() {
    // false runs the query outside a transaction; changes to the users table trigger another
    // emission.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"users"}, queryUsers());
  }

  private Callable<List<User>> queryUsers() {
    // Acquired once per queryUsers call, so a Flow reuses this statement each time it reruns the
    // query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM users", 0);
    return new Callable<List<User>>() {
      @Override
      public List<User> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<User> _result = new ArrayList<User>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // Columns are found by name, so their order in the table does not matter; a missing
            // column throws.
            final Week _week = new Week(flag(_cursor, "monday"), flag(_cursor, "tuesday"), flag(_cursor, "wednesday"),
                flag(_cursor, "thursday"), flag(_cursor, "friday"), flag(_cursor, "saturday"), flag(_cursor, "sunday"));
            final Day _day = new Day(number(_cursor, "fromHour"), number(_cursor, "fromMinute"),
                number(_cursor, "toHour"), number(_cursor, "toMinute"));
            _result.add(new User(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "key")),
                flag(_cursor, "trackingEnabled"), _week, _day, flag(_cursor, "synced")));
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
    };
  }

  private static int number(Cursor cursor, String column) {
    return cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, column));
  }

  private static boolean flag(Cursor cursor, String column) {
    // Any nonzero integer reads as true: 1 and 2 give true, and 0 gives false.
    return number(cursor, column) != 0;
  }
}
