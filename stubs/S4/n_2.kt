/*
 * Stand-in for the Kotlin standard library's String.startsWith(prefix) (case-sensitive) under its
 * short name S4.n_2.g.
 */
package S4

object n_2 {
    fun g(text: String, prefix: String): Boolean = text.startsWith(prefix)
}
