/*
 * Immutable record pairing a document string with its hash and size.
 */
package vault.bridge

data class Item(
    val doc: String,
    val hash: String,
    val size: Long,
)
