/*
 * Stand-ins for WorkManager's public work types (work package): the states a work spec is in, the
 * outcome of an operation, and a work request (its spec and tags).
 */
package work

import model.WorkSpec

enum class WorkState { ENQUEUED, CANCELLED }

sealed class WorkResult {
    object Success : WorkResult()

    class Failure(val throwable: Throwable) : WorkResult()
}

class WorkRequest(val workSpec: WorkSpec, val tags: Set<String>)
