/*
 * A record that has been verified, with its document, hash, size, generation and retiring state.
 */
package vault.bridge

data class VerifiedRecord(
    val operation: String,
    val tree: String,
    val marker: String,
    val document: String,
    val parent: String,
    val hash: String,
    val size: Long,
    val verifiedAt: Long,
    val createdHere: Boolean,
    val generation: String?,
    val retiring: Boolean,
) {
    /**
     * Overrides the data-class default to print "Record(" with every field in declaration order.
     */
    override fun toString(): String =
        "Record(operation=$operation, tree=$tree, marker=$marker, document=$document, parent=$parent, " +
            "hash=$hash, size=$size, verifiedAt=$verifiedAt, createdHere=$createdHere, " +
            "generation=$generation, retiring=$retiring)"
}
