/*
 * Returns a new list where the first element matching predicate is replaced by update, or insert's
 * value is appended when none matches.
 */
package io.ralraro.studio.internal.core.studio.modifier

internal fun <T> List<T>.upsert(
    predicate: (T) -> Boolean,
    update: (T) -> T,
    insert: () -> T
): List<T> {
    val index = indexOfFirst(predicate)
    return when {
        index >= 0 -> toMutableList().apply { this[index] = update(this[index]) }
        else -> this + insert()
    }
}
