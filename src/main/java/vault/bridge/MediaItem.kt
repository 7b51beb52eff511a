/*
 * Immutable record of one media entry's URI, size, times and flags.
 */
package vault.bridge

import android.net.Uri

data class Media(
    val uri: Uri,
    val size: Long,
    val modified: Long,
    val favorite: Boolean,
    val trashed: Boolean,
    val expires: Long,
)
