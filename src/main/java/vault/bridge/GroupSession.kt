/*
 * Holds one group lease: an open RandomAccessFile with its FileLock, a ReentrantLock, a change
 * timestamp, an optional content observer with its Context, and two staging cursor strings.
 * GroupReleaseAction unregisters the observer through observerContext, then releases lock before
 * closing file.
 */
package vault.bridge

import android.content.Context
import android.database.ContentObserver
import android.os.SystemClock
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock

data class GroupSession(
    val group: String,
    val token: String,
    val owner: String,
    val file: RandomAccessFile,
    val lock: FileLock,
    val operationLock: ReentrantLock = ReentrantLock(),
    val changed: AtomicLong = AtomicLong(SystemClock.elapsedRealtime()),
    var observer: ContentObserver? = null,
    var observerContext: Context? = null,
    var stagingCursor: String? = null,
    var privateStagingCursor: String? = null,
) {
    override fun toString(): String =
        "Lease(group=$group, token=$token, owner=$owner, file=$file, lock=$lock, operationLock=$operationLock" +
            ", changed=$changed, observer=$observer, observerContext=$observerContext, stagingCursor=$stagingCursor" +
            ", privateStagingCursor=$privateStagingCursor)"
}
