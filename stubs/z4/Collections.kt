/*
 * Stand-ins for Kotlin standard-library collection helpers under their short names: z4.j.d is
 * listOf(vararg), z4.i_2.q is minOrNull (the smallest value, null for none).
 */
package z4

object j {
    fun <T> d(vararg elements: T): List<T> = listOf(*elements)
}

object i_2 {
    fun <T : Comparable<T>> q(values: Iterable<T>): T? = values.minOrNull()
}
