package vault.bridge

@Suppress("UNUSED_PARAMETER")
internal class SafSelectionTask : () -> Any? {
    private val kind: Int
    private val source: VaultBridge
    private val localId: String

    constructor(source: VaultBridge, localId: String) {
        kind = 0
        this.source = source
        this.localId = localId
    }

    constructor(source: VaultBridge, localId: String, size: Long, flags: Int) {
        kind = 1
        this.source = source
        this.localId = localId
    }

    override fun invoke(): Any? = when (kind) {
        0 -> throw SecurityException("Select a SAF source")
        else -> throw SecurityException("Select a SAF source")
    }
}
