/*
 * Content-type lookup that returns null for every item given.
 */
package ru.bridelio.flowchat.ui.main

object BookmarksSheetNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
