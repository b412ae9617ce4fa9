/*
 * Adapts an item contentType function to index lookups into items.
 */
package ru.bridelio.flowchat.ui.main

class WallpaperPresetContentTypeLookup<T>(val contentType: (T) -> Any?, val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
