/*
 * Stand-in for Kotlin's Function0 under the name BridgeCall implements (vault.function.Block): a
 * function of no argument returning a value, which VaultBridge.runInBackground runs.
 */
package vault.function

typealias Block = () -> Any?
