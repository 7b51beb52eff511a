package app.tasks

/** A file the caller asks source removal to trash: its document id in the tree, size and SHA-256 (hex). */
data class FileEntry(val doc: String, val size: Long, val hash: String)
