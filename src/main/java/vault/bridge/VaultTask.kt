/*
 * Runs one restore or clock request from a Flutter method call, chosen by kind. Kind 0 appends a
 * chunk to a session's partial file, 1 hashes that file, and 2 ends the session. Any other kind
 * returns the local day and minute for a time zone. Kinds 0 and 1 work only while their token is
 * in StorageUtils.sessions.
 */
package vault.bridge

import io.flutter.plugin.common.MethodCall
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

internal class VaultTask(
    private val call: MethodCall,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? =
        when (kind) {
            0 -> {
                val token = call.argument("token") as String? ?: error("token is required")
                val offset = (call.argument("offset") as Number? ?: error("offset is required")).toLong()
                val bytes = call.argument("bytes") as ByteArray? ?: error("bytes are required")
                val target = StorageUtils.sessions[token] ?: error("Unknown restore target")
                RandomAccessFile(target.partial, "rw").use { file ->
                    if (file.length() != offset) throw IllegalArgumentException("Restore offset does not match durable partial")
                    file.seek(offset)
                    file.write(bytes)
                    // Forces the written bytes to storage before returning, so the partial length
                    // that the next offset check relies on survives a crash.
                    file.fd.sync()
                }
                null
            }
            1 -> {
                val token = call.argument("token") as String? ?: error("token is required")
                val target = StorageUtils.sessions[token] ?: error("Unknown restore target")
                val digest = MessageDigest.getInstance("SHA-256")
                target.partial.inputStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                }
                // Returns the raw 32-byte digest, not hex text.
                digest.digest()
            }
            2 -> {
                val token = call.argument("token") as String? ?: error("token is required")
                // A missing flag means the partial is kept; an unknown token just removes nothing.
                val preserve = call.argument("preservePartial") as Boolean? ?: true
                val target = StorageUtils.sessions.remove(token)
                if (target != null && !preserve) target.partial.delete()
                null
            }
            else -> try {
                if (call.method != "localTime") error("Check failed.")
                val zone = call.argument("timezone") as String? ?: error("unavailable")
                // The zone ID must be at most 128 characters and among the available IDs, because
                // getTimeZone silently falls back to GMT for unknown IDs.
                if (zone.length > 128 || zone !in TimeZone.getAvailableIDs()) error("Check failed.")
                val calendar = Calendar.getInstance(TimeZone.getTimeZone(zone))
                // Calendar.MONTH is zero-based, hence the +1.
                val day = java.lang.String.format(
                    Locale.ROOT,
                    "%04d-%02d-%02d",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH),
                )
                // minute counts minutes since midnight, so 14:35 gives 875.
                mapOf("day" to day, "minute" to calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE))
            } catch (e: Exception) {
                // Every failure above, including a wrong method name, becomes this same message.
                error("Sync clock unavailable.")
            }
        }
}
