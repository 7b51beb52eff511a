/*
 * Runs one native request from the Flutter channel: the integer opcode picks an area, and inside
 * some areas request.method picks the action. Restore is done in two calls. Opening it (opcode 2)
 * validates the inputs, settles the final name under the duplicate policy, derives a SHA-256 token
 * and stores a RestoreNativeTarget in StorageUtils.sessions under that token. Finishing it (opcode
 * 3) looks up that session, publishes the partial file's current bytes into MediaStore, a SAF tree
 * or app storage, then drops the partial and the session. Most failures are rethrown as fixed
 * messages, with only the method name and exception class logged.
 */
package vault.bridge

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import app.auth.bridge.FileText
import io.flutter.plugin.common.MethodCall
import app.identity.DocumentTreeFiles
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.UUID

/**
 * Implements () -> Any? so it can be passed wherever a no-argument function returning a value is
 * expected; nothing runs at construction, all work happens in invoke.
 */
internal class BridgeCall(
    private val host: VaultBridge,
    private val request: MethodCall,
    private val opcode: Int,
) : () -> Any? {

    /**
     * Same as the primary constructor with the first two arguments swapped; it only forwards.
     */
    constructor(request: MethodCall, host: VaultBridge, opcode: Int) : this(host, request, opcode)

    /**
     * Opcodes 0 to 5 each have a branch; any other opcode falls through to the backup-folder
     * actions chosen by request.method.
     */
    override fun invoke(): Any? =
        when (opcode) {
            // Returns true once requireTreeUri accepts the tree with the flag set to true;
            // otherwise the exception propagates unchanged.
            0 -> run {
                val tree = request.argument("tree") as String? ?: error("unavailable")
                OwnershipStore.requireTreeUri(host.appContext, tree, true)
                true
            }
            1 -> StorageUtils.freeSpace(
                host.appContext,
                request.argument("kind") as String? ?: error("kind is required"),
                request.argument("userFolder") as String?,
            )
            // Starts a restore. A missing mimeType becomes application/octet-stream and a missing
            // modifiedAt becomes 0, which finish treats as "leave dates unset".
            2 -> {
                val fileId = request.argument("fileId") as String? ?: error("fileId is required")
                // Dart may send the version as any Number type, so it is widened through Number
                // and narrowed with toInt.
                val version = (request.argument("version") as Number?)?.toInt() ?: error("version is required")
                val sha256 = request.argument("sha256") as String? ?: error("sha256 is required")
                val filename = request.argument("filename") as String? ?: error("filename is required")
                val mimeType = request.argument("mimeType") as String? ?: "application/octet-stream"
                val kind = request.argument("kind") as String? ?: error("kind is required")
                val tree = request.argument("userFolder") as String?
                val policy = request.argument("duplicatePolicy") as String? ?: error("duplicatePolicy is required")
                val relativePath = request.argument("folder") as String?
                val modifiedAt = ((request.argument("modifiedAt") as Number?)?.toLong() ?: 0L)
                val result = restoreOpen(fileId, version, sha256, filename, mimeType, kind, tree, policy, relativePath, modifiedAt)
                // When the restore is skipped, token is null, partialLength is 0 and skipped is
                // true.
                mapOf(
                    "token" to result.token,
                    "partialLength" to result.partialLength,
                    "skipped" to result.skipped,
                )
            }
            3 -> {
                val token = request.argument("token") as String? ?: error("token is required")
                // Publishes the session named by the token; the channel result is always null on
                // success.
                restoreFinish(token)
                null
            }
            // Every exception from this branch, including a missing argument or an unknown method,
            // is replaced by the same message, so the cause is not passed back.
            4 ->
                try {
                    val tree = request.argument("tree") as String? ?: error("unavailable")
                    when (request.method) {
                        "inspect" -> DocumentTreeFiles.listTreeEntries(host.appContext, tree)
                        "trash" -> {
                            // The list is cast without element checks; parseEntries turns the raw
                            // maps into entries before anything is trashed.
                            val items = request.argument("items") as List<Map<String, Any>>? ?: error("unavailable")
                            DocumentTreeFiles.trashVerifiedEntries(host.appContext, tree, DocumentTreeFiles.parseEntries(items))
                        }
                        else -> error("unavailable")
                    }
                } catch (e: Exception) {
                    error("Source removal unavailable; originals were retained where verification failed.")
                }
            5 -> runSyncOperation()
            else ->
                try {
                    // Backup-folder actions. A failure logs only the method name and exception
                    // class, then rethrows a fixed message.
                    when (request.method) {
                        "check" -> {
                            val tree = host.requireStringValue(request, "tree")
                            // Unlike opcode 0, this passes false and turns any failure into a
                            // false result instead of an error.
                            try {
                                OwnershipStore.requireTreeUri(host.appContext, tree, false)
                                true
                            } catch (e: Exception) {
                                false
                            }
                        }
                        "scan" -> {
                            val tree = host.requireStringValue(request, "tree")
                            // Subfolders are scanned unless the caller explicitly sends false.
                            val includeSubfolders = request.argument("includeSubfolders") as Boolean? ?: true
                            val rootUri = OwnershipStore.requireTreeUri(host.appContext, tree, false)
                            val result = ArrayList<Any?>()
                            val rootDocumentId = DocumentsContract.getTreeDocumentId(rootUri)
                            // The walk starts at the tree's root document with an empty path
                            // prefix and depth 0, and adds its entries to result, which is
                            // returned as is.
                            FileText.scanTree(rootUri, host.appContext, includeSubfolders, result, rootDocumentId, "", 0)
                            result
                        }
                        "read" -> FileText.readRange(
                            host.appContext,
                            host.requireStringValue(request, "tree"),
                            host.requireStringValue(request, "doc"),
                            request.argument<Number>("offset")!!.toLong(),
                            request.argument<Number>("length")!!.toInt(),
                        )
                        "hash" -> FileText.fileHash(
                            host.appContext,
                            host.requireStringValue(request, "tree"),
                            host.requireStringValue(request, "doc"),
                        )
                        else -> error("unavailable")
                    }
                } catch (e: Exception) {
                    Log.w("VaultBackupFolder", "${request.method} failed: ${e.javaClass.simpleName}")
                    throw IllegalStateException("Backup folder unavailable.")
                }
        }

    /**
     * Validates a restore request and registers a session for it, or reports that it was skipped
     * because the destination already holds the name.
     */
    private fun restoreOpen(
        fileId: String,
        version: Int,
        sha256: String,
        filename: String,
        mimeType: String,
        kind: String,
        tree: String?,
        policy: String,
        relativePath: String?,
        modifiedAt: Long,
    ): RestoreOpenResult {
        val appContext: Context = host.appContext
        // The kind is checked before anything else, so an unsupported kind fails before any
        // storage access.
        OwnershipStore.requireSupportedKind(kind)
        if (kind == "userFolder") {
            checkNotNull(tree) { "Select a SAF destination" }
            OwnershipStore.requireTreeUri(appContext, tree, true)
        }
        // Any other policy string fails with IllegalArgumentException.
        require(policy == "skip" || policy == "overwrite" || policy == "keepBoth")
        // Only the part after the last forward or back slash is kept, then whitespace is trimmed
        // and trailing dots are stripped.
        val normalizedName = filename.substringAfterLast('/').substringAfterLast('\\').replace(Regex(""), "_").trim().trimEnd('.')
        // The name must still be non-empty and not a dot entry, so it cannot climb out of the
        // destination folder.
        require(normalizedName.isNotEmpty() && normalizedName != "." && normalizedName != "..") { "Invalid restore filename" }
        // Originals go back to a MediaStore folder derived from the recorded source folder, not to
        // the chosen destination.
        if (kind == "original") {
            // Strip storage-root prefixes from the recorded source folder before mapping it to a MediaStore path.
            var source = relativePath.orEmpty().replace('\\', '/').trim('/')
            // For example "/storage/emulated/0/DCIM/Camera" is trimmed to
            // "storage/emulated/0/DCIM/Camera" and then to "DCIM/Camera".
            for (prefix in listOf("storage/emulated/0/", "sdcard/")) {
                if (source.startsWith(prefix)) source = source.removePrefix(prefix)
            }
            // A folder that named only the storage root maps to no folder at all.
            source = source.let { if (it == "." || it == "storage/emulated/0" || it == "sdcard") "" else it }
            val segments = source.split(*charArrayOf())
                .map { it.replace(Regex(""), "_").trim().trimEnd('.') }
                .filter { it.isNotEmpty() && it != "." && it != ".." }
            // Only the first segment decides whether the recorded folder is reused.
            val mediaFolder = segments.firstOrNull()
            val photo = mimeType.startsWith("image/") || mimeType.startsWith("video/")
            // Images and videos use their own collections; everything else uses the generic
            // external Files collection.
            val baseUri = if (mimeType.startsWith("image/")) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else if (mimeType.startsWith("video/")) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Files.getContentUri("external")
            val known = if (photo) StorageUtils.mediaFolders else StorageUtils.downloadFolders
            val restoredBase = listOf(if (photo) "Pictures/Restored" else "Documents/Restored")
            // If the first segment is in the known list, the whole cleaned path is kept. Otherwise
            // only the last segment goes under the Restored base: segments [Foo, Bar] for a photo
            // give "Pictures/Restored/Bar/", [Foo] gives "Pictures/Restored/Foo/", and none gives
            // "Pictures/Restored/".
            val path = (if (mediaFolder != null && mediaFolder in known) segments.joinToString("/")
            else (restoredBase + (if (1 >= segments.size) segments.toList() else listOf(segments.last()))).joinToString("/")) + "/"
            // For originals, an existing file of the same name always means skipped, whatever the
            // policy; the session below is stored with "skip".
            if (StorageUtils.existsInFolder(appContext, baseUri, path, normalizedName)) return RestoreOpenResult(null, 0L, true)
            // The version and hash checks run only after the skip return, so a skipped restore is
            // never checked against them.
            require(version > 0 && Regex("").matches(sha256))
            // The inputs are concatenated without separators and hashed into a hex token. The same
            // inputs give the same token, so a repeated open reuses the same partial file and
            // reports its current length.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("$fileId$version$sha256$path$normalizedName".toByteArray())
                .joinToString("") { "%02x".format(it) }
            val parent = File(appContext.filesDir, "restore-partials").apply { mkdirs() }
            val partial = File(parent, "$digest.part")
            // Replaces any session already stored under this token.
            StorageUtils.sessions[digest] = RestoreNativeTarget(digest, partial, normalizedName, mimeType, kind, null, "skip", baseUri, path, modifiedAt)
            return RestoreOpenResult(digest, if (partial.isFile) partial.length() else 0L, false)
        }
        // Collects the names already in the destination, used only to apply the skip and keepBoth
        // policies.
        val existingNames: Set<String> = when (kind) {
            "appStorage" -> File(appContext.filesDir, "restored").list()?.toSet().orEmpty()
            "photos" -> {
                val names = LinkedHashSet<String>()
                // Names from every table and folder pair are merged, so a name in any of those
                // folders counts as taken.
                StorageUtils.mediaStoreUris().forEach { (table, folder) ->
                    appContext.contentResolver.query(
                        table,
                        arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
                        "${MediaStore.MediaColumns.RELATIVE_PATH}=?",
                        arrayOf(folder),
                        null,
                    )?.use { cursor ->
                        while (cursor.moveToNext()) {
                            names.add(cursor.getString(0))
                        }
                    }
                }
                names
            }
            else -> {
                // Only the direct children of the tree's root document are listed; subfolders are
                // not searched.
                val treeUri = Uri.parse(tree ?: error("User folder is required"))
                val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))
                val names = LinkedHashSet<String>()
                appContext.contentResolver.query(childrenUri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use { cursor ->
                    while (cursor.moveToNext()) {
                        names.add(cursor.getString(0))
                    }
                }
                names
            }
        }
        if (policy == "skip" && normalizedName in existingNames) return RestoreOpenResult(null, 0L, true)
        // Appends the first free number from 2 up. With "photo.jpg" and "photo (2).jpg" taken, the
        // result is "photo (3).jpg". A name whose only dot is at index 0 keeps it in the stem, so
        // ".notes" becomes ".notes (2)".
        val finalName = if (policy == "keepBoth" && normalizedName in existingNames) {
            val dot = normalizedName.lastIndexOf('.')
            val stem = if (dot > 0) normalizedName.substring(0, dot) else normalizedName
            val extension = if (dot > 0) normalizedName.substring(dot) else ""
            generateSequence(2) { it + 1 }.first { "$stem ($it)$extension" !in existingNames }.let { "$stem ($it)$extension" }
        } else normalizedName
        require(version > 0 && Regex("").matches(sha256))
        // The token also covers kind, the tree string and the final name, so the same file
        // restored to different places gets separate partials.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$fileId$version$sha256$kind${tree ?: ""}$finalName".toByteArray())
            .joinToString("") { "%02x".format(it) }
        val parent = File(appContext.filesDir, "restore-partials").apply { mkdirs() }
        val partial = File(parent, "$digest.part")
        // Non-original sessions carry the tree and policy but no collection or folder, and a
        // modifiedAt of 0.
        StorageUtils.sessions[digest] = RestoreNativeTarget(digest, partial, finalName, mimeType, kind, tree, policy, null, null, 0L)
        return RestoreOpenResult(digest, if (partial.isFile) partial.length() else 0L, false)
    }

    /**
     * Moves the session's partial file to its destination. The session is removed only at the end,
     * so a failure leaves it and its partial in place for another attempt.
     */
    private fun restoreFinish(token: String) {
        val appContext = host.appContext
        val target = StorageUtils.sessions[token] ?: error("Unknown restore target")
        OwnershipStore.requireSupportedKind(target.kind)
        when (target.kind) {
            "original" -> {
                val resolver = appContext.contentResolver
                val collection = checkNotNull(target.collection) { "Restore target has no collection" }
                val folder = checkNotNull(target.relativePath) { "Restore target has no folder" }
                // If a file with this name appeared in the folder since open, nothing is written,
                // but the partial and the session are still cleared below.
                if (!StorageUtils.existsInFolder(appContext, collection, folder, target.filename)) {
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, target.filename)
                        put(MediaStore.MediaColumns.MIME_TYPE, target.mimeType)
                        put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
                        // IS_PENDING 1 keeps the new item hidden from other apps until the copy
                        // succeeds and it is cleared.
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                        if (target.modifiedAt > 0) {
                            put(MediaStore.MediaColumns.DATE_MODIFIED, target.modifiedAt)
                            if (target.mimeType.startsWith("image/") || target.mimeType.startsWith("video/")) {
                                // DATE_MODIFIED is in seconds while DATE_TAKEN is in milliseconds,
                                // hence the factor of 1000.
                                put(MediaStore.MediaColumns.DATE_TAKEN, target.modifiedAt * 1000)
                            }
                        }
                    }
                    val uri = resolver.insert(collection, values) ?: error("Could not create restored file in $folder")
                    try {
                        resolver.openOutputStream(uri, "")!!.use { output -> target.partial.inputStream().use { input -> input.copyTo(output) } }
                        values.clear()
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                        resolver.update(uri, values, null, null)
                    } catch (error: Throwable) {
                        resolver.delete(uri, null, null)
                        throw error
                    }
                }
            }
            "photos" -> {
                val resolver = appContext.contentResolver
                // Overwrite removes rows with the same name from every folder whose names were
                // checked at open, not only from the folder written below.
                if (target.duplicatePolicy == "overwrite") {
                    StorageUtils.mediaStoreUris().forEach { (table, folder) ->
                        val selection = "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND ${MediaStore.MediaColumns.DISPLAY_NAME}=?"
                        appContext.contentResolver.delete(table, selection, arrayOf(folder, target.filename))
                    }
                }
                // Photos restores ignore the original folder: images and videos go to one Pictures
                // subfolder, everything else to Downloads.
                val (collection, relativePath) = when {
                    target.mimeType.startsWith("image/") -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to "Pictures/Backup Vault/"
                    target.mimeType.startsWith("video/") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to "Pictures/Backup Vault/"
                    else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI to "Download/Backup Vault/"
                }
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, target.filename)
                    put(MediaStore.MediaColumns.MIME_TYPE, target.mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val uri = resolver.insert(collection, values) ?: error("Could not create restored photo")
                try {
                    resolver.openOutputStream(uri, "")!!.use { output -> target.partial.inputStream().use { input -> input.copyTo(output) } }
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(uri, values, null, null)
                } catch (error: Throwable) {
                    resolver.delete(uri, null, null)
                    throw error
                }
            }
            "userFolder" -> {
                // Permission for the tree is checked again, since it may have changed after open.
                val treeUri = OwnershipStore.requireTreeUri(appContext, target.userFolder ?: error("Select a SAF destination"), true)
                val resolver = appContext.contentResolver
                val parent = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))
                // Every direct child with the target name is deleted, so duplicate names are all
                // removed.
                if (target.duplicatePolicy == "overwrite") {
                    val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))
                    appContext.contentResolver.query(childrenUri, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use { cursor ->
                        while (cursor.moveToNext()) {
                            if (cursor.getString(1) == target.filename) {
                                DocumentsContract.deleteDocument(appContext.contentResolver, DocumentsContract.buildDocumentUriUsingTree(treeUri, cursor.getString(0)))
                            }
                        }
                    }
                }
                // The file is written under a hidden random name and renamed only after the copy,
                // so the final name appears only once the content is complete.
                val partialName = ".vault-${UUID.randomUUID()}.part"
                val document = DocumentsContract.createDocument(resolver, parent, target.mimeType, partialName) ?: error("Could not create restore document")
                try {
                    resolver.openOutputStream(document, "")!!.use { output -> target.partial.inputStream().use { input -> input.copyTo(output) } }
                    // A null result from renameDocument is treated as failure, which deletes the
                    // temporary document in the catch.
                    DocumentsContract.renameDocument(resolver, document, target.filename) ?: error("Could not publish restore document")
                } catch (error: Throwable) { DocumentsContract.deleteDocument(resolver, document); throw error }
            }
            "appStorage" -> {
                val folder = File(appContext.filesDir, "restored").apply { mkdirs() }
                val destination = File(folder, target.filename)
                // Only overwrite removes an existing file; under skip or keepBoth, a name taken
                // since open makes the next check fail.
                if (target.duplicatePolicy == "overwrite") destination.delete()
                require(!destination.exists()) { "Restore destination already exists" }
                // The partial file is moved rather than copied, so the delete below finds nothing
                // left to remove.
                require(target.partial.renameTo(destination)) { "Could not atomically publish restored file" }
                // The file is opened in append mode only to get a descriptor for sync without
                // truncating it.
                FileOutputStream(destination, true).use { it.fd.sync() }
            }
        }
        // The partial file is removed even when nothing was written, as in the originals branch
        // when the file already existed.
        target.partial.delete()
        StorageUtils.sessions.remove(token)
    }

    /**
     * Resolves the sync group, then runs the call either directly or inside a group operation that
     * holds the lease for this owner.
     */
    private fun runSyncOperation(): Any? {
        return try {
            val rootUri = host.requireSyncArgument(request, "group")
            // These methods run without a lease; every other sync method needs the lease argument
            // and goes through runGroupOperation.
            if (request.method in setOf("bind", "acquire", "destinationAvailableBytes", "preview", "validatePreview")) {
                VaultBridge.dispatchCall(request, host, rootUri)
            } else {
                DocumentSync.runGroupOperation(rootUri, host.requireSyncArgument(request, "lease"), host.ownerId) { VaultBridge.dispatchCall(request, host, rootUri) }
            }
        } catch (error: Exception) {
            // Finds the first stack frame under the given package prefix, so the log names a
            // method and line in that package rather than in library code.
            val location = error.stackTrace.firstOrNull { it.className.startsWith("com.vpnplatform.vault") }
            val check = error.message?.takeIf { value -> Regex("").matches(value) } ?: "-"
            // Only the method, exception class, filtered message and that frame are logged, and
            // the caller receives a fixed message.
            Log.w("UnifiedSyncNative", "${request.method} failed: ${error.javaClass.simpleName} check=$check${location?.methodName}:${location?.lineNumber}")
            throw IllegalStateException("Sync folder operation unavailable.")
        }
    }

}
