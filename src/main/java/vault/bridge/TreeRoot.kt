/*
 * Pairs a tree Uri with a DocumentInfo node.
 */
package vault.bridge

import android.net.Uri

data class TreeRoot(
    val tree: Uri,
    val node: DocumentInfo,
) {
    override fun toString(): String = "Root(tree=$tree, node=$node)"
}
