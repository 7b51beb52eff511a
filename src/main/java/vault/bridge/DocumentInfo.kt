/*
 * Carries one document's URI, tree URI, id, name, MIME type, size, modified value and flags as an
 * immutable value.
 */
package vault.bridge

import android.net.Uri

data class DocumentInfo(
    val uri: Uri,
    val tree: Uri,
    val id: String,
    val name: String,
    val mime: String,
    val size: Long,
    val modified: Long,
    val flags: Long,
) {
    /**
     * Prints all eight fields under the label Node.
     */
    override fun toString(): String =
        "Node(uri=$uri, tree=$tree, id=$id, name=$name, mime=$mime, size=$size, modified=$modified, flags=$flags)"
}
