/*
 * Stand-in for the Kotlin standard library's single-element listOf under its short name J2.V0_2.a.
 */
package J2

object V0_2 {
    fun <T> a(element: T): List<T> = listOf(element)
}
