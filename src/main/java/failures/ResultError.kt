package failures

import io.flutter.plugin.common.MethodChannel

/**
 * Run on the main thread to answer a vault call that failed (kind 18: the source-removal grant
 * whose files could not all be verified, so nothing was asked for).
 */
class ResultError(private val result: MethodChannel.Result, kind: Int) : Runnable {
    override fun run() =
        result.error("unavailable", "Source removal unavailable; originals were retained where verification failed.", null)
}
