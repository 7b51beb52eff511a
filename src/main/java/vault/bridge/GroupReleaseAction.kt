/*
 * A () -> Any? callback that runs one of two actions picked by kind: branch 0 returns Unit, and
 * any other kind returns null.
 */
package vault.bridge

import android.app.Activity

class GroupReleaseAction(
    val target: Any?,
    val kind: Int,
) : () -> Any? {
    // Kind 0 releases the lease of the group keyed by target; any other kind reports the activity as fully drawn.
    override fun invoke(): Any? = if (kind == 0) {
        // A non-String target fails this cast before any lock is taken.
        val token = target as String
        synchronized(DocumentSync.lock) {
            // An unknown or already-released token throws IllegalStateException, so invoking twice
            // for one token fails.
            val session = DocumentSync.groups.remove(token) ?: throw IllegalStateException("unavailable")
            try {
                // Unregister errors are swallowed so the file lock still gets released.
                session.observer?.let { observer -> session.observerContext?.contentResolver?.unregisterContentObserver(observer) }
            } catch (_: Exception) {
            }
            // filter builds a separate key list first, so removals never change the map while it
            // is being iterated.
            DocumentSync.pendingOperations.keys
                .filter { key -> key.startsWith("$token:") }
                .forEach(DocumentSync.pendingOperations::remove)
            // finally closes the file even when lock release throws.
            try {
                session.lock.release()
            } finally {
                session.file.close()
            }
        }
        Unit
    } else {
        (target as Activity).reportFullyDrawn()
        null
    }
}
