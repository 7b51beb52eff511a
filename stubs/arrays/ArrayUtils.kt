/*
 * Stand-in for the array helper that the code names arrays.ArrayUtils: asList is the JDK's
 * Arrays.asList over the given values.
 */
package arrays

object ArrayUtils {
    @JvmStatic
    fun asList(vararg values: Any?): List<Any?> = java.util.Arrays.asList(*values)
}
