/*
 * Details for one restore destination, including the partial file, duplicate policy and
 * modification time.
 */
package vault.bridge

import android.net.Uri

import java.io.File

internal data class RestoreNativeTarget(
    val token: String,
    val partial: File,
    val filename: String,
    val mimeType: String,
    val kind: String,
    val userFolder: String?,
    val duplicatePolicy: String,
    val collection: Uri?,
    val relativePath: String?,
    val modifiedAt: Long,
)
