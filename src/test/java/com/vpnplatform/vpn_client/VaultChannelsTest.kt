/*
 * Exercises MainActivity's vault channels on a Robolectric device whose shared storage, keystore
 * and media store DeviceParts.install backs with a folder of the test's own. VaultDevice builds
 * that device, seeds its files, and gives helpers to send a call without waiting, answer the
 * activity a handler started for a result, persist a tree grant, and read the media store's
 * trashed flags. A call that opens a picker or a system request stays pending until answer or
 * DeviceParts.answerWriteRequest replies to it, so tests send such calls first and await them
 * afterward. An After hook releases whatever sync groups DocumentSync still holds, since those
 * groups live outside the test instance.
 */
package com.vpnplatform.vpn_client

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import device.DeviceParts
import io.flutter.plugin.common.MethodCall
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vault.bridge.DocumentSync
import vault.bridge.GroupReleaseAction
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Duration

/**
 * Channel names as the Dart side uses them; each test passes one of these to call or send.
 */
const val IDENTITY = "vault/identity"
const val CRYPTO = "vault/crypto"
const val MEDIA = "vault/mediastore"
const val BACKUP = "vault/backup-folder"
const val RESTORE = "vault/restore"
const val REMOVAL = "vault/source-removal"
const val SYNC = "vault/unified-sync-folder"
/**
 * Read and write grant flags together, as a read-write picker result carries them and as grant
 * persists them.
 */
const val RW = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

/** The tree URI of a folder of the shared storage. */
fun tree(folder: String) = "content://com.android.externalstorage.documents/tree/primary%3A$folder"

/**
 * Lowercase hex, two digits per byte: %02x on a Byte formats its unsigned value, so byte -1 gives
 * ff.
 */
fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
/**
 * The digest comes back as 64 hex characters, the form in which the channels' hashes are compared
 * below.
 */
fun sha256(bytes: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

/** MainActivity on a device whose shared storage is a folder of this test's own, holding [files] (path to text). */
open class VaultDevice(vararg files: Pair<String, String>) {
    // The controller is kept so that a test can later pause, stop and destroy the activity.
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val engine = activity.flutterEngine!!
    // The storage root sits beside filesDir, and install runs inside this initializer, before any
    // seeded file is written and before any test calls a channel; each pair in files is a relative
    // path and its text, with parent folders created as needed.
    val storage = File(activity.filesDir.parentFile, "storage").also { root ->
        DeviceParts.install(activity, root)
        for ((path, text) in files) File(root, path).apply { parentFile!!.mkdirs() }.writeText(text)
    }

    /** Sends a call without waiting for its reply. */
    fun send(channel: String, method: String, vararg args: Pair<String, Any?>) =
        Reply().also { engine.dartExecutor.send(channel, MethodCall(method, mapOf(*args)), it) }

    /** Answers the activity started for a result, as the picker would. */
    fun answer(code: Int, data: Intent?) {
        // This takes the oldest activity started for a result, so answers go in the order the
        // handlers started their pickers; when none was started, started is null and the call
        // throws.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, code, data)
    }

    // Persists read and write on the folder's tree URI, as if the user had picked that folder
    // earlier.
    fun grant(folder: String) = activity.contentResolver.takePersistableUriPermission(Uri.parse(tree(folder)), RW)

    /** The media store's trashed flag of each file, by name. */
    fun trashed(): Map<String, Boolean> = activity.contentResolver.query(
        MediaStore.Files.getContentUri("external"),
        arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.IS_TRASHED),
        Bundle().apply { putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_INCLUDE) }, null,
    )!!.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) to (c.getInt(1) == 1) else null }.toMap() }

    // Runs after each test: the group keys are copied under DocumentSync.lock and then released
    // one by one, so each release can change groups while the loop runs.
    @After
    fun releaseLeases() {
        synchronized(DocumentSync.lock) { DocumentSync.groups.keys.toList() }.forEach { GroupReleaseAction(it, 0).invoke() }
    }
}

/**
 * Seeds Backup with one top-level file and one in a subfolder, a Restore folder holding one file,
 * two camera pictures, and a file already standing at Documents/Restored/_O_l_d_/_n_, which the
 * restore test meets as an existing target.
 */
@RunWith(RobolectricTestRunner::class)
class VaultChannelsTest : VaultDevice(
    "Backup/notes.txt" to "Hello vault", "Backup/2024/trip.txt" to "A trip", "Restore/old.txt" to "old",
    "DCIM/Camera/a.jpg" to "first picture", "DCIM/Camera/b.jpg" to "second picture",
    "Documents/Restored/_O_l_d_/_n_" to "x",
) {
    /**
     * size is the byte length of each picture's text, 13 for a and 14 for b, and hash is its
     * SHA-256: the item form that trash and grant check against the file.
     */
    private val a = mapOf("doc" to "primary:DCIM/Camera/a.jpg", "size" to 13, "hash" to sha256("first picture".toByteArray()))
    private val b = mapOf("doc" to "primary:DCIM/Camera/b.jpg", "size" to 14, "hash" to sha256("second picture".toByteArray()))

    @Test
    fun identitySignsWithTheAccountsKeyAndRefusesBadInput() {
        // Account ids here are 16 lowercase hex digits, and the same id in uppercase is refused
        // below with vault_identity_error.
        val account = "account" to "0123456789abcdef"
        // publicKey returns an X.509-encoded EC public key, which is used here to verify the
        // signature from sign with SHA256withECDSA.
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(engine.call(IDENTITY, "publicKey", account).value as ByteArray))
        val signature = engine.call(IDENTITY, "sign", "message" to "hi".toByteArray(), account).value as ByteArray
        assertTrue(Signature.getInstance("SHA256withECDSA").run { initVerify(key); update("hi".toByteArray()); verify(signature) })
        // sign without a message fails with invalid_argument.
        assertEquals("invalid_argument", engine.call(IDENTITY, "sign", account).code)
        assertEquals("vault_identity_error", engine.call(IDENTITY, "publicKey", "account" to "0123456789ABCDEF").code)
        // The backing report describes a software key: no secure hardware, no StrongBox, and a
        // null result from the export attempt.
        val backing = mapOf("insideSecureHardware" to false, "strongBox" to false, "securityLevel" to "software", "exportAttemptReturnedNull" to true)
        assertEquals(backing, engine.call(IDENTITY, "hardwareBacking").value)
        assertEquals(2, engine.call(IDENTITY, "deleteAll").value)
        // Once a key was held in hardware, a software key is refused.
        File(activity.filesDir, "identity.hardware").writeText("vault_identity")
        assertEquals("vault_identity_error", engine.call(IDENTITY, "publicKey").code)
    }

    @Test
    fun cryptoRoundTripsAndLosesWhatItsDeletedKeySealed() {
        val plain = "secret".toByteArray()
        // protect and unprotect round-trip, and an empty array comes back as an empty array.
        val sealed = engine.call(CRYPTO, "protect", "plain" to plain).value as ByteArray
        assertArrayEquals(plain, engine.call(CRYPTO, "unprotect", "sealed" to sealed).value as ByteArray)
        assertArrayEquals(ByteArray(0), engine.call(CRYPTO, "unprotect", "sealed" to engine.call(CRYPTO, "protect", "plain" to ByteArray(0)).value).value as ByteArray)
        val credential = engine.call(CRYPTO, "protectRecoveryCredential", "plain" to plain).value as ByteArray
        assertArrayEquals(plain, engine.call(CRYPTO, "unprotectRecoveryCredential", "sealed" to credential).value as ByteArray)
        // The recovery credential has a key of its own, so a blob from protect does not open
        // through unprotectRecoveryCredential.
        assertEquals("vault_crypto_error", engine.call(CRYPTO, "unprotectRecoveryCredential", "sealed" to sealed).code)
        engine.call(CRYPTO, "deleteRecoveryCredentialKey")
        // Once deleteRecoveryCredentialKey has run, what that key sealed can no longer be opened.
        assertEquals("vault_crypto_error", engine.call(CRYPTO, "unprotectRecoveryCredential", "sealed" to credential).code)
        // privateSecurityDirectory replies with the absolute path of noBackupFilesDir.
        assertEquals(activity.noBackupFilesDir.absolutePath, engine.call(CRYPTO, "privateSecurityDirectory").value)
    }

    @Test
    fun recoveryCopyGoesToThePickedFileOnceAtATime() {
        // An empty byte array is refused.
        assertEquals("vault_crypto_error", engine.call(CRYPTO, "exportRecoveryCopy", "bytes" to ByteArray(0)).code)
        val copy = File(activity.filesDir, "copy.bin")
        // This export waits on the save picker, and a second export while it waits is refused, so
        // only one copy is in flight at a time.
        val saved = send(CRYPTO, "exportRecoveryCopy", "bytes" to "recovery".toByteArray())
        assertEquals("vault_crypto_error", engine.call(CRYPTO, "exportRecoveryCopy", "bytes" to "x".toByteArray()).code)
        // Answering the picker with a file URI lets the handler write the bytes there and reply
        // with that URI.
        answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(copy)))
        assertEquals(Uri.fromFile(copy).toString(), saved.await().value)
        assertEquals("recovery", copy.readText())

        val cancelled = send(CRYPTO, "exportRecoveryCopy", "bytes" to "recovery".toByteArray())
        // A cancelled picker completes the call with a null success, not an error.
        answer(Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.await().done && cancelled.value == null && cancelled.code == null)

        val forgotten = send(CRYPTO, "exportRecoveryCopy", "bytes" to "recovery".toByteArray())
        // With no answer, idling the main looper for five minutes lets the handler give up, and
        // the call fails with recovery_file_timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertEquals("recovery_file_timeout", forgotten.code)
    }

    @Test
    fun deviceInfoClockAndMulticastLock() {
        val info = engine.call("vault/device-info", "deviceInfo").value as Map<*, *>
        // The reported hash must equal the SHA-256 of the library file under stubs/device, read
        // relative to the working directory.
        assertEquals(sha256(File("stubs/device/libvault_core.so").readBytes()), info["nativeLibrarySha256"])
        assertEquals(35, info["sdkInt"])
        val time = engine.call("vault/unified-sync-clock", "localTime", "timezone" to "Asia/Tokyo").value as Map<*, *>
        // localTime gives the day as yyyy-MM-dd and the minute of the day, so 0 through 1439; an
        // unknown zone id fails with a fixed message.
        assertTrue(Regex("\\d{4}-\\d{2}-\\d{2}").matches(time["day"] as String) && (time["minute"] as Int) in 0 until 1440)
        assertEquals("Sync clock unavailable.", engine.call("vault/unified-sync-clock", "localTime", "timezone" to "Mars/Olympus").message)
        // acquire and then release both succeed, and a second release with no lock held fails.
        assertNull(engine.call("vault/multicast-lock", "acquire").code)
        assertNull(engine.call("vault/multicast-lock", "release").code)
        assertEquals("vault_multicast_error", engine.call("vault/multicast-lock", "release").code)
    }

    @Test
    fun mediaStoreReadsOnlyThroughSaf() {
        // videoPreview without a source succeeds with null, and a plain file path is refused.
        assertTrue(engine.call(MEDIA, "videoPreview").run { done && value == null && code == null })
        assertEquals("vault_mediastore_error", engine.call(MEDIA, "videoPreview", "source" to "/etc/hosts").code)
        // The media permission reads as denied, and requesting it changes nothing; listBuckets,
        // and length with an id, need a SAF source, while a call missing its arguments gets
        // invalid_argument.
        assertEquals("denied", engine.call(MEDIA, "checkPermission").value)
        assertEquals("denied", engine.call(MEDIA, "requestPermission").value)
        assertEquals("Select a SAF source", engine.call(MEDIA, "listBuckets").message)
        assertEquals("invalid_argument", engine.call(MEDIA, "length").code)
        assertEquals("Select a SAF source", engine.call(MEDIA, "length", "localId" to "42").message)
        assertEquals("invalid_argument", engine.call(MEDIA, "readAt", "localId" to "1", "length" to 4).code)
    }

    @Test
    fun backupFolderIsPickedScannedReadAndHashed() {
        val picked = send(BACKUP, "pick")
        // The picker answer carries only the read grant, and the handler persists it, as
        // persistedUriPermissions shows.
        answer(Activity.RESULT_OK, Intent().setData(Uri.parse(tree("Backup"))).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        assertEquals(tree("Backup"), picked.await().value)
        assertTrue(activity.contentResolver.persistedUriPermissions.any { it.uri.toString() == tree("Backup") })
        assertEquals(true, engine.call(BACKUP, "check", "tree" to tree("Backup")).value)
        // check is false for DCIM, which this test never granted.
        assertEquals(false, engine.call(BACKUP, "check", "tree" to tree("DCIM")).value)
        // A full scan lists document paths relative to the tree, with subfolder files first as
        // shown, while includeSubfolders false keeps only the top level.
        val all = engine.call(BACKUP, "scan", "tree" to tree("Backup")).value as List<*>
        assertEquals(listOf("2024/trip.txt", "notes.txt"), all.map { (it as Map<*, *>)["path"] })
        val top = engine.call(BACKUP, "scan", "tree" to tree("Backup"), "includeSubfolders" to false).value as List<*>
        assertEquals(listOf("notes.txt"), top.map { (it as Map<*, *>)["path"] })
        val doc = "doc" to "primary:Backup/notes.txt"
        // Reading 5 bytes at offset 6 of "Hello vault" gives "vault", and a negative offset fails
        // with the folder's generic message.
        assertEquals("vault", String(engine.call(BACKUP, "read", "tree" to tree("Backup"), doc, "offset" to 6, "length" to 5).value as ByteArray))
        assertEquals("Backup folder unavailable.", engine.call(BACKUP, "read", "tree" to tree("Backup"), doc, "offset" to -1, "length" to 5).message)
        // hash gives the SHA-256 hex of the whole document.
        assertEquals(sha256("Hello vault".toByteArray()), engine.call(BACKUP, "hash", "tree" to tree("Backup"), doc).value)
    }

    @Test
    fun restoreWritesAtTheEndOfItsPartialAndCommitsIntoAppStorage() {
        val picked = send(RESTORE, "pickUserFolder")
        // The Restore tree is picked with read and write; validateUserFolderGrant accepts it and
        // refuses Backup, which this test never granted.
        answer(Activity.RESULT_OK, Intent().setData(Uri.parse(tree("Restore"))).addFlags(RW))
        assertEquals(tree("Restore"), picked.await().value)
        assertEquals(true, engine.call(RESTORE, "validateUserFolderGrant", "tree" to tree("Restore")).value)
        assertEquals("vault_mediastore_error", engine.call(RESTORE, "validateUserFolderGrant", "tree" to tree("Backup")).code)
        assertTrue(engine.call(RESTORE, "availableBytes", "kind" to "appStorage").value is Long)

        val file = arrayOf("fileId" to "f1", "version" to 1, "sha256" to "", "filename" to "n", "duplicatePolicy" to "skip")
        val token = (engine.call(RESTORE, "open", *file, "kind" to "appStorage").value as Map<*, *>)["token"]
        // A write lands only at the partial's durable end: offset 0 works on an empty partial, and
        // a second write at 0 is then refused.
        assertNull(engine.call(RESTORE, "write", "token" to token, "offset" to 0, "bytes" to "hello ".toByteArray()).code)
        assertEquals("Restore offset does not match durable partial",
            engine.call(RESTORE, "write", "token" to token, "offset" to 0, "bytes" to "again".toByteArray()).message)
        // Reopening the same description reports the partial's length, 6 for "hello ", and the
        // first token still writes at that end.
        assertEquals(6L, (engine.call(RESTORE, "open", *file, "kind" to "appStorage").value as Map<*, *>)["partialLength"])
        engine.call(RESTORE, "write", "token" to token, "offset" to 6, "bytes" to "again".toByteArray())
        // digest hashes the partial so far, the 11 bytes of "hello again".
        assertEquals(sha256("hello again".toByteArray()), hex(engine.call(RESTORE, "digest", "token" to token).value as ByteArray))
        assertNull(engine.call(RESTORE, "commit", "token" to token).code)
        // The hidden pattern turns each name into "_n_": what lands is the restored bytes under that name.
        assertEquals("hello again", File(activity.filesDir, "restored/_n_").readText())
        // With duplicatePolicy skip, opening the committed file again is skipped because its
        // target now exists.
        assertEquals(true, (engine.call(RESTORE, "open", *file, "kind" to "appStorage").value as Map<*, *>)["skipped"])
        // Back to an original folder that is no standard one: under Documents/Restored, where "_n_" already stands.
        assertEquals(true, (engine.call(RESTORE, "open", *file, "kind" to "original", "folder" to "Old").value as Map<*, *>)["skipped"])

        // filename m gives another target with its own token; abandon without preservePartial
        // deletes its part file and forgets the token, so commit no longer knows it.
        val other = (engine.call(RESTORE, "open", *file, "filename" to "m", "kind" to "appStorage").value as Map<*, *>)["token"]
        engine.call(RESTORE, "write", "token" to other, "offset" to 0, "bytes" to "x".toByteArray())
        engine.call(RESTORE, "abandon", "token" to other, "preservePartial" to false)
        assertEquals("Unknown restore target", engine.call(RESTORE, "commit", "token" to other).message)
        assertTrue(!File(activity.filesDir, "restore-partials/$other.part").exists())

        // A user folder takes the bytes only as far as the hidden open mode lets it: nothing is left there.
        val saf = (engine.call(RESTORE, "open", *file, "kind" to "userFolder", "userFolder" to tree("Restore")).value as Map<*, *>)["token"]
        // The failed commit leaves Restore holding only its seeded file.
        assertEquals("vault_mediastore_error", engine.call(RESTORE, "commit", "token" to saf).code)
        assertEquals(listOf("old.txt"), File(storage, "Restore").list()!!.toList())
    }

    @Test
    fun sourceRemovalTrashesOnlyVerifiedFilesAfterTheGrant() {
        assertEquals(true, engine.call(REMOVAL, "supported").value)
        grant("DCIM")
        // inspect lists the tree's files with their SHA-256, a then b.
        val listed = engine.call(REMOVAL, "inspect", "tree" to tree("DCIM")).value as List<*>
        assertEquals(listOf(a["hash"], b["hash"]), listed.map { (it as Map<*, *>)["hash"] })

        // grant raises a system write request through an intent sender; the loop idles the looper
        // until that request appears, and DeviceParts then answers it as the user allowing it.
        val asked = send(REMOVAL, "grant", "tree" to tree("DCIM"), "items" to listOf(a, b))
        val request = { shadowOf(activity).lastIntentSenderRequest }
        while (request() == null) Thread.sleep(5).also { shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(4701, request()!!.requestCode)
        DeviceParts.answerWriteRequest(activity, true)
        assertEquals(true, asked.await().value)

        // b with a changed hash no longer matches its file, so a batch holding it is refused as a
        // whole and neither file is trashed.
        val wrong = b + ("hash" to "0".repeat(64))
        assertEquals("vault_mediastore_error", engine.call(REMOVAL, "trash", "tree" to tree("DCIM"), "items" to listOf(a, wrong)).code)
        assertEquals(mapOf("a.jpg" to false, "b.jpg" to false), trashed().filterKeys { it.endsWith(".jpg") })
        // trash replies with the items it trashed, and only a gets the trashed flag.
        val done = engine.call(REMOVAL, "trash", "tree" to tree("DCIM"), "items" to listOf(a)).value as List<*>
        assertEquals(listOf("primary:DCIM/Camera/a.jpg"), done.map { (it as Map<*, *>)["doc"] })
        assertEquals(mapOf("a.jpg" to true, "b.jpg" to false), trashed().filterKeys { it.endsWith(".jpg") })
        // A grant naming a mismatched item fails with unavailable.
        assertEquals("unavailable", engine.call(REMOVAL, "grant", "tree" to tree("DCIM"), "items" to listOf(wrong)).code)
    }

    @Test
    fun syncFolderBindsLeasesPreviewsAndReleases() {
        val group = "group" to tree("Backup")
        grant("Backup")
        // acquire needs a bound group, and bind on a granted tree returns true.
        assertEquals("Sync folder operation unavailable.", engine.call(SYNC, "acquire", group).message)
        assertEquals(true, engine.call(SYNC, "bind", group).value)
        // A group holds one lease at a time, so a second acquire fails until the lease is
        // released.
        val lease = engine.call(SYNC, "acquire", group).value as String
        assertEquals("Sync folder operation unavailable.", engine.call(SYNC, "acquire", group).message)
        // Another process still can't lock the lease file (python's lockf, as the JVM's locks, is fcntl's).
        assertEquals(1, ProcessBuilder("python3", "-c", "import fcntl, sys; fcntl.lockf(open(sys.argv[1], 'r+'), fcntl.LOCK_EX | fcntl.LOCK_NB)",
            File(DocumentSync.resolveSyncDir(activity, tree("Backup"), "lock", false), "lease").path).start().waitFor())
        assertTrue(engine.call(SYNC, "destinationAvailableBytes", group).value is Long)
        // preview returns a cursor that validatePreview accepts until the tree changes, and the
        // new file makes it stale.
        val cursor = (engine.call(SYNC, "preview", group).value as Map<*, *>)["cursor"]
        assertEquals(true, engine.call(SYNC, "validatePreview", group, "cursor" to cursor).value)
        File(storage, "Backup/new.txt").writeText("new")
        assertEquals(false, engine.call(SYNC, "validatePreview", group, "cursor" to cursor).value)
        assertEquals("Sync folder operation unavailable.", engine.call(SYNC, "stage", group, "lease" to lease).message)
        // release succeeds once, releasing the same lease again fails, and a new acquire then gets
        // a fresh lease string.
        assertNull(engine.call(SYNC, "release", group, "lease" to lease).code)
        assertEquals("Sync folder operation unavailable.", engine.call(SYNC, "release", group, "lease" to lease).message)
        assertTrue(engine.call(SYNC, "acquire", group).value is String)
    }

    @Test
    fun leavingActivityRefusesThePendingGrantAndDetachingShutsTheBridgeDown() {
        grant("DCIM")
        grant("Backup")
        val asked = send(REMOVAL, "grant", "tree" to tree("DCIM"), "items" to listOf(a))
        while (shadowOf(activity).lastIntentSenderRequest == null) Thread.sleep(5).also { shadowOf(Looper.getMainLooper()).idle() }
        engine.call(SYNC, "bind", "group" to tree("Backup"))
        engine.call(SYNC, "acquire", "group" to tree("Backup"))
        // Destroying the activity answers the pending grant with false and makes the bridge drop
        // its sync groups; the groups empty without the main looper running, so the loop polls
        // DocumentSync.groups for up to five seconds.
        controller.pause().stop().destroy()
        assertEquals(false, asked.value)
        val deadline = System.currentTimeMillis() + 5000
        while (synchronized(DocumentSync.lock) { DocumentSync.groups.isNotEmpty() } && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(DocumentSync.groups.isEmpty())
    }
}
