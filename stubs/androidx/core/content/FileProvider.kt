/*
 * Stand-in for androidx.core's FileProvider (not served on Maven Central): a content provider
 * that shares files under the roots its FILE_PROVIDER_PATHS meta-data names, as
 * content://<authority>/<root name>/<relative path> URIs.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.xmlpull.v1.XmlPullParser
import java.io.File

/**
 * Unlike androidx FileProvider, which throws when attached as exported or without granted URI
 * permissions, this stub checks neither.
 */
open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    private fun file(uri: Uri): File {
        val root = roots(context!!, uri.authority!!)[uri.pathSegments.first()]
            ?: throw IllegalArgumentException("Unknown root in $uri")
        val file = File(root, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
        require(file.path.startsWith(root.path)) { "$uri leaves its root" }
        return file
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = file(uri)
        // The projection is ignored and both columns always come back, unlike androidx, which
        // returns only the requested columns.
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file.name, file.length())) }
    }

    /**
     * Only .apk files get a specific type; androidx looks the extension up in MimeTypeMap.
     */
    override fun getType(uri: Uri) = if (file(uri).name.endsWith(".apk")) "application/vnd.android.package-archive" else "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException("No external updates")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = if (file(uri).delete()) 1 else 0

    companion object {
        /** The roots of the provider with [authority], by name, from its paths resource. */
        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No provider for $authority")
            val parser = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("No FILE_PROVIDER_PATHS meta-data for $authority")
            val roots = LinkedHashMap<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Only these four tags count; external-path, which androidx accepts, is skipped
                // here.
                val base = when (parser.name) {
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    "external-files-path" -> context.getExternalFilesDir(null)
                    "external-cache-path" -> context.externalCacheDir
                    else -> null
                } ?: continue
                val name = parser.getAttributeValue(null, "name")
                roots[name] = File(base, parser.getAttributeValue(null, "path") ?: ".").canonicalFile
            }
            return roots
        }

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).entries
                .filter { path == it.value.path || path.startsWith(it.value.path + File.separator) }
                .maxByOrNull { it.value.path.length }
                ?.toPair() ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            return Uri.Builder().scheme("content").authority(authority)
                .appendPath(name).appendEncodedPath(Uri.encode(path.removePrefix(root.path).trimStart('/'), "/"))
                .build()
        }
    }
}
