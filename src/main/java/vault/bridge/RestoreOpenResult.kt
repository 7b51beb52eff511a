/*
 * The outcome of opening a restore: its token, partial length and skipped flag.
 */
package vault.bridge

internal data class RestoreOpenResult(val token: String?, val partialLength: Long, val skipped: Boolean)
