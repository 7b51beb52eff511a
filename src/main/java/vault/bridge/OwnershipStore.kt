/*
 * Keeps two small JSON records per operation in the group's "ownership" sync directory: a pending
 * creation record (".intent.json") and a verified record. saveVerified takes a generation from a
 * matching pending record or from an unchanged own record. commit later rewrites an own record
 * that is at least 30 days old as retiring, but only while the pending record still matches it.
 * discard then deletes both files, and only for a retiring record. Reads apply strict per-version
 * schema checks and turn any failure into IllegalStateException("unavailable"), while writes use
 * AtomicFile with fsync, an 8192-byte cap and a read-back comparison.
 */
package vault.bridge

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import java.io.File
import java.io.FileInputStream
import org.json.JSONObject

/**
 * Holds no fields, so every call rereads the files it needs.
 */
object OwnershipStore {

    /**
     * Returns six paths: the verified record, its ".bak" and its ".new", then the same three for
     * the pending record. create=false leaves the directory alone, and none of the paths is
     * checked for existence.
     */
    fun listCandidateFiles(
        context: Context,
        group: String,
        operation: String,
    ): List<File> {
        val candidates = mutableListOf<File>()
        for (pending in booleanArrayOf(false, true)) {
            val base = ownershipFile(context, group, operation, create = false, pending = pending)
            candidates += base
            candidates += File(base.path + ".bak")
            candidates += File(base.path + ".new")
        }
        return candidates
    }

    fun hasTempFiles(
        context: Context,
        group: String,
        operation: String,
    ): Boolean {
        // These are the sibling names AtomicFile uses while a write is unfinished or was cut off,
        // so commit and discard refuse to run while any of them exists.
        return listCandidateFiles(context, group, operation).any {
            (it.name.endsWith(".bak") || it.name.endsWith(".new")) && it.exists()
        }
    }

    fun saveVerified(
        context: Context,
        group: String,
        operation: String,
        tree: String,
        marker: String,
        document: String,
        parent: String,
        hash: String,
        size: Long,
        knownCreator: Boolean,
    ) {
        // create=true builds the ownership directory first, and readVerified then throws if an
        // existing verified file is malformed, so a corrupt record blocks any new save.
        val target = ownershipFile(context, group, operation, create = true, pending = false)
        val existing = readVerified(context, group, operation)
        // A retiring record can only be removed through discard, never overwritten.
        if (existing?.retiring == true) {
            throw IllegalArgumentException("Failed requirement.")
        }
        // The record counts as preserved only when it was created here and every field matches;
        // the same hash with a different size gives false.
        val preserving = existing != null &&
            existing.createdHere &&
            existing.tree == tree &&
            existing.marker == marker &&
            existing.document == document &&
            existing.parent == parent &&
            existing.hash == hash &&
            existing.size == size
        // A matching pending record supplies the generation; otherwise an unchanged own record keeps its own.
        val pending = if (knownCreator) loadPendingRecord(context, group, operation) else null
        // Example: the pending hash differs and the record is not preserved, so generation is null
        // and toJson writes version 2.
        val generation = when {
            pending != null && pending.tree == tree && pending.marker == marker && pending.document == document &&
                pending.parent == parent && pending.hash == hash && pending.size == size -> pending.generation
            preserving -> existing?.generation
            else -> null
        }
        // verifiedAt is always now, so each save restarts the 30-day wait that commit enforces,
        // and retiring is always false here.
        val record = VerifiedRecord(
            operation, tree, marker, document, parent, hash, size,
            System.currentTimeMillis(), knownCreator || preserving, generation, false,
        )
        writeJsonAtomic(target, toJson(record))
    }

    fun discard(context: Context, group: String, operation: String) {
        // The order of checks matters: no leftover temp files, a readable record (a missing one
        // throws IllegalStateException), the record is retiring, and no staged ".part" file
        // remains.
        if (hasTempFiles(context, group, operation)) throw IllegalArgumentException("Failed requirement.")
        val record = readVerified(context, group, operation) ?: throw IllegalStateException("unavailable")
        if (!record.retiring) throw IllegalArgumentException("Failed requirement.")
        if (DocumentSync.childFile(DocumentSync.resolveSyncDir(context, group, "stage", create = false), "$operation.part").exists()) {
            throw IllegalArgumentException("Failed requirement.")
        }
        // A missing pending record is accepted, while an existing one must share the generation
        // and match every field.
        val pending = loadPendingRecord(context, group, operation)
        if (pending != null && (
            pending.generation != record.generation ||
                !recordMatches(context, group, operation, record.tree, record.marker, record.document, record.parent, record.hash, record.size)
            )
        ) {
            throw IllegalArgumentException("Failed requirement.")
        }
        // The pending file is removed and the directory synced before the verified file goes;
        // after a crash between the two steps, the retiring record remains and a rerun passes with
        // no pending record.
        syncDirectory(context, group)
        val pendingFile = ownershipFile(context, group, operation, create = false, pending = true)
        if (pendingFile.exists() && !pendingFile.delete()) throw IllegalArgumentException("Failed requirement.")
        syncDirectory(context, group)
        if (!ownershipFile(context, group, operation, create = false, pending = false).delete()) {
            throw IllegalArgumentException("Failed requirement.")
        }
        syncDirectory(context, group)
    }

    fun commit(context: Context, group: String, retired: VerifiedRecord) {
        val operation = retired.operation
        // The record passed in must equal the one now on disk and must have been created here.
        if (hasTempFiles(context, group, operation)) throw IllegalArgumentException("Failed requirement.")
        val current = readVerified(context, group, operation)
        if (current != retired || !retired.createdHere) throw IllegalArgumentException("Failed requirement.")
        // The record must have been verified at least 30 days ago.
        if (retired.verifiedAt > System.currentTimeMillis() - 2592000000L) {
            throw IllegalArgumentException("Failed requirement.")
        }
        val stage = DocumentSync.childFile(DocumentSync.resolveSyncDir(context, group, "stage", create = false), "$operation.part")
        if (stage.exists()) throw IllegalArgumentException("Failed requirement.")
        // A record that is already retiring returns without a write, so a repeated commit changes
        // nothing once the checks pass.
        if (retired.retiring) return

        // A missing pending record throws IllegalStateException, not IllegalArgumentException.
        val pending = loadPendingRecord(context, group, operation) ?: throw IllegalStateException("unavailable")
        // The pending record must not have started after verification; for example startedAt 1000
        // with verifiedAt 900 is rejected. recordMatches rereads the pending file from disk.
        if (pending.generation != retired.generation ||
            pending.startedAt > retired.verifiedAt ||
            !recordMatches(context, group, operation, retired.tree, retired.marker, retired.document, retired.parent, retired.hash, retired.size)
        ) {
            throw IllegalArgumentException("Failed requirement.")
        }
        val target = ownershipFile(context, group, operation, create = false, pending = false)
        // Every field, including verifiedAt, is kept and retiring is set, so toJson writes version
        // 4 with a generation that may be JSON null.
        writeJsonAtomic(
            target,
            toJson(
                VerifiedRecord(
                    operation, retired.tree, retired.marker, retired.document, retired.parent,
                    retired.hash, retired.size, retired.verifiedAt, retired.createdHere,
                    retired.generation, true,
                ),
            ),
        )
        syncDirectory(context, group)
    }

    fun readVerified(
        context: Context,
        group: String,
        operation: String,
    ): VerifiedRecord? {
        val file = ownershipFile(context, group, operation, create = false, pending = false)
        return try {
            // Returns null only when neither the file nor its ".bak" exists; every other problem
            // ends in the catch below.
            val json = readJsonFile(file) ?: return null
            // The comparisons are with Int literals, so a version stored as a string or as 1.0
            // fails.
            val version = json.get("version")
            require(version == 1 || version == 2 || version == 3 || version == 4)
            val required = setOf("version", "operation", "tree", "marker", "document", "parent", "hash", "size", "verified_at") +
                if (version == 1) emptySet() else setOf("created_here")
            val fields = required +
                (if (version == 3 || version == 4) setOf("generation") else emptySet()) +
                (if (version == 4) setOf("retiring") else emptySet())
            // The key set must match exactly, with nothing extra and nothing missing: 9 keys for
            // version 1, 10 for version 2, 11 for version 3 and 12 for version 4.
            require(json.keys().asSequence().toSet() == fields)
            // Version 1 has no created_here key and is read as not created here.
            val createdHere = when (version) {
                1 -> false
                else -> json.get("created_here") as? Boolean ?: throw IllegalArgumentException("Failed requirement.")
            }
            // Only version 4 may store generation as JSON null; version 2 always reads as null.
            val generation = when {
                version == 3 || (version == 4 && json.get("generation") !== JSONObject.NULL) ->
                    getNonEmptyString(json, "generation").also { DocumentSync.requireValidOperation(it) }
                else -> null
            }
            val retiring = version == 4
            // Version 4 and retiring go together, and version 4 must also hold retiring=true and
            // created_here=true.
            require(!retiring || (json.get("retiring") == true && createdHere))
            val record = VerifiedRecord(
                getNonEmptyString(json, "operation"),
                getNonEmptyString(json, "tree"),
                getNonEmptyString(json, "marker"),
                getNonEmptyString(json, "document"),
                getNonEmptyString(json, "parent"),
                getNonEmptyString(json, "hash"),
                getLongField(json, "size"),
                getLongField(json, "verified_at"),
                createdHere,
                generation,
                retiring,
            )
            require(record.operation == operation)
            // The range is inclusive: 0 up to 2^40 bytes.
            require(record.size in 0..(1L shl 40))
            require(record.verifiedAt > 0)
            DocumentSync.requireValidOperation(record.marker)
            DocumentSync.requireValidOperation(record.hash)
            record
        } catch (_: Exception) {
            throw IllegalStateException("unavailable")
        }
    }

    fun savePending(context: Context, group: String, creation: Creation) {
        // All fields are checked before anything is written; the operation name is checked inside
        // ownershipFile.
        DocumentSync.requireValidOperation(creation.marker)
        DocumentSync.requireValidOperation(creation.hash)
        require(creation.tree.isNotEmpty() && creation.parent.isNotEmpty())
        require(creation.size in 0..(1L shl 40))
        require(creation.startedAt > 0)
        require(creation.document == null || creation.document.isNotEmpty())
        creation.generation?.let { DocumentSync.requireValidOperation(it) }
        // Version 1 has no generation key and version 2 has one; a document not yet known is
        // stored as JSON null.
        val json = JSONObject()
            .put("version", if (creation.generation == null) 1 else 2)
            .put("operation", creation.operation)
            .put("tree", creation.tree)
            .put("marker", creation.marker)
            .put("parent", creation.parent)
            .put("hash", creation.hash)
            .put("size", creation.size)
            .put("started_at", creation.startedAt)
            .put("document", creation.document ?: JSONObject.NULL)
        creation.generation?.let { json.put("generation", it) }
        writeJsonAtomic(
            ownershipFile(context, group, creation.operation, create = true, pending = true),
            json,
        )
    }

    fun loadPendingRecord(
        context: Context,
        group: String,
        operation: String,
    ): Creation? {
        return try {
            val file = ownershipFile(context, group, operation, create = false, pending = true)
            val json = readJsonFile(file) ?: return null
            val version = json.get("version")
            require(version == 1 || version == 2)
            // The keys must be exactly baseFields, plus generation for version 2.
            require(json.keys().asSequence().toSet() == baseFields +
                (if (version == 2) setOf("generation") else emptySet()))
            val generation = when (version) {
                2 -> getNonEmptyString(json, "generation").also { DocumentSync.requireValidOperation(it) }
                else -> null
            }
            // The document must be JSON null or a non-empty string; the empty string and other
            // types are rejected.
            require(json.get("document") === JSONObject.NULL ||
                (json.get("document") is String && (json.get("document") as String).isNotEmpty()))
            val record = Creation(
                getNonEmptyString(json, "operation"),
                getNonEmptyString(json, "tree"),
                getNonEmptyString(json, "marker"),
                getNonEmptyString(json, "parent"),
                getNonEmptyString(json, "hash"),
                getLongField(json, "size"),
                getLongField(json, "started_at"),
                json.get("document").let { if (it === JSONObject.NULL) null else it as String },
                generation,
            )
            require(record.operation == operation)
            require(record.size in 0..(1L shl 40))
            require(record.startedAt > 0)
            DocumentSync.requireValidOperation(record.marker)
            DocumentSync.requireValidOperation(record.hash)
            record
        } catch (_: Exception) {
            throw IllegalStateException("unavailable")
        }
    }

    // Pending records live beside the verified one, with an ".intent" suffix before ".json".
    private fun ownershipFile(
        context: Context,
        group: String,
        operation: String,
        create: Boolean,
        pending: Boolean,
    ): File {
        // The group and operation are checked before they become part of a path.
        DocumentSync.requireValidGroup(group)
        DocumentSync.requireValidOperation(operation)
        val dir = DocumentSync.resolveSyncDir(context, group, "ownership", create)
        // For operation "abc" this gives "abc.json" or "abc.intent.json".
        return DocumentSync.childFile(dir, "$operation${if (pending) ".intent" else ""}.json").also {
            DocumentSync.childFile(dir, it.name)
            DocumentSync.childFile(dir, it.name + ".new")
            DocumentSync.childFile(dir, it.name + ".bak")
        }
    }

    fun requireTreeUri(context: Context, value: String, write: Boolean): Uri {
        val uri = Uri.parse(value)
        // The value must use the content scheme, have no user info and be a document tree URI.
        require(uri.scheme == "content" && uri.userInfo == null &&
            DocumentsContract.isTreeUri(uri))
        // A persisted grant must exist for exactly this URI, with read access and, when write is
        // true, write access too.
        val granted = context.contentResolver.persistedUriPermissions.any {
            it.uri == uri && it.isReadPermission && (!write || it.isWritePermission)
        }
        require(granted)
        return uri
    }

    private fun writeJsonAtomic(file: File, json: JSONObject) {
        val atomic = AtomicFile(file)
        val parent = file.parentFile!!
        // A directory that cannot be listed throws "unavailable".
        val children = parent.listFiles() ?: throw IllegalStateException("unavailable")
        // Once the directory holds 20000 entries, only existing files can still be rewritten.
        require(children.size < 20000 || file.exists())
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        // This cap equals the readCapped limit, so anything written here can be read back.
        require(bytes.size <= 8192)
        val stream = atomic.startWrite()
        try {
            stream.write(bytes)
            // The data is flushed to disk before finishWrite makes the new content current.
            stream.fd.sync()
            atomic.finishWrite(stream)
        } catch (error: Exception) {
            // failWrite drops the partial write, and the original error is rethrown.
            atomic.failWrite(stream)
            throw error
        }
        // After a finished write, neither side file may remain.
        require(!File(file.path + ".new").exists() && !File(file.path + ".bak").exists())
        DocumentSync.childFile(parent, file.name)
        // Read the file back and make sure it holds exactly what was written.
        require(file.isFile && file.inputStream().use { readCapped(it) }.contentEquals(bytes))
    }

    private fun readJsonFile(file: File): JSONObject? {
        if (!file.exists() && !File(file.path + ".bak").exists()) return null
        // AtomicFile.openRead restores the ".bak" copy when one exists; malformed JSON throws
        // JSONException, which the callers catch.
        val bytes = AtomicFile(file).openRead().use { readCapped(it) }
        return JSONObject(String(bytes, Charsets.UTF_8))
    }

    // Reads the whole stream, rejecting empty content or content longer than the limit.
    private fun readCapped(input: FileInputStream): ByteArray {
        val limit = 8192
        // The buffer is one byte longer than the limit, so an 8193-byte file fills it and fails
        // the count check.
        val buffer = ByteArray(limit + 1)
        var count = 0
        while (count < buffer.size) {
            val read = input.read(buffer, count, buffer.size - count)
            if (read < 0) break
            // A zero-byte read is rejected because it would keep the loop spinning without
            // progress.
            require(read > 0)
            count += read
        }
        require(count in 1..limit)
        return buffer.copyOf(count)
    }

    /** The restore destinations: MediaStore originals and photos, a user folder, app storage. */
    fun requireSupportedKind(kind: String) {
        // The match is case-sensitive, and any other value throws IllegalArgumentException with
        // this message.
        require(kind == "original" || kind == "photos" || kind == "userFolder" || kind == "appStorage") { "Unsupported restore destination" }
    }

    fun checkDestination(value: String) {
        // Only two of the four kinds accepted by requireSupportedKind pass this check.
        require(value == "appStorage" || value == "userFolder") { "Select a SAF destination" }
    }

    private fun getNonEmptyString(json: JSONObject, field: String): String {
        val value = json.get(field)
        // JSON null, numbers and empty strings are all rejected.
        require(value is String && value.isNotEmpty())
        return value
    }

    private fun getLongField(json: JSONObject, field: String): Long {
        val value = json.get(field)
        // Whole numbers parsed by JSONObject arrive as Int or Long, so decimals and strings are
        // rejected.
        require(value is Int || value is Long)
        return (value as Number).toLong()
    }

    private fun syncDirectory(context: Context, group: String) {
        val dir = DocumentSync.resolveSyncDir(context, group, "ownership", create = false)
        // O_NOFOLLOW makes the open fail when the last path part is a symlink, and fstat then
        // confirms the target is a directory.
        val fd = Os.open(dir.absolutePath, OsConstants.O_RDONLY or OsConstants.O_NOFOLLOW or
            OsConstants.O_NONBLOCK or OsConstants.O_CLOEXEC, 0)
        try {
            val stat = Os.fstat(fd)
            require(OsConstants.S_ISDIR(stat.st_mode))
            // fsync on the directory makes the renames and deletes inside it durable; the
            // descriptor is closed even when a step throws.
            Os.fsync(fd)
        } finally {
            Os.close(fd)
        }
    }

    fun recordMatches(context: Context, group: String, operation: String, tree: String, marker: String, document: String, parent: String, hash: String, size: Long): Boolean {
        // Returns false when there is no pending record; a pending document that is still null
        // never matches the given string.
        val pending = loadPendingRecord(context, group, operation) ?: return false
        return pending.tree == tree && pending.marker == marker && pending.document == document &&
            pending.parent == parent && pending.hash == hash && pending.size == size
    }

    private fun toJson(record: VerifiedRecord): JSONObject {
        // Version 1 is never written: retiring gives version 4, otherwise version 3 with a
        // generation and version 2 without.
        val version = if (record.retiring) 4 else if (record.generation == null) 2 else 3
        return JSONObject()
            .put("version", version)
            .put("created_here", record.createdHere)
            .put("operation", record.operation)
            .put("tree", record.tree)
            .put("marker", record.marker)
            .put("document", record.document)
            .put("parent", record.parent)
            .put("hash", record.hash)
            .put("size", record.size)
            .put("verified_at", record.verifiedAt)
            .apply {
                // The generation key is present for versions 3 and 4 (null when a retiring record
                // has none), as readVerified requires.
                if (record.generation != null || record.retiring) {
                    put("generation", record.generation ?: JSONObject.NULL)
                }
                if (record.retiring) put("retiring", true)
            }
    }

}

/**
 * These are the nine keys of a version 1 pending record; version 2 adds generation.
 */
private val baseFields = setOf("version", "operation", "tree", "marker", "parent", "hash", "size", "started_at", "document")
