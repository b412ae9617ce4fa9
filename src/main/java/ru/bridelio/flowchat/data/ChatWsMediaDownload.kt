/*
 * Returns the list's leading elements up to the first index-and-value pair the predicate rejects.
 */
package ru.bridelio.flowchat.data

internal fun List<Int>.takeWhileIndexed(predicate: (index: Int, value: Int) -> Boolean): List<Int> {
    val out = ArrayList<Int>()
    for ((index, value) in withIndex()) {
        if (!predicate(index, value)) break
        out.add(value)
    }
    return out
}
