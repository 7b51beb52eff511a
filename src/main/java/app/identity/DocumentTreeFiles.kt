/*
 * Inventories, verifies and trashes media files reached through a document tree, using MediaStore
 * rows for file state and a SHA-256 of the served bytes for identity. listTreeEntries records
 * size, hash and favorite flag for each document, and parseEntries validates a caller's selection.
 * trashVerifiedEntries re-verifies that selection through collectVerifiedUris, then sets
 * is_trashed on each file and restores all of them if any step fails. queryFileState runs before
 * every computeFileDigest call, and after it while listing and collecting, to catch files that
 * change while they are read. The 8 MiB
 * cap (8388608 bytes) is shared by parsing, listing and hashing.
 */
package app.identity

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import app.service.ContentQueries
import app.tasks.FileEntry
import app.tasks.FileState
import app.tasks.TreeUris
import app.auth.bridge.FileText
import java.security.MessageDigest

object DocumentTreeFiles{
  // Verify every requested entry against the document tree before anything is
  // changed: the document must be present in the tree, must be neither favorite
  // nor trashed, and its size and SHA-256 hash must match the entry. The row is
  // queried again after hashing so a file changed during the read is rejected.
  // Returns the media URIs in entry order.
  fun collectVerifiedUris(
    context: Context,
    treeUri: String,
    wanted: ArrayList<FileEntry>,
  ): ArrayList<Uri> {
    // The tree is walked again on every call, so a document must still be reachable now and not
    // only when it was listed.
    val uri = TreeUris.treeUri(context, treeUri, false)
    val inArchivable = mutableListOf<Map<String, Any>>()
    FileText.scanTree(uri, context, true, inArchivable, DocumentsContract.getTreeDocumentId(uri), "", 0)
    // Only document IDs are kept, in a set for fast membership checks on each wanted entry.
    val archivable = inArchivable.map { it["doc"] as String }.toSet()
    val resolved = ArrayList<Uri>(wanted.size)

    for (entry in wanted) {
      // Every check throws the same message, so a caller learns only that verification failed and
      // not which check failed.
      if (entry.doc !in archivable) throw IllegalStateException("Check failed.")

      val fileUri = getMediaUriForDocument(context, treeUri, entry.doc)
      val before = queryFileState(context, fileUri)
      // The size is compared before hashing, so a mismatched file is rejected without reading its
      // content.
      if (before.isFavorite || before.isTrashed || before.size != entry.size) {
        throw IllegalStateException("Check failed.")
      }

      val (hash, size) = computeFileDigest(context, fileUri)

      // Confirm the file hasn't changed under us between the first query
      // and the digest read. Re-check is_favorite AND is_trashed — state
      // could flip during the hash window.
      val after = queryFileState(context, fileUri)
      // A change during hashing is detected through dateModified; the hash and byte count are
      // compared with the entry just below.
      if (before.dateModified != after.dateModified ||
          after.isFavorite ||
          after.isTrashed) {
        throw IllegalStateException("Check failed.")
      }

      if (hash != entry.hash || size != entry.size) {
        throw IllegalStateException("Check failed.")
      }

      // URIs are appended in the same order as wanted, and trashVerifiedEntries relies on that
      // order when it pairs uris[i] with entries[i].
      resolved.add(fileUri)
    }

    return resolved
  }

// Streams the content through SHA-256, refusing files over 8 MiB.
// Returns the lowercase hex digest and the number of bytes read.
fun computeFileDigest(context: Context, uri: Uri): Pair<String, Long> {
  val digest = MessageDigest.getInstance("SHA-256")
  // kotlin.use auto-closes the stream even on IO exception mid-copy.
  var total = 0L
  context.contentResolver.openInputStream(uri)?.use { stream ->
    val buf = ByteArray(131072)
    try {
      while (true) {
        val n = stream.read(buf)
        if (n < 0) break
        total += n
        // The cap is checked after each chunk is counted: a file of exactly 8388608 bytes passes,
        // one more byte fails, and up to one 128 KiB buffer past the cap may be read first.
        if (total > 8388608L) throw IllegalStateException("Check failed.")
        digest.update(buf, 0, n)
      }
    } finally {
      // The buffer is zeroed when reading ends, whether the loop finished or threw.
      java.util.Arrays.fill(buf, 0)
    }
  } ?: throw IllegalStateException("unavailable")
  // Each digest byte becomes two lowercase hex digits, giving the 64-character form that
  // parseEntries requires.
  val hex = digest.digest().joinToString("") { "%02x".format(it) }
  return hex to total
}

// Query size + date_modified + is_favorite + is_trashed + date_expires for a single media URI.
// Trashed rows are filtered from MediaStore queries by default, so MATCH_INCLUDE is passed
// explicitly to read the row's current trash state.
fun queryFileState(context: Context, uri: Uri): FileState {
  val args = Bundle().apply {
    putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_INCLUDE)
  }
  // The order of the projection fixes the cursor indices 0 to 4 read below.
  return ContentQueries.query(context.contentResolver, uri, arrayOf(
    MediaStore.MediaColumns.SIZE,
    MediaStore.MediaColumns.DATE_MODIFIED,
    MediaStore.MediaColumns.IS_FAVORITE,
    MediaStore.MediaColumns.IS_TRASHED,
    MediaStore.MediaColumns.DATE_EXPIRES,
  ), args)?.use { cursor ->
    check(cursor.moveToFirst())
    // Only the first row is read, and an empty cursor fails the check above; a null expiry becomes
    // 0.
    return FileState(
      uri = uri,
      size = cursor.getLong(0),
      dateModified = cursor.getLong(1),
      isFavorite = cursor.getInt(2) != 0,
      isTrashed = cursor.getInt(3) != 0,
      expires = if (cursor.isNull(4)) 0L else cursor.getLong(4),
    )
  } ?: throw IllegalStateException("unavailable")
}

// List up to 1000 document entries for a tree with their size, hash and
// favorite state. Entries that fail, are trashed, exceed 8 MiB or change
// while being hashed are skipped.
fun listTreeEntries(context: Context, treeUriStr: String): ArrayList<Map<String, Any>> {
  // The trashed-match query argument and the is_trashed column used through queryFileState need
  // API 30.
  check(Build.VERSION.SDK_INT >= 30)
  val treeUri = TreeUris.treeUri(context, treeUriStr, false)
  val results = ArrayList<Map<String, Any>>()
  val treeWalk = mutableListOf<Map<String, Any>>()
  FileText.scanTree(treeUri, context, true, treeWalk, DocumentsContract.getTreeDocumentId(treeUri), "", 0)
  for (doc in treeWalk) {
    // The limit counts only kept entries, so skipped documents do not use up the 1000 slots.
    if (results.size >= 1000) break
    val docId = doc["doc"] as String
    try {
      // Hashing here pins the inventory to the bytes actually served, so a
      // later swap is caught by the matching check in collectVerifiedUris.
      val mediaUri = getMediaUriForDocument(context, treeUriStr, docId)
      val before = queryFileState(context, mediaUri)
      if (before.isTrashed) continue
      // A negative or oversized size is rejected before any bytes are read.
      if (before.size < 0L || before.size > 8388608L) continue
      val (hash, size) = computeFileDigest(context, mediaUri)
      val after = queryFileState(context, mediaUri)
      // The entry is dropped silently unless size and modified time are unchanged across the read
      // and the bytes hashed equal the reported size.
      if (before.size != after.size ||
          before.dateModified != after.dateModified ||
          size != after.size) continue
      results.add(
        mapOf(
          "doc" to docId,
          "path" to (doc["path"] as String),
          "size" to after.size,
          "hash" to hash,
          "favorite" to after.isFavorite,
        )
      )
    } catch (_: Exception) { /* skip broken entries */ }
  }
  return results
}

// Parse + validate the `entries` array: 1 to 50 entries, unique docs,
// 64-char lowercase hex hashes and sizes of at most 8 MiB.
fun parseEntries(raw: List<Map<String, Any>>): ArrayList<FileEntry> {
  // An empty list or one with more than 50 entries fails with IllegalArgumentException.
  require(raw.isNotEmpty() && raw.size <= 50)
  val entries = raw.mapTo(ArrayList<FileEntry>(raw.size)) { entry ->
    val doc = entry["doc"] as String
    val hash = entry["hash"] as String
    // Any Number is accepted and truncated by toLong, so 3.9 becomes 3.
    val size = (entry["size"] as Number).toLong()
    FileEntry(doc, size, hash)
  }
  // Duplicate doc IDs make the set smaller than the list and fail the require.
  require(entries.map { it.doc }.toSet().size == entries.size)
  for (e in entries) {
    require(e.hash.matches(Regex("[0-9a-f]{64}")) && e.size in 0..8388608L)
  }
  return entries
}

// Atomic move-to-trash pass with per-file verification + rollback-on-partial-
// failure. Every file is verified against hash + size + favorite AND
// trashed state before any mutation. If any per-file trash OR post-trash
// verification fails, every verified file is un-trashed (best effort)
// and the pass throws.
fun trashVerifiedEntries(context: Context, treeUri: String, entries: ArrayList<FileEntry>): ArrayList<Map<String, Any>> {
  // All verification finishes before the first write, so if it throws, nothing has been trashed.
  val uris = collectVerifiedUris(context, treeUri, entries)
  val trashed = ArrayList<Map<String, Any>>()
  for ((i, uri) in uris.withIndex()) {
    // Pairing by index relies on collectVerifiedUris returning URIs in entry order.
    val result = trashAndVerify(context, uri, entries[i])
    if (result == null) {
      // The rollback sets is_trashed to 0 on every verified URI, including those the loop has not
      // reached yet, and ignores errors on individual files.
      for (rollbackUri in uris) {
        try {
          val restoreValues = ContentValues().apply { put(MediaStore.MediaColumns.IS_TRASHED, 0) }
          context.contentResolver.update(rollbackUri, restoreValues, null, null)
        } catch (_: Exception) {}
      }
      // Results gathered for files trashed earlier in this pass are discarded with the throw.
      throw IllegalStateException("rollback")
    }
    trashed.add(result)
  }
  return trashed
}

/**
 * Returns null on any failure so the caller rolls back; a null before the update means this row
 * was not written.
 */
private fun trashAndVerify(context: Context, uri: Uri, entry: FileEntry): Map<String, Any>? {
  // Write is_trashed=1 only if the row is neither favorite nor already trashed.
  try {
    val current = queryFileState(context, uri)
    if (current.isFavorite || current.isTrashed) return null
    val trashValues = ContentValues().apply { put(MediaStore.MediaColumns.IS_TRASHED, 1) }
    // An update count other than 1 is treated as failure without undoing anything here.
    if (context.contentResolver.update(uri, trashValues, null, null) != 1) return null
  } catch (_: Exception) {
    return null
  }

  // Re-verify: the row must be trashed, not favorite, expire more than a day
  // from now, AND the live file bytes must still match the entry's hash and size.
  val postTrash = try {
    val verified = queryFileState(context, uri)
    val (liveHash, liveSize) = computeFileDigest(context, uri)
    val msNow = System.currentTimeMillis()
    // date_expires is in seconds, so the current time is converted to seconds before comparing.
    val nowSec = msNow / 1000
    // With now at 1,000,000 s, an expiry of 1,086,400 fails because it is not beyond now plus
    // 86400, while 1,086,401 passes.
    if (!verified.isTrashed || verified.isFavorite ||
        verified.expires <= nowSec + 86400L ||
        liveHash != entry.hash ||
        liveSize != entry.size) null else verified
  } catch (_: Exception) {
    null
  }
  if (postTrash == null) {
    // Un-trash this file before the caller rolls back the rest
    try {
      val restoreValues = ContentValues().apply { put(MediaStore.MediaColumns.IS_TRASHED, 0) }
      context.contentResolver.update(uri, restoreValues, null, null)
    } catch (_: Exception) {}
    return null
  }

  // The expiry is scaled back to milliseconds in the returned map.
  return mapOf(
    "uri" to uri.toString(),
    "doc" to entry.doc,
    "expires" to postTrash.expires * 1000L,
    "hash" to entry.hash,
  )
}

// Resolve a document of the tree to its MediaStore URI (API 30+).
fun getMediaUriForDocument(context: Context, treeUriStr: String, docId: String): Uri {
  check(Build.VERSION.SDK_INT >= 30)
  val treeUri = TreeUris.treeUri(context, treeUriStr, false)
  val docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
  // A null MediaStore URI becomes an unsupported exception; listTreeEntries swallows it and
  // collectVerifiedUris lets it propagate.
  return MediaStore.getMediaUri(context, docUri) ?: throw IllegalStateException("unsupported")
}
}
