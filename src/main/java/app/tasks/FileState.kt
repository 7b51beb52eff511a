package app.tasks

import android.net.Uri

/** A media store row's state: size, modified time, favorite and trashed flags, trash expiry (seconds, 0 when none). */
data class FileState(
    val uri: Uri,
    val size: Long,
    val dateModified: Long,
    val isFavorite: Boolean,
    val isTrashed: Boolean,
    val expires: Long,
)
