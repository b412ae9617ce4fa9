/*
 * Provides a function object that returns null for any item.
 */
package ru.bridelio.flowchat.ui.main

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
