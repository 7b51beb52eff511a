/*
 * Stand-in for the Kotlin standard library's enum entries list (EnumEntriesList, internal to the
 * library): a read-only List over the given enum constants, in their order.
 */
package enums

class EnumEntriesList<E : Enum<E>>(private val entries: Array<E>) : AbstractList<E>() {
    override val size: Int get() = entries.size

    override fun get(index: Int): E = entries[index]
}
