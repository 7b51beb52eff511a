/*
 * Stand-in for Play services' argument checks under the name util.Validate: checkNotEmpty fails
 * with IllegalArgumentException([message]) for a null or empty string and returns it otherwise.
 */
package util

object Validate {
    @JvmStatic
    fun checkNotEmpty(value: String?, message: Any): String {
        require(!value.isNullOrEmpty()) { message.toString() }
        return value
    }
}
