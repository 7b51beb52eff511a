// Stands in for the device's media store provider (authority "media"): rows for the files of the
// shared storage folder, kept in an in-memory SQLite table and brought up to date with the folder
// (as the media scanner would) before each use. Collections: images, video, downloads and file.
// Honours the trashed and pending match arguments, sets date_expires for trashed (30 days) and
// pending (7 days) rows, opens a row's file, maps documents of the storage provider to their media
// URI (MediaStore.getMediaUri) and answers MediaStore.createWriteRequest with a PendingIntent.
package device

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException

class MediaProvider(root: File, private val documents: ExternalStorageDocuments) : ContentProvider() {
    private val root: File = root.canonicalFile
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (${MediaColumns._ID} INTEGER PRIMARY KEY AUTOINCREMENT, ${MediaColumns.DISPLAY_NAME} TEXT, " +
            "${MediaColumns.MIME_TYPE} TEXT, ${MediaColumns.RELATIVE_PATH} TEXT, ${MediaColumns.SIZE} INTEGER, ${MediaColumns.DATE_ADDED} INTEGER, " +
            "${MediaColumns.DATE_MODIFIED} INTEGER, ${MediaColumns.DATE_TAKEN} INTEGER, ${MediaColumns.IS_PENDING} INTEGER DEFAULT 0, " +
            "${MediaColumns.IS_FAVORITE} INTEGER DEFAULT 0, ${MediaColumns.IS_TRASHED} INTEGER DEFAULT 0, ${MediaColumns.DATE_EXPIRES} INTEGER)")
        return true
    }

    override fun shutdown() = db.close()

    /** The collection a URI names ("images", "video", "downloads", "file") and the row id if it names one. */
    private fun target(uri: Uri): Pair<String, Long?> {
        val s = uri.pathSegments
        val kind = s.getOrNull(1)
        val base = if (kind == "images" || kind == "video") 3 else 2
        if (kind !in KINDS || s.size !in base..base + 1 || (base == 3 && s[2] != "media")) throw IllegalArgumentException("Unknown URL $uri")
        return kind!! to s.getOrNull(base)?.toLong()
    }

    /** The where clause and its arguments: collection, row, trashed and pending matching, then the caller's selection. */
    private fun where(uri: Uri, selection: String?, args: Array<out String>?, extras: Bundle?): Pair<String, Array<String>> {
        val (kind, id) = target(uri)
        val clauses = mutableListOf<String>()
        val values = mutableListOf<String>()
        when (kind) {
            "images" -> clauses += "${MediaColumns.MIME_TYPE} LIKE 'image/%'"
            "video" -> clauses += "${MediaColumns.MIME_TYPE} LIKE 'video/%'"
            "downloads" -> clauses += "${MediaColumns.RELATIVE_PATH} LIKE 'Download/%'"
        }
        if (id != null) { clauses += "${MediaColumns._ID}=?"; values += "$id" }
        // Trashed rows are left out unless asked for; pending rows all belong to this app, whose own are shown.
        match(extras, MediaStore.QUERY_ARG_MATCH_TRASHED, MediaColumns.IS_TRASHED, MediaStore.MATCH_EXCLUDE)?.let { clauses += it }
        match(extras, MediaStore.QUERY_ARG_MATCH_PENDING, MediaColumns.IS_PENDING, MediaStore.MATCH_INCLUDE)?.let { clauses += it }
        if (selection != null) { clauses += "($selection)"; values += args.orEmpty() }
        return clauses.joinToString(" AND ").ifEmpty { "1" } to values.toTypedArray()
    }

    private fun match(extras: Bundle?, key: String, column: String, default: Int) =
        when (extras?.getInt(key).takeIf { it != MediaStore.MATCH_DEFAULT } ?: default) {
            MediaStore.MATCH_INCLUDE -> null
            MediaStore.MATCH_ONLY -> "$column=1"
            else -> "$column=0"
        }

    private fun ids(where: Pair<String, Array<String>>) =
        db.query("files", arrayOf(MediaColumns._ID), where.first, where.second, null, null, null).use { c -> List(c.count) { c.moveToNext(); c.getLong(0) } }

    private fun fileOf(id: Long) = db.query("files", arrayOf(MediaColumns.RELATIVE_PATH, MediaColumns.DISPLAY_NAME), "${MediaColumns._ID}=?", arrayOf("$id"), null, null, null)
        .use { c -> if (c.moveToFirst()) File(root, c.getString(0) + c.getString(1)) else null }

    /** A file's relative_path: its folder under the storage root, with a trailing "/" ("" at the root). */
    private fun relativePathOf(file: File) = file.parentFile!!.relativeTo(root).invariantSeparatorsPath.let { if (it.isEmpty()) "" else "$it/" }

    /** Brings the rows up to date with the folder: new files get rows, changed files new size and time, gone files lose theirs. */
    @Synchronized private fun scan() {
        val seen = HashSet<Long>()
        for (f in root.walkTopDown().filter { it.isFile }) {
            val path = relativePathOf(f)
            val stat = ContentValues().apply { put(MediaColumns.SIZE, f.length()); put(MediaColumns.DATE_MODIFIED, f.lastModified() / 1000) }
            val id = ids("${MediaColumns.RELATIVE_PATH}=? AND ${MediaColumns.DISPLAY_NAME}=?" to arrayOf(path, f.name)).firstOrNull()
            if (id != null) db.update("files", stat, "${MediaColumns._ID}=?", arrayOf("$id"))
            seen += id ?: db.insert("files", null, stat.apply {
                put(MediaColumns.DISPLAY_NAME, f.name); put(MediaColumns.MIME_TYPE, ExternalStorageDocuments.mimeOf(f.name))
                put(MediaColumns.RELATIVE_PATH, path); put(MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            })
        }
        for (id in ids("1" to emptyArray()) - seen) db.delete("files", "${MediaColumns._ID}=?", arrayOf("$id"))
    }

    override fun query(uri: Uri, projection: Array<out String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
        scan()
        val (where, args) = where(uri, queryArgs?.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
            queryArgs?.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), queryArgs)
        return db.query("files", projection, where, args, null, null, queryArgs?.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
        query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (kind, id) = target(uri)
        require(id == null) { "Unknown URL $uri" }
        val name = values?.getAsString(MediaColumns.DISPLAY_NAME) ?: throw IllegalArgumentException("Missing display name")
        val mime = values.getAsString(MediaColumns.MIME_TYPE) ?: ExternalStorageDocuments.mimeOf(name)
        require(kind != "images" && kind != "video" || mime.startsWith(if (kind == "images") "image/" else "video/")) { "MIME type $mime cannot be inserted into $uri" }
        val path = (values.getAsString(MediaColumns.RELATIVE_PATH) ?: when {
            mime.startsWith("image/") -> "Pictures/"; mime.startsWith("video/") -> "Movies/"; else -> "Download/"
        }).trim('/') + "/"
        val allowed = when {
            kind == "downloads" -> listOf("Download")
            mime.startsWith("image/") -> listOf("DCIM", "Pictures")
            mime.startsWith("video/") -> listOf("DCIM", "Movies", "Pictures")
            else -> listOf("Download", "Documents")
        }
        require(path.substringBefore('/') in allowed) { "Primary directory ${path.substringBefore('/')} not allowed for $uri; allowed directories are $allowed" }
        val file = ExternalStorageDocuments.uniqueFile(File(root, path).apply { mkdirs() }, name)
        check(file.createNewFile()) { "Failed to create $file" }
        val now = System.currentTimeMillis() / 1000
        val pending = values.getAsInteger(MediaColumns.IS_PENDING) == 1
        val row = ContentValues().apply {
            put(MediaColumns.DISPLAY_NAME, file.name); put(MediaColumns.MIME_TYPE, mime); put(MediaColumns.RELATIVE_PATH, path)
            put(MediaColumns.SIZE, 0L); put(MediaColumns.DATE_ADDED, now); put(MediaColumns.DATE_MODIFIED, file.lastModified() / 1000)
            put(MediaColumns.DATE_TAKEN, values.getAsLong(MediaColumns.DATE_TAKEN)); put(MediaColumns.IS_PENDING, if (pending) 1 else 0)
            put(MediaColumns.IS_FAVORITE, values.getAsInteger(MediaColumns.IS_FAVORITE) ?: 0)
            if (pending) put(MediaColumns.DATE_EXPIRES, now + 7 * 86400)
        }
        return ContentUris.withAppendedId(uri, db.insert("files", null, row))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val keys = values!!.keySet()
        require(keys.all { it in FLAGS }) { "Only ${FLAGS.joinToString()} can be updated here" }
        scan()
        // Changing the trashed or pending state reaches rows in that state.
        val extras = Bundle().apply {
            if (MediaColumns.IS_TRASHED in keys) putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_INCLUDE)
            if (MediaColumns.IS_PENDING in keys) putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_INCLUDE)
        }
        val ids = ids(where(uri, selection, selectionArgs, extras))
        val now = System.currentTimeMillis() / 1000
        for (id in ids) {
            db.update("files", values, "${MediaColumns._ID}=?", arrayOf("$id"))
            if (MediaColumns.IS_TRASHED in keys || MediaColumns.IS_PENDING in keys) db.execSQL(
                "UPDATE files SET ${MediaColumns.DATE_EXPIRES} = CASE WHEN ${MediaColumns.IS_TRASHED}=1 THEN ? WHEN ${MediaColumns.IS_PENDING}=1 THEN ? END WHERE ${MediaColumns._ID}=?",
                arrayOf(now + 30 * 86400, now + 7 * 86400, id))
        }
        return ids.size
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        scan()
        val ids = ids(where(uri, selection, selectionArgs, null))
        for (id in ids) { fileOf(id)?.delete(); db.delete("files", "${MediaColumns._ID}=?", arrayOf("$id")) }
        return ids.size
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val pfdMode = ParcelFileDescriptor.parseMode(mode)
        val id = target(uri).second ?: throw FileNotFoundException("Not a single item: $uri")
        return ParcelFileDescriptor.open(fileOf(id) ?: throw FileNotFoundException("No item at $uri"), pfdMode)
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val out = Bundle()
        when (method) {
            MediaStore.GET_MEDIA_URI_CALL -> {
                val documentUri = extras!!.getParcelable(MediaStore.EXTRA_URI, Uri::class.java)!!
                require(documentUri.authority == ExternalStorageDocuments.AUTHORITY) { "Unsupported document $documentUri" }
                val file = documents.fileOf(documentUri, false)
                scan()
                val path = relativePathOf(file)
                db.query("files", arrayOf(MediaColumns._ID, MediaColumns.MIME_TYPE), "${MediaColumns.RELATIVE_PATH}=? AND ${MediaColumns.DISPLAY_NAME}=?",
                    arrayOf(path, file.name), null, null, null).use { c ->
                    if (c.moveToFirst()) {
                        val mime = c.getString(1)
                        val collection = if (mime.startsWith("image/")) MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        else if (mime.startsWith("video/")) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        else MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        out.putParcelable(MediaStore.EXTRA_URI, ContentUris.withAppendedId(collection, c.getLong(0)))
                    }
                }
            }
            MediaStore.CREATE_WRITE_REQUEST_CALL -> {
                // The user's answer to this request comes back to the activity that starts it (see DeviceParts.answerWriteRequest).
                val clip = extras!!.getParcelable(MediaStore.EXTRA_CLIP_DATA, ClipData::class.java)!!
                for (i in 0 until clip.itemCount) {
                    val id = target(clip.getItemAt(i).uri).second ?: throw IllegalArgumentException("Not a media item: ${clip.getItemAt(i).uri}")
                    if (fileOf(id) == null) throw IllegalArgumentException("No item at ${clip.getItemAt(i).uri}")
                }
                val intent = Intent(MediaStore.CREATE_WRITE_REQUEST_CALL).apply { clipData = clip }
                out.putParcelable(MediaStore.EXTRA_RESULT, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
            }
            else -> throw UnsupportedOperationException("Unsupported call: $method")
        }
        return out
    }

    override fun getType(uri: Uri): String? = target(uri).second?.let { id ->
        db.query("files", arrayOf(MediaColumns.MIME_TYPE), "${MediaColumns._ID}=?", arrayOf("$id"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
    }

    companion object {
        const val AUTHORITY = MediaStore.AUTHORITY
        private val KINDS = setOf("images", "video", "downloads", "file")
        private val FLAGS = setOf(MediaColumns.IS_PENDING, MediaColumns.IS_TRASHED, MediaColumns.IS_FAVORITE)
    }
}
