package app.identity

/**
 * Wraps the given enum constants in an entries list.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Enum<T>> enumEntriesImpl(entries: Array<out T>): E4.b_2<T> =
    E4.b_2(entries as Array<T>)
