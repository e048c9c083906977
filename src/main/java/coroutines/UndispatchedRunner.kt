/*
 * Runs coroutine bodies immediately on the calling thread up to their first suspension, instead of
 * dispatching them. startUndispatched delivers the result or failure to the completion
 * continuation. undispatchedResult, for scope coroutines, returns the final value directly, throws
 * its failure, or returns COROUTINE_SUSPENDED when the outcome will arrive later through uCont.
 */
@file:JvmName("UndispatchedRunner")

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.RECOVER_STACK_TRACES
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

fun <R, T> startUndispatched(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
    // The probe may wrap completion, so every later resume uses the continuation it returns.
    val inlineCompletion = probeCoroutineCreated(completion)
    val result = try {
        val ctx = completion.context
        // The context's thread-local state is installed only for the synchronous part and restored
        // in finally, even when the block throws.
        val value = updateThreadContext(ctx, null)
        try {
            block.startCoroutineUninterceptedOrReturn(receiver, inlineCompletion)
        } finally {
            restoreThreadContext(ctx, value)
        }
    } catch (e: Throwable) {
        // a failure while starting completes the coroutine exceptionally
        inlineCompletion.resumeWithException(e)
        return
    }
    // If the block suspended, it resumes the completion itself later; an immediate result is
    // delivered here.
    if (result !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        inlineCompletion.resume(result as T)
    }
}

internal fun <T, R> ScopeCoroutine<T>.undispatchedResult(receiver: R, block: suspend R.() -> T): Any? {
    // The parent job is linked before the body runs, so cancellation and child failures are tied
    // to it from the start.
    initParentJob()
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        // A thrown exception becomes a CompletedExceptionally state, so it takes the same
        // completion path as a normal result.
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
    }
    // COMPLETING_WAITING_CHILDREN means children are still running, so the caller suspends and the
    // value comes later.
    val state = makeCompletingOnce(result)
    // still waiting for children to complete
    if (state === COMPLETING_WAITING_CHILDREN) {
        return COROUTINE_SUSPENDED
    }
    if (state is CompletedExceptionally) {
        val exception = state.cause
        val caller = uCont
        // When stack trace recovery is on and the caller is a stack frame, the exception is
        // rethrown with its trace recovered against that caller.
        throw if (RECOVER_STACK_TRACES && caller is CoroutineStackFrame)
            recoverStackTrace(exception, caller) else exception
    }
    // The final state is unboxed to the plain value.
    return state.unboxState()
}
