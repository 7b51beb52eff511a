/*
 * Stand-in for WorkManager's worker wrapper: the worker it runs and the future of the worker's result.
 */
package workers

import concurrent.AsyncResult
import futures.SettableTask

class WorkerWrapper(val worker: Worker) {
    val future = SettableTask()

    fun interface Worker {
        fun start(): AsyncResult
    }
}
