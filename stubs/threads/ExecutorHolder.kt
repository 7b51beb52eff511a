/*
 * Stand-in for the shared background executor that the code names threads.ExecutorHolder: one
 * cached pool of daemon threads.
 */
package threads

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ExecutorHolder {
    @JvmField
    val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
}
