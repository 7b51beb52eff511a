/*
 * Stand-in for the helper that the code names common.Closeables: deepEquals hands on to the
 * JDK's Objects.deepEquals (arrays by content, everything else by equals).
 */
package common

object Closeables {
    @JvmStatic
    fun deepEquals(a: Any?, b: Any?): Boolean = java.util.Objects.deepEquals(a, b)
}
