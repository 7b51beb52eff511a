/*
 * Collects a device report for one kind value: kinds 0 to 2 throw SecurityException, and every
 * other kind returns a map of build properties, battery state and the SHA-256 of the native core
 * library. Battery values come from the sticky battery broadcast. The library bytes come from the
 * extracted file, or, when that file is absent, from the APK entry for a supported ABI.
 */
package vault.bridge

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipFile

@Suppress("UNUSED_PARAMETER")
internal class DeviceInfoTask(
    private val bridge: VaultBridge,
    private val kind: Int,
) : () -> Any? {
    constructor(bridge: VaultBridge, allowedBucketIds: Set<*>?, kind: Int) : this(bridge, kind)

    override fun invoke(): Any? = when (kind) {
        0 -> throw SecurityException("Select a SAF source")
        1 -> throw SecurityException("Select a SAF source")
        2 -> throw SecurityException("Select a SAF source")
        else -> {
            val context = bridge.appContext
            // Registering a null receiver only returns the last sticky battery intent; that intent
            // can be null, so each extra falls back to -1.
            val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            val temperature = battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1
            // Checked first: when this file exists, it is hashed directly and the APK is not
            // opened.
            val library = File(context.applicationInfo.nativeLibraryDir, "libvault_core.so")
            val hash =
                (
                    if (library.isFile) library.inputStream()
                    else {
                        // Not extracted on disk: read the library straight from the APK
                        val zip = ZipFile(context.applicationInfo.sourceDir)
                        // SUPPORTED_ABIS is in the device's preference order, so the first ABI
                        // with a matching APK entry wins.
                        val abi = android.os.Build.SUPPORTED_ABIS.asSequence()
                        val entry = abi
                            .mapNotNull { zip.getEntry("lib/$it/libvault_core.so") }
                            .firstOrNull()
                            ?: run {
                                // The zip is closed here because, when no entry matches, no stream
                                // is built to own it.
                                zip.close()
                                throw IllegalStateException("libvault_core.so not found in native library directory or APK")
                            }
                        ZipEntryStream(zip, zip.getInputStream(entry))
                    }
                ).use { input ->
                    val digest = MessageDigest.getInstance("SHA-256")
                    // Reads in 64 KiB chunks until read returns -1, feeding the digest only the
                    // bytes actually read.
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                    // Each digest byte becomes two lowercase hex digits, giving a 64-character
                    // string.
                    digest.digest().joinToString("") { java.lang.String.format(Locale.ROOT, "%02x", it) }
                }
            // batteryPercent scales level to 100, so level 3 of scale 5 gives 60.0, and it is null
            // when either extra is missing. charging also counts a full battery. Temperature is in
            // tenths of a degree, so 315 becomes 31.5.
            mapOf(
                "manufacturer" to android.os.Build.MANUFACTURER,
                "model" to android.os.Build.MODEL,
                "device" to android.os.Build.DEVICE,
                "hardware" to android.os.Build.HARDWARE,
                "socModel" to if (android.os.Build.VERSION.SDK_INT >= 31) android.os.Build.SOC_MODEL else "unavailable",
                "androidRelease" to android.os.Build.VERSION.RELEASE,
                "sdkInt" to android.os.Build.VERSION.SDK_INT,
                "securityPatch" to android.os.Build.VERSION.SECURITY_PATCH,
                "fingerprint" to android.os.Build.FINGERPRINT,
                "supportedAbis" to android.os.Build.SUPPORTED_ABIS.toList(),
                "batteryPercent" to if (level < 0 || scale <= 0) null else level * 100.0 / scale,
                "charging" to (
                    status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL
                ),
                "batteryTemperatureC" to if (temperature < 0) null else temperature / 10.0,
                "nativeLibrarySha256" to hash,
            )
        }
    }
}
