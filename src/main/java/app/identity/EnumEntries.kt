package app.identity

import enums.EnumEntriesList

/**
 * Wraps the given enum constants in an entries list.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Enum<T>> enumEntriesImpl(entries: Array<out T>): EnumEntriesList<T> =
    EnumEntriesList(entries as Array<T>)
