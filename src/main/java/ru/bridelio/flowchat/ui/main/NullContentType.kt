/*
 * Content-type function that gives no type for any item, always returning null.
 */
package ru.bridelio.flowchat.ui.main

private data object NullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
