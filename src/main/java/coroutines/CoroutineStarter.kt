/*
 * Starts coroutines through their dispatcher in cancellable mode. Any throwable raised while
 * starting becomes an exceptional resume instead of escaping to the caller.
 */
@file:JvmName("CoroutineStarter")

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Resumes an already created continuation with Unit. If that start fails, the failure goes to
 * caller rather than to completion.
 */
fun startCancellable(completion: Continuation<Unit>, caller: Continuation<*>) {
    try {
        completion.intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (ex: Throwable) {
        // a failure while starting is passed on to the caller
        caller.resumeWithException(ex)
    }
}

fun <R, T> startCancellable(
    block: suspend R.() -> T,
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) {
    try {
        // The coroutine is created without an interceptor and then intercepted, so its first step
        // runs through the context's dispatcher. onCancellation is passed along to that resume.
        block.createCoroutineUnintercepted(receiver, completion).intercepted()
            .resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        // a failure while starting completes the coroutine exceptionally
        completion.resumeWithException(e)
    }
}
