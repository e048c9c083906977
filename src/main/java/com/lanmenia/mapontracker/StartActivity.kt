/*
 * Routes app launch to the right first screen by checking whether any user is stored locally. The
 * user query runs on the io scheduler and its result is delivered on the main thread. At least one
 * user opens `ConnectionActivity`. An empty or null list, or a query error, opens `LoginActivity`.
 * Every route clears the task, and the subscription is disposed when the activity is destroyed.
 */
package com.lanmenia.mapontracker

import android.content.Intent
import android.os.Bundle
import com.lanmenia.mapontracker.activities.ConnectionActivity
import com.lanmenia.mapontracker.activities.LoginActivity
import com.lanmenia.mapontracker.room.user.UserDao
import com.lanmenia.mapontracker.utils.addTo
import reactive.MainScheduler
import base.BaseActivity
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class StartActivity : BaseActivity() {

    /**
     * Resolved on first use in `onCreate` through the application's `userComponent`.
     */
    private val userDao: UserDao by lazy {
        (application as Application)
            .userComponent
            .userDao()
    }

    // Disposed in onDestroy
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // `users()` is handled as a Single, with one success callback and one error callback.
        // `MainScheduler.observeForUISingle()` moves delivery to the UI thread so activities can
        // be started from the callbacks.
        userDao.users()
            .subscribeOn(Schedulers.io())
            .compose(MainScheduler.observeForUISingle())
            .subscribe(
                { users ->
                    if (null != users && users.size > 0) {
                        // For example, a list holding one user leads here; null or zero users fall
                        // to the login branch.
                        startActivity(
                            Intent(this, ConnectionActivity::class.java)
                                .also {
                                    // `CLEAR_TASK` together with `NEW_TASK` removes this activity
                                    // and anything beneath it, so Back from the next screen does
                                    // not return here.
                                    it.flags =
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                        )
                    } else {
                        startActivity(
                            Intent(this, LoginActivity::class.java)
                                .also {
                                    it.flags =
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                        )
                    }
                },
                { _ ->
                    startActivity(
                        Intent(this, LoginActivity::class.java)
                            .also {
                                // A failed query sends the user to login with the same
                                // task-clearing flags.
                                it.flags =
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                    )
                }
            ).addTo(disposables)
    }

    /**
     * Disposing cancels a query still in flight, so its callback cannot start a screen from a
     * destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()

        // Kept through onStop, so a screen left before the query completes still navigates on
        // return.
        disposables.dispose()
    }
}
