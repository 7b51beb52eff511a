/*
 * Stand-ins for the queue types: the manager of pending and active entries (and of the entries kept
 * by key), an entry with its current state, the state (its start action, the handle of its
 * participant and its key) and the participant.
 */
package queue

class QueueManager {
    val pending = HashSet<QueueEntry>()
    val active = HashSet<QueueEntry>()
    val byKey = HashMap<Int?, Any?>()

    /** An active entry announces its current state again. */
    fun refresh(entry: QueueEntry) {
        if (entry in active) entry.changeAction.run()
    }
}

class QueueEntry(val changeAction: Runnable) {
    var current: EntryState? = null
}

class EntryState(val startAction: Runnable, val handle: Handle?, private val key: Int?) {
    fun key(): Int? = key

    class Handle(val target: Any?)
}

interface Participant {
    fun isActive(): Boolean
}
