// Stands in for the device itself where Robolectric has no such part: installs the AndroidKeyStore
// provider, the shared storage documents provider and the media store over one local folder, and
// the app's native library where the package manager would have extracted it. The start command
// and the tests call install inside the Robolectric sandbox; answerWriteRequest plays the user
// answering the media store's write request dialog.
package device

import android.app.Activity
import android.content.ContentProvider
import android.content.Context
import android.content.pm.ProviderInfo
import org.robolectric.Shadows
import org.robolectric.android.controller.ContentProviderController
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.security.Security

object DeviceParts {
    /** The placeholder for the app's native library, relative to the project folder the run starts in. */
    private val NATIVE_LIBRARY = File("stubs/device/libvault_core.so")

    /** The media store installed last, shut down when the next install replaces it. */
    private var media: MediaProvider? = null

    /** Installs every part; [storage] is the folder that plays the shared storage volume ("primary"). */
    fun install(context: Context, storage: File) {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreProvider())
        storage.mkdirs()
        val documents = ExternalStorageDocuments(storage)
        register(documents, ExternalStorageDocuments.AUTHORITY)
        media?.shutdown()
        media = MediaProvider(storage, documents).also { register(it, MediaProvider.AUTHORITY) }
        val libDir = File(context.filesDir.parentFile, "lib").apply { mkdirs() }
        NATIVE_LIBRARY.copyTo(File(libDir, "libvault_core.so"), overwrite = true)
        context.applicationInfo.nativeLibraryDir = libDir.path
        // The sizes StatFs reports for the app's data and the shared storage: those of the disk under them.
        for (dir in listOf(context.filesDir.parentFile!!, storage)) {
            val blocks = { bytes: Long -> minOf(bytes / ShadowStatFs.BLOCK_SIZE, Int.MAX_VALUE.toLong()).toInt() }
            ShadowStatFs.registerStats(dir, blocks(dir.totalSpace), blocks(dir.freeSpace), blocks(dir.usableSpace))
        }
    }

    private fun register(provider: ContentProvider, authority: String) {
        ContentProviderController.of(provider).create(ProviderInfo().apply {
            this.authority = authority
            name = provider.javaClass.name
            exported = true
            grantUriPermissions = true
        })
    }

    /** Answers the write request [activity] last started for a result, as the user granting or refusing it. */
    fun answerWriteRequest(activity: Activity, granted: Boolean): Boolean {
        val shadow = Shadows.shadowOf(activity)
        val request = shadow.lastIntentSenderRequest ?: return false
        shadow.callOnActivityResult(request.requestCode, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        return true
    }
}
