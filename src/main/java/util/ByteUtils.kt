package util

/** Byte array helpers for secrets held in memory. */
object ByteUtils {
    /** Overwrites [bytes] with zeros, so the secret does not stay in memory. */
    fun wipe(bytes: ByteArray) = bytes.fill(0)
}
