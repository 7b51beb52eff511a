package vault.bridge

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.provider.DocumentsContract
import java.io.File
import java.security.MessageDigest

/**
 * The unified sync folder's groups. A group is a document tree the user chose, named by its tree
 * URI; each has a private directory under no-backup storage ("ownership" records, "stage" parts,
 * the "lock" file). A lease ([GroupSession]) gives one owner the group through a file lock, and
 * the operations that need it run through [runGroupOperation].
 */
object DocumentSync {
    /** Guards [groups] and [pendingOperations]. */
    val lock = Any()

    /** The leases held now, by token. */
    val groups = HashMap<String, GroupSession>()

    /** Operations staged under a lease, keyed "<token>:<operation>"; releasing the lease drops them. */
    val pendingOperations = HashMap<String, Any>()

    private val names = Regex("[A-Za-z0-9_-]{1,128}")
    private val fileNames = Regex("[A-Za-z0-9._-]{1,255}")

    /** Operation ids, markers, hashes and generations: 1 to 128 letters, digits, '_' or '-'. */
    fun requireValidOperation(value: String) = require(names.matches(value)) { "invalid name" }

    /** A group is a content tree URI. */
    fun requireValidGroup(group: String) {
        val uri = Uri.parse(group)
        require(group.length <= 2048 && uri.scheme == "content" && uri.userInfo == null && DocumentsContract.isTreeUri(uri)) {
            "invalid group"
        }
    }

    /** The group's directory [name] (made when [create]). */
    fun resolveSyncDir(context: Context, group: String, name: String, create: Boolean): File {
        requireValidGroup(group)
        val key = MessageDigest.getInstance("SHA-256").digest(group.toByteArray()).joinToString("") { "%02x".format(it) }
        val dir = childFile(childFile(File(context.noBackupFilesDir, "unified-sync"), key), name)
        if (create && !dir.isDirectory) check(dir.mkdirs()) { "unavailable" }
        return dir
    }

    /** The file [name] right inside [dir]; a name that is not one plain path segment is refused. */
    fun childFile(dir: File, name: String): File {
        require(fileNames.matches(name) && name != "." && name != "..") { "invalid file name" }
        return File(dir, name)
    }

    /** Runs [block] holding the lease [lease] of [group], which [owner] must hold; one at a time per lease. */
    fun runGroupOperation(group: String, lease: String, owner: String, block: () -> Any?): Any? {
        val session = synchronized(lock) { groups[lease] }
        check(session != null && session.group == group && session.owner == owner) { "unavailable" }
        session.operationLock.lock()
        try {
            check(synchronized(lock) { groups[lease] } === session) { "unavailable" }
            session.changed.set(SystemClock.elapsedRealtime())
            return block()
        } finally {
            session.operationLock.unlock()
        }
    }
}
