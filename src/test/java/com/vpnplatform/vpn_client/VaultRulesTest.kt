/*
 * Runs vault rules under Robolectric against a VaultDevice built with two DCIM pictures and their
 * text. The first test writes ownership records through OwnershipStore, then edits their JSON
 * files on disk to show which records may be read, committed or discarded. The second binds a
 * group over the sync channel and acquires a lease. It then checks that
 * DocumentSync.runGroupOperation runs only for the matching group, lease and owner. The third puts
 * a media store wrapper, whose second trash fails, in front of the document and media providers,
 * and checks that the trash call reports an error and leaves no file trashed.
 */
package com.vpnplatform.vpn_client

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.MediaStore
import device.ExternalStorageDocuments
import device.MediaProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ContentProviderController
import vault.bridge.Creation
import vault.bridge.DocumentSync
import vault.bridge.OwnershipStore
import java.io.File

/** The media store, but the second file a pass trashes fails to update, as a row changed meanwhile would. */
class SecondTrashFails(private val inner: ContentProvider) : ContentProvider() {
    /**
     * Counts only updates that set IS_TRASHED to 1, the failing one included, so the test can tell
     * that the pass reached the second file.
     */
    var trashes = 0
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, args: Bundle?, signal: CancellationSignal?) = inner.query(uri, p, args, signal)
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = inner.query(uri, p, s, a, o)
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) =
        if (values?.getAsInteger(MediaStore.MediaColumns.IS_TRASHED) == 1 && ++trashes == 2) 0 else inner.update(uri, values, s, a)
    override fun openFile(uri: Uri, mode: String) = inner.openFile(uri, mode)
    override fun call(method: String, arg: String?, extras: Bundle?) = inner.call(method, arg, extras)
    override fun getType(uri: Uri) = inner.getType(uri)
    override fun insert(uri: Uri, values: ContentValues?) = inner.insert(uri, values)
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = inner.delete(uri, s, a)
}

@RunWith(RobolectricTestRunner::class)
class VaultRulesTest : VaultDevice("DCIM/a.jpg" to "first picture", "DCIM/b.jpg" to "second picture") {
    /**
     * Passed as the group here, and as the tree in the trash test.
     */
    private val group = tree("DCIM")
    /**
     * 64 characters, the length of a hex SHA-256 digest; it is not the digest of either picture.
     */
    private val hash = "a".repeat(64)

    @Test
    fun ownershipRecordsRetireOnlyWhenOldAndMatchedByTheirPendingRecord() {
        // Size 5 and generation "gen1" are what the verified record has to agree with; the
        // generation is read back below.
        val creation = Creation("op1", group, "m1", "parent", hash, 5, 1000, "doc", "gen1")
        OwnershipStore.savePending(activity, group, creation)
        OwnershipStore.saveVerified(activity, group, "op1", group, "m1", "doc", "parent", hash, 5, true)
        // An id with a ".." path part is refused with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { OwnershipStore.loadPendingRecord(activity, group, "../op1") }
        val fresh = OwnershipStore.readVerified(activity, group, "op1")!!
        assertEquals("gen1", fresh.generation)
        // The last argument of saveVerified, true, comes back as createdHere; a new record is not
        // retiring.
        assertTrue(fresh.createdHere && !fresh.retiring)
        // A record that has just been verified can neither be committed nor discarded.
        assertThrows(IllegalArgumentException::class.java) { OwnershipStore.commit(activity, group, fresh) }
        assertThrows(IllegalArgumentException::class.java) { OwnershipStore.discard(activity, group, "op1") }

        // The pending record must describe the same document before the record may retire.
        val file = File(DocumentSync.resolveSyncDir(activity, group, "ownership", false), "op1.json")
        // Moves verified_at back 31 days (31 × 86,400,000 ms), so the record is old and the commit
        // below fails on the mismatch rather than on age.
        file.writeText(JSONObject(file.readText()).put("verified_at", System.currentTimeMillis() - 31 * 86_400_000L).toString())
        val old = OwnershipStore.readVerified(activity, group, "op1")!!
        // Size 6 against the verified 5, so the pending record no longer describes the same
        // document.
        OwnershipStore.savePending(activity, group, creation.copy(size = 6))
        assertThrows(IllegalArgumentException::class.java) { OwnershipStore.commit(activity, group, old) }

        // A record with a field it should not have is not read.
        OwnershipStore.saveVerified(activity, group, "op2", group, "m1", "doc", "parent", hash, 5, false)
        val other = File(file.parentFile, "op2.json")
        // Writes an unknown "extra" key; the reader then refuses the whole record with
        // IllegalStateException.
        other.writeText(JSONObject(other.readText()).put("extra", 1).toString())
        assertThrows(IllegalStateException::class.java) { OwnershipStore.readVerified(activity, group, "op2") }
    }

    @Test
    fun groupOperationsNeedTheLeaseOfTheirGroupAndItsOwner() {
        grant("DCIM")
        // The group is bound before a lease is acquired; acquire returns the lease as a string.
        engine.call(SYNC, "bind", "group" to group)
        val lease = engine.call(SYNC, "acquire", "group" to group).value as String
        // DocumentSync.groups is keyed by lease, and its entry names the owner that each operation
        // must present.
        val owner = DocumentSync.groups[lease]!!.owner
        // With group, lease and owner all matching, the block runs and its result, 1, is returned;
        // changing any one of the three throws IllegalStateException.
        assertEquals(1, DocumentSync.runGroupOperation(group, lease, owner) { 1 })
        assertThrows(IllegalStateException::class.java) { DocumentSync.runGroupOperation(group, lease, "someone else") { 1 } }
        assertThrows(IllegalStateException::class.java) { DocumentSync.runGroupOperation(tree("Other"), lease, owner) { 1 } }
        assertThrows(IllegalStateException::class.java) { DocumentSync.runGroupOperation(group, "no-lease", owner) { 1 } }
        // Path checks: childFile refuses "..", and resolveSyncDir refuses a file URI given as a
        // group.
        assertThrows(IllegalArgumentException::class.java) { DocumentSync.childFile(storage, "..") }
        assertThrows(IllegalArgumentException::class.java) { DocumentSync.resolveSyncDir(activity, "file:///tmp", "stage", false) }
    }

    @Test
    fun aFailedTrashRollsBackTheFilesAlreadyTrashed() {
        grant("DCIM")
        val documents = ExternalStorageDocuments(storage)
        val media = MediaProvider(storage, documents)
        val flaky = SecondTrashFails(media)
        // The real providers sit under inner authorities while the wrapper takes
        // MediaStore.AUTHORITY, so media store calls made by authority reach the wrapper, which
        // delegates to media.
        for ((provider, authority) in listOf(documents to "documents-inner", media to "media-inner", flaky to MediaStore.AUTHORITY)) {
            ContentProviderController.of(provider).create(ProviderInfo().apply { this.authority = authority; name = provider.javaClass.name; exported = true })
        }
        val items = listOf("a.jpg" to "first picture", "b.jpg" to "second picture")
            .map { (name, text) -> mapOf("doc" to "primary:DCIM/$name", "size" to text.length, "hash" to sha256(text.toByteArray())) }
        assertEquals("vault_mediastore_error", engine.call(REMOVAL, "trash", "tree" to group, "items" to items).code)
        // A count of 2 shows that the pass reached b.jpg, and that rolling back a.jpg set no
        // further IS_TRASHED to 1.
        assertEquals(2, flaky.trashes)
        // Both are false: a.jpg, trashed by the first update, was put back after b.jpg failed.
        assertEquals(mapOf("a.jpg" to false, "b.jpg" to false), trashed())
    }
}
