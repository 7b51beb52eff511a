/*
 * Pairs a DocumentInfo with a Long value at, and data-class equality compares both.
 */
package vault.bridge

data class CachedDocument(
    val node: DocumentInfo,
    val at: Long,
) {
    override fun toString(): String = "ReadHandle(node=$node, at=$at)"
}
