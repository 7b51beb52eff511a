/*
 * Answers a method call with a value on the thread it is posted to (the main thread); kind 2, the
 * one the code posts, is a success reply (the local exit probe's boolean, the IPv6 source).
 */
package replies

import io.flutter.plugin.common.MethodChannel

class ResultPost(val result: MethodChannel.Result, val value: Any?, val kind: Int) : Runnable {
    override fun run() {
        result.success(value)
    }
}
