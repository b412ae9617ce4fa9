/*
 * Reads the indexed item, throwing if out of range, and returns null.
 */
package ru.bridelio.flowchat.ui.main

class SavedMusicSheetItemLambda(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
