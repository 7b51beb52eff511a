/*
 * Stand-in for WorkManager's constraint tracking worker: its lock, whether its constraints are unmet
 * (then it asks to retry) and the future of its result.
 */
package androidx.work.impl.workers

import futures.SettableTask

class ConstraintTrackingWorker {
    @JvmField
    val lock = Any()

    @JvmField
    @Volatile
    var areConstraintsUnmet = false

    val future = SettableTask()
}
