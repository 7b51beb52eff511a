/*
 * Stand-in for WorkManager's constraint tracking worker: its lock, whether its constraints changed
 * (then it asks to retry) and the future of its result.
 */
package androidx.work.impl.workers

import futures.SettableTask

class ConstraintTrackingWorker {
    @JvmField
    val f = Any()

    @JvmField
    @Volatile
    var v = false

    val future = SettableTask()
}
