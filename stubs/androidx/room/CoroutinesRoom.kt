// Stand-in for room-ktx's CoroutinesRoom.createFlow: every served room-ktx needs kotlinx-coroutines
// 1.5 or later, and the project's coroutines/ helpers fix 1.4.x. Only the member the DAOs call.
package androidx.room

import java.util.concurrent.Callable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

class CoroutinesRoom private constructor() {
    companion object {
        /**
         * Runs the query at collection and again after each change of the tables, off the
         * caller's thread.
         */
        @JvmStatic
        fun <R> createFlow(
            db: RoomDatabase,
            inTransaction: Boolean,
            tableNames: Array<String>,
            callable: Callable<R>
        ): Flow<R> = flow {
            val changes = Channel<Unit>(Channel.CONFLATED)
            val observer = object : InvalidationTracker.Observer(tableNames) {
                override fun onInvalidated(tables: MutableSet<String>) {
                    changes.offer(Unit)
                }
            }
            changes.offer(Unit)
            db.invalidationTracker.addObserver(observer)
            try {
                for (change in changes) {
                    emit(withContext(Dispatchers.IO) {
                        if (inTransaction) db.runInTransaction(callable) else callable.call()
                    })
                }
            } finally {
                db.invalidationTracker.removeObserver(observer)
            }
        }
    }
}
