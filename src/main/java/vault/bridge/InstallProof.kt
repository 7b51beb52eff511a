/*
 * Groups a path's old and new hashes and documents with a verifiedAt value.
 */
package vault.bridge

data class InstallProof(
    val tree: String,
    val path: String,
    val source: String,
    val oldHash: String?,
    val newHash: String?,
    val old: DocumentInfo?,
    val prepared: DocumentInfo?,
    val preparedParent: DocumentInfo?,
    val verifiedAt: Long,
)
