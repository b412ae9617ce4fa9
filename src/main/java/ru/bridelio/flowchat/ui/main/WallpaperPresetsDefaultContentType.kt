/*
 * Content-type function that returns null for any item, so all items share one type.
 */
package ru.bridelio.flowchat.ui.main

object WallpaperPresetsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
