/*
 * Produces a JPEG thumbnail and the duration for a video, after confining the input to an owned
 * SAF tree or to the app's files or cache directory. Validation runs before the retriever's try
 * block, so a rejected location throws. Any decode failure inside the try returns null, and a null
 * uri also returns null.
 */
package vault.bridge

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import java.io.ByteArrayOutputStream
import java.io.File

internal class VideoThumbnailTask(
    private val uri: String?,
    private val bridge: VaultBridge,
    private val maxSize: Int,
) : () -> Any? {
    override fun invoke(): Any? = if (uri == null) null else {
        val context = bridge.appContext
        val requested = Uri.parse(uri)
        if (requested.scheme == "content") {
            // Only tree URIs are accepted; the tree root is rebuilt from its ID so the ownership
            // check sees the base tree, not a document inside it.
            require(DocumentsContract.isTreeUri(requested) && requested.authority != null)
            val treeUri = DocumentsContract.buildTreeDocumentUri(
                requested.authority,
                DocumentsContract.getTreeDocumentId(requested),
            )
            val tree = treeUri.toString()
            OwnershipStore.requireTreeUri(context, tree, false)
            val document = DocumentsContract.buildDocumentUriUsingTree(
                treeUri,
                DocumentsContract.getTreeDocumentId(treeUri),
            )
            // The requested URI must be the tree's root document or a descendant that the provider
            // confirms.
            require(requested == document || DocumentsContract.isChildDocument(context.contentResolver, document, requested))
        } else {
            // Plain paths must point into the app's own files or cache directory
            require(requested.scheme == null)
            val file = File(uri)
            // Equal absolute and canonical forms reject paths that resolve elsewhere through
            // symlinks or dot segments.
            require(file.absoluteFile == file.canonicalFile && file.isFile)
            // Appending the separator stops a sibling directory such as files2 from matching the
            // files root.
            require(
                listOf(context.filesDir, context.cacheDir)
                    .any { root -> file.canonicalPath.startsWith(root.canonicalPath + File.separator) },
            )
        }
        val retriever = MediaMetadataRetriever()
        try {
            if (uri.startsWith("content://")) retriever.setDataSource(context, Uri.parse(uri))
            else retriever.setDataSource(uri)
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            // Short clips use the frame halfway through, longer ones the frame at one second
            val frame = retriever.getFrameAtTime(
                if (duration in 1L..1999L) duration * 500L else 1_000_000L,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            ) ?: retriever.frameAtTime
            frame?.let { bitmap ->
                val scale = maxSize.toFloat() / maxOf(bitmap.width, bitmap.height)
                val output = if (scale < 1f) Bitmap.createScaledBitmap(
                    bitmap,
                    maxOf(1, (bitmap.width * scale).toInt()),
                    maxOf(1, (bitmap.height * scale).toInt()),
                    true,
                ) else bitmap
                val data = ByteArrayOutputStream().also { stream ->
                    output.compress(Bitmap.CompressFormat.JPEG, 72, stream)
                }.toByteArray()
                // The scaled copy is recycled separately only when createScaledBitmap made a new
                // bitmap.
                if (output !== bitmap) output.recycle()
                bitmap.recycle()
                mapOf("jpeg" to data, "durationMs" to duration)
            }
        } catch (e: Exception) {
            null
        } finally {
            try {
                retriever.release()
            } catch (e: Exception) {
                // a failed release does not change the result
            }
        }
    }
}
