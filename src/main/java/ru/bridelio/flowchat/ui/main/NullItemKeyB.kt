/*
 * A key function that ignores its argument and always returns null.
 */
package ru.bridelio.flowchat.ui.main

private object NullItemKeyB : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
