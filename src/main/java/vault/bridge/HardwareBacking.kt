/*
 * Reports whether a key is held in secure hardware and its security level.
 */
package vault.bridge

internal data class HardwareBacking(
    val insideSecureHardware: Boolean,
    val strongBox: Boolean?,
    val securityLevel: String,
    val exportAttemptReturnedNull: Boolean,
)
