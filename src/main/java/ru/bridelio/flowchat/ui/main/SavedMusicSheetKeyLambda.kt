/*
 * Turns a key function of index and item into one taking only an index.
 */
package ru.bridelio.flowchat.ui.main

class SavedMusicSheetKeyLambda(private val key: (Int, Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
