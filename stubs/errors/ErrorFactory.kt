/*
 * Stand-in for the pigeon error type and its factory: an error with a code, a message and details.
 */
package errors

class ChannelError(val code: String, message: String?, val details: Any?) : RuntimeException(message)

object ErrorFactory {
    @JvmStatic
    fun create(code: String, message: String?, details: Any?): ChannelError =
        ChannelError(code, message, details)
}
