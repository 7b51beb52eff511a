/*
 * Stand-ins for the collection helpers that the code names collections.ArgsBuilder (a list of the
 * given values, for pigeon arguments) and collections.CollectionUtils (firstOrNull), handing on to
 * the Kotlin standard library.
 */
package collections

object ArgsBuilder {
    @JvmStatic
    fun build(vararg values: Any?): List<Any?> = listOf(*values)
}

object CollectionUtils {
    @JvmStatic
    fun firstOrNull(values: List<*>): Any? = values.firstOrNull()
}
