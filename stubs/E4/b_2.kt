/*
 * Stand-in for the Kotlin standard library's enum entries list under its short name E4.b_2: a
 * read-only List over the given enum constants, in their order.
 */
package E4

class b_2<E : Enum<E>>(private val entries: Array<E>) : AbstractList<E>() {
    override val size: Int get() = entries.size

    override fun get(index: Int): E = entries[index]
}
