/*
 * Adapts an item key function to index lookups into items.
 */
package ru.bridelio.flowchat.ui.main

class WallpaperPresetKeyLookup<T>(val key: (T) -> Any, val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items.get(index))
}
