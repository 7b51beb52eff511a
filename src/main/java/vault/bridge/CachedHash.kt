/*
 * Bundles a hash string with size and modified values, and equality compares all three fields.
 */
package vault.bridge

data class CachedHash(
    val size: Long,
    val modified: Long,
    val hash: String,
) {
    override fun toString(): String = "Known(size=$size, modified=$modified, hash=$hash)"
}
