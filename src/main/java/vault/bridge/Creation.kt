/*
 * A record of one creation operation, with its sizes, timestamps and optional document.
 */
package vault.bridge

data class Creation(
    val operation: String,
    val tree: String,
    val marker: String,
    val parent: String,
    val hash: String,
    val size: Long,
    val startedAt: Long,
    val document: String?,
    val generation: String?,
)
