/*
 * Checks two coroutine start helpers of this package against hand-made continuations.
 * startUndispatched must run a suspend block on the calling thread up to its first suspension.
 * startCancellable must route the start through the context's dispatcher and turn a throwing
 * dispatch into a failed result. A recording dispatcher keeps each dispatched block so the test
 * can run it by hand, or throws to act as one that rejects work.
 */
package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CoroutineHelpersTest {

    @Test
    fun startUndispatchedRunsInCallerThreadUpToFirstSuspension() {
        var ranOn: Thread? = null
        var suspended: Continuation<Unit>? = null
        var result: Result<Int>? = null
        startUndispatched<Unit, Int>({
            ranOn = Thread.currentThread()
            suspendCoroutine<Unit> { suspended = it }
            42
        }, Unit, Continuation(EmptyCoroutineContext) { result = it })

        assertSame(Thread.currentThread(), ranOn)
        // Null means the block stopped inside suspendCoroutine and the completion has not run yet.
        // Resuming the saved continuation lets the block return 42.
        assertNull(result)
        suspended!!.resume(Unit)
        assertEquals(42, result!!.getOrThrow())
    }

    private class Recording(private val fail: Boolean) : CoroutineDispatcher() {
        val dispatched = mutableListOf<Runnable>()
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            if (fail) throw IllegalStateException("rejected")
            dispatched.add(block)
        }
    }

    @Test
    fun startCancellableGoesThroughTheDispatcherAndReportsStartFailures() {
        val dispatcher = Recording(fail = false)
        var result: Result<Int>? = null
        startCancellable<Unit, Int>({ 7 }, Unit, Continuation(dispatcher) { result = it })
        // Nothing has run yet: the block runs only when the test runs the one queued Runnable.
        assertNull(result)
        dispatcher.dispatched.single().run()
        assertEquals(7, result!!.getOrThrow())

        startCancellable<Unit, Int>({ 7 }, Unit, Continuation(Recording(fail = true)) { result = it })
        assertEquals("rejected", result!!.exceptionOrNull()!!.message)

        var callerResult: Result<Any?>? = null
        val completion = suspend { }.createCoroutineUnintercepted(Continuation(Recording(fail = true)) { })
        // Here the started continuation's own context holds the rejecting dispatcher, and the
        // failure reaches the second continuation passed in.
        startCancellable(completion, Continuation<Any?>(EmptyCoroutineContext) { callerResult = it })
        assertEquals("rejected", callerResult!!.exceptionOrNull()!!.message)
    }
}
