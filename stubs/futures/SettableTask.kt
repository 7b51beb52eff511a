/*
 * Stand-ins for WorkManager's settable future and the state a cancelled one holds: set once, by a
 * value, by cancelling, or from another future when that one completes.
 */
package futures

import concurrent.AsyncResult
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class Cancellation(val interrupt: Boolean)

class SettableTask : AsyncResult {
    private class Failure(val cause: Throwable)

    private val done = CountDownLatch(1)
    private val listeners = ArrayList<Pair<Runnable, Executor>>()

    /** Null while pending; then the value, a [Cancellation] or the failure. */
    @Volatile
    var value: Any? = null
        private set

    private fun complete(result: Any?): Boolean {
        val waiting: List<Pair<Runnable, Executor>>
        synchronized(this) {
            if (done.count == 0L) return false
            value = result
            done.countDown()
            waiting = ArrayList(listeners)
            listeners.clear()
        }
        for ((listener, executor) in waiting) executor.execute(listener)
        return true
    }

    fun set(result: Any?): Boolean = complete(result)

    /** Completes this as [other] completes: same value, failure or cancellation. */
    fun setFrom(other: AsyncResult): Boolean {
        // Unlike Guava's AbstractFuture.setFuture, this leaves the task open to set or cancel
        // before other finishes, and cancelling this task does not cancel other.
        if (isDone) return false
        other.addListener({
            try {
                set(other.get())
            } catch (e: CancellationException) {
                cancel(false)
            } catch (e: ExecutionException) {
                complete(Failure(e.cause ?: e))
            }
        }, Runnable::run)
        return true
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean = complete(Cancellation(mayInterruptIfRunning))

    override fun isCancelled(): Boolean = value is Cancellation

    override fun isDone(): Boolean = done.count == 0L

    override fun addListener(listener: Runnable, executor: Executor) {
        synchronized(this) {
            if (!isDone) {
                listeners.add(listener to executor)
                return
            }
        }
        executor.execute(listener)
    }

    private fun result(): Any? = when (val v = value) {
        is Cancellation -> throw CancellationException("Task was cancelled.")
        is Failure -> throw ExecutionException(v.cause)
        else -> v
    }

    override fun get(): Any? {
        done.await()
        return result()
    }

    override fun get(timeout: Long, unit: TimeUnit): Any? {
        if (!done.await(timeout, unit)) throw TimeoutException()
        return result()
    }
}
