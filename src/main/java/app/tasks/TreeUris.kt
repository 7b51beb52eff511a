package app.tasks

import android.content.Context
import android.net.Uri
import vault.bridge.OwnershipStore

/** The document trees that source removal reads. */
object TreeUris {
    /** The tree URI [value] when the app holds a persisted grant for it (a write grant too when [write]). */
    fun treeUri(context: Context, value: String, write: Boolean): Uri = OwnershipStore.requireTreeUri(context, value, write)
}
