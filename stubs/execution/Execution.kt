/*
 * Stand-ins for WorkManager's execution types: the registry of running work whose listeners are
 * told when a work ends, its listener, a running work's session (its result future) and the token
 * a started work is stopped by.
 */
package execution

import futures.SettableTask
import model.WorkKey

class ExecutionRegistry {
    val lock = Any()
    val listeners = ArrayList<ExecutionListener>()
}

fun interface ExecutionListener {
    fun onExecuted(key: WorkKey, needsReschedule: Boolean)
}

class GroupSession {
    val future = SettableTask()
}

class WorkToken(val id: WorkKey)
