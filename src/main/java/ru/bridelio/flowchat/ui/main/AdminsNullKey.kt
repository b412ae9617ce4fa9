/*
 * A key function that gives null for any item.
 */
package ru.bridelio.flowchat.ui.main

object AdminsNullKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
