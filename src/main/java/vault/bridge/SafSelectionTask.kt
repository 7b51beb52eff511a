/*
 * Task with two constructors that set kind 0 or 1. Both kinds throw SecurityException asking for a
 * SAF source, so invoking it never returns a value.
 */
package vault.bridge

@Suppress("UNUSED_PARAMETER")
internal class SafSelectionTask : () -> Any? {
    private val kind: Int
    private val bridge: VaultBridge
    private val localId: String

    constructor(bridge: VaultBridge, localId: String) {
        kind = 0
        this.bridge = bridge
        this.localId = localId
    }

    constructor(bridge: VaultBridge, localId: String, offset: Long, length: Int) {
        kind = 1
        this.bridge = bridge
        this.localId = localId
    }

    override fun invoke(): Any? = when (kind) {
        0 -> throw SecurityException("Select a SAF source")
        else -> throw SecurityException("Select a SAF source")
    }
}
