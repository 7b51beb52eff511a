/*
 * Stand-in for the settable future that the code names util.Completer: set completes it once
 * (later values are refused) through the JDK's CompletableFuture, which waiters read.
 */
package util

import java.util.concurrent.CompletableFuture

class Completer {
    val future = CompletableFuture<Any?>()

    /** True when this call completed the future. */
    fun set(value: Any?): Boolean = future.complete(value)
}
