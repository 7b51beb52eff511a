/*
 * Stand-in for the string helper that the code names text.StringUtils: join concatenates the
 * string forms of its values ("null" for null), as a string template does.
 */
package text

object StringUtils {
    @JvmStatic
    fun join(vararg parts: Any?): String = parts.joinToString("")
}
