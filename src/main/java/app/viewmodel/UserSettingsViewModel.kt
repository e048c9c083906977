/*
 * Holds a single in-memory User taken from the first row the DAO returns, and lets the screen edit
 * that user's working days and time range in place. saveChanges writes the user back on the io
 * scheduler. getUser has to succeed first: until then the setters do nothing through their
 * null-safe calls, the time getters return 0:0, and saveChanges fails.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import com.lanmenia.mapontracker.room.user.Day
import com.lanmenia.mapontracker.room.user.User
import com.lanmenia.mapontracker.room.user.UserDao
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.internal.operators.completable.CompletableFromAction
import io.reactivex.schedulers.Schedulers

class UserSettingsViewModel internal constructor(
    private val userDao: UserDao
) : ViewModel() {

    companion object {
        private const val PARAM_FROM_TIME = "from_time"
        private const val PARAM_TO_TIME = "to_time"
    }

    private var user: User? = null

    fun getDay(): Day? = user?.day

    /**
     * Returns 0 for the hour and 0 for the minute when there is no user or no day.
     */
    fun getFromTime() = Pair(
        first = user?.day?.fromHour ?: 0,
        second = user?.day?.fromMinute ?: 0
    )

    fun saveChanges(): Completable {
        // The user is only set by getUser, so saving before a successful load ends in this error.
        return if (user == null) {
            Completable.error(Throwable("Previous user state has been lost."))
        } else {
            // The user is read when the action runs, so any edits made before subscription are
            // included.
            CompletableFromAction {
                userDao.updateUser(user!!)
            }.subscribeOn(Schedulers.io())
        }
    }

    fun getToTime() = Pair(
        first = user?.day?.toHour ?: 0,
        second = user?.day?.toMinute ?: 0
    )

    fun setDayWorking(day: String, isWorking: Boolean) {
        val week = user?.week
        // Matching is exact and lowercase. Any other string, such as "Monday", changes nothing.
        when (day) {
            "sunday" -> week?.sunday = isWorking
            "monday" -> week?.monday = isWorking
            "tuesday" -> week?.tuesday = isWorking
            "wednesday" -> week?.wednesday = isWorking
            "thursday" -> week?.thursday = isWorking
            "friday" -> week?.friday = isWorking
            "saturday" -> week?.saturday = isWorking
        }
    }

    fun setTime(type: String, hour: Int, minute: Int) {
        // Type must be exactly "from_time" or "to_time", and any other value is ignored. Hour and
        // minute are stored without a range check.
        if (type == PARAM_FROM_TIME) {
            user?.day?.fromHour = hour
            user?.day?.fromMinute = minute
        } else if (type == PARAM_TO_TIME) {
            user?.day?.toHour = hour
            user?.day?.toMinute = minute
        }
    }

    fun getUser(): Single<User> {
        // Once a user is cached, the DAO is not queried again.
        user?.let { return Single.just(it) }
        // On an empty list, it[0] throws inside doOnSuccess. That turns into an error signal, so
        // doOnError clears the user and the Single fails.
        return userDao.users()
            .subscribeOn(Schedulers.io())
            .doOnSuccess { user = it[0] }
            .doOnError { user = null }
            .map { it[0] }
    }
}
