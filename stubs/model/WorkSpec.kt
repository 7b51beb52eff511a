/*
 * Stand-ins for WorkManager's work spec model (model package): a spec (id, worker, repeat
 * interval, state) and the id-and-state row that a query by unique name gives.
 */
package model

import work.WorkState

data class WorkSpec(
    val id: String,
    val workerClassName: String,
    val intervalDuration: Long = 0L,
    val state: WorkState = WorkState.ENQUEUED,
) {
    fun isPeriodic(): Boolean = intervalDuration != 0L

    companion object {
        /**
         * The copy of [source] with the given values, as Kotlin's copy with defaults: a value is
         * taken only where its bit in [mask] is clear (bit 0 id, bit 1 state, bit 2 worker);
         * the remaining arguments stand for fields this stand-in does not hold.
         */
        @JvmStatic
        fun create(
            source: WorkSpec, id: String?, state: WorkState?, workerClassName: String?, input: Any?,
            runAttemptCount: Int, initialDelay: Long, generation: Int, periodCount: Int,
            lastEnqueueTime: Long, stopReason: Int, mask: Int,
        ): WorkSpec = source.copy(
            id = if (mask and 1 == 0) id!! else source.id,
            state = if (mask and 2 == 0) state!! else source.state,
            workerClassName = if (mask and 4 == 0) workerClassName!! else source.workerClassName,
        )
    }
}

data class WorkSpecIdAndState(val id: String, val state: WorkState)
