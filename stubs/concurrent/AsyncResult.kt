/*
 * Stand-in for a listenable future: a Future whose completion runs listeners on their executors.
 */
package concurrent

import java.util.concurrent.Executor
import java.util.concurrent.Future

interface AsyncResult : Future<Any?> {
    fun addListener(listener: Runnable, executor: Executor)
}
