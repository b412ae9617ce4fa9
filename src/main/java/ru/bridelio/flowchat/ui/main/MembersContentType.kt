/*
 * Turns a per-member content type function into a per-index one; an out-of-range index throws.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.GroupMemberUi

class MembersContentType(private val contentType: Function1<GroupMemberUi, Any?>, private val items: List<GroupMemberUi>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
