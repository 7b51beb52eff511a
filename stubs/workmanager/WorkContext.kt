/*
 * Stand-ins for WorkManager's runtime (workmanager package): the context an operation runs in
 * (database, processor, configuration, schedulers) and an in-memory work database whose dao keeps
 * specs by id, the unique name each was enqueued under, and their tags.
 */
package workmanager

import model.WorkSpec
import model.WorkSpecIdAndState
import scheduling.Scheduler

class WorkSpecDao {
    private val specs = LinkedHashMap<String, WorkSpec>()
    private val names = HashMap<String, String>()
    private val tags = HashMap<String, Set<String>>()

    @Synchronized
    fun insert(name: String, spec: WorkSpec, specTags: Set<String>) {
        specs[spec.id] = spec
        names[spec.id] = name
        tags[spec.id] = specTags
    }

    /** Replaces the spec with the same id (its name stays) and its tags. */
    @Synchronized
    fun update(spec: WorkSpec, specTags: Set<String>) {
        check(specs.containsKey(spec.id)) { "No WorkSpec with id ${spec.id}" }
        specs[spec.id] = spec
        tags[spec.id] = specTags
    }

    @Synchronized
    fun getWorkSpecsByName(name: String?): List<WorkSpecIdAndState> =
        specs.values.filter { names[it.id] == name }.map { WorkSpecIdAndState(it.id, it.state) }

    @Synchronized
    fun getWorkSpec(id: String): WorkSpec? = specs[id]

    @Synchronized
    fun delete(id: String) {
        specs.remove(id)
        names.remove(id)
        tags.remove(id)
    }
}

class WorkDatabase {
    private val dao = WorkSpecDao()

    fun workSpecDao(): WorkSpecDao = dao
}

class WorkContext(
    val workDatabase: WorkDatabase,
    val processor: Any?,
    val configuration: Any?,
    val schedulers: List<Scheduler>,
)
