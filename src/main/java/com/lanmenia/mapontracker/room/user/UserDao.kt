/*
 * Room access to the users table. It offers a one-shot list as an Rx Single, a list Flow,
 * insert-or-replace, update by key and removal of every row.
 */
package com.lanmenia.mapontracker.room.user

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Single
import kotlinx.coroutines.flow.Flow

@Dao
interface UserDao {

    @Query("SELECT * FROM users")
    fun users(): Single<List<User>>

    /**
     * Emits the list again after every change of the table.
     */
    @Query("SELECT * FROM users")
    fun usersFlow(): Flow<List<User>>

    /**
     * A user whose key already exists overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun user(user: User)

    @Update
    fun updateUser(user: User)

    @Query("DELETE FROM users")
    fun deleteAll()
}
