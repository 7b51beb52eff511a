/*
 * Stand-in for webview_flutter's pigeon error helper (diagnostics.PigeonErrors): report makes the
 * error with its code, message and details and logs it.
 */
package diagnostics

import android.util.Log

class PigeonError(val code: String, message: String?, val details: Any?) : Throwable(message)

object PigeonErrors {
    @JvmStatic
    fun report(code: String, message: String?, details: Any?): PigeonError {
        Log.w("PigeonErrors", "$code: $message")
        return PigeonError(code, message, details)
    }
}
