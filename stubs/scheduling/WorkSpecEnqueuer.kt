/*
 * Stand-ins for WorkManager's scheduling (scheduling package): a scheduler that is handed the
 * specs to run, and WorkSpecEnqueuer, which stores an updated spec with its tags and hands it to
 * every scheduler.
 */
package scheduling

import model.WorkSpec
import workmanager.WorkDatabase

fun interface Scheduler {
    fun schedule(spec: WorkSpec)
}

object WorkSpecEnqueuer {
    @JvmStatic
    fun enqueue(processor: Any?, database: WorkDatabase, configuration: Any?, schedulers: List<Scheduler>, spec: WorkSpec, tags: Set<String>) {
        database.workSpecDao().update(spec, tags)
        for (scheduler in schedulers) scheduler.schedule(spec)
    }
}
