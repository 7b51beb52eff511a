/*
 * Holds storage helpers shared by the bridge tasks: a token-to-restore-target map that VaultTask
 * reads and clears, folder name sets, and MediaStore lookups. freeSpace validates the destination
 * before measuring, so an invalid destination fails instead of reporting space.
 */
package vault.bridge

import android.content.Context
import android.net.Uri
import android.os.StatFs
import android.provider.MediaStore
import java.util.concurrent.ConcurrentHashMap

internal object StorageUtils {
    /**
     * ConcurrentHashMap, so tasks can add, read and remove sessions from different threads.
     */
    val sessions = ConcurrentHashMap<String, RestoreNativeTarget>()
    val mediaFolders = setOf("DCIM", "Pictures", "Movies")
    val downloadFolders = setOf("Download", "Documents")

    fun freeSpace(
        context: Context,
        destinationKind: String,
        folderUriString: String?,
    ): Long {
        OwnershipStore.checkDestination(destinationKind)
        if (destinationKind == "userFolder") {
            // A userFolder destination needs a tree URI, and that URI must pass the ownership
            // check before any size is returned.
            val tree = folderUriString ?: error("Select a SAF destination")
            OwnershipStore.requireTreeUri(context, tree, true)
        }
        return StatFs(context.filesDir.absolutePath).availableBytes
    }

    /**
     * Images and videos share one relative path; downloads use their own.
     */
    fun mediaStoreUris(): List<Pair<Uri, String>> = listOf(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI to "Pictures/Backup Vault/",
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI to "Pictures/Backup Vault/",
        MediaStore.Downloads.EXTERNAL_CONTENT_URI to "Download/Backup Vault/",
    )

    /**
     * Returns true only when the query returns at least one row; a null cursor counts as false.
     */
    fun existsInFolder(
        context: Context,
        uri: Uri,
        relativePath: String,
        displayName: String,
    ): Boolean = context.contentResolver.query(
        uri,
        arrayOf(MediaStore.MediaColumns._ID),
        "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND ${MediaStore.MediaColumns.DISPLAY_NAME}=?",
        arrayOf(relativePath, displayName),
        null,
    )?.use { it.count > 0 } == true
}
