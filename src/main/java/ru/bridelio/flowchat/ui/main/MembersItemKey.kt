/*
 * Turns a per-member key function into a per-index one by looking up items at that index.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.GroupMemberUi

class MembersItemKey(private val key: Function1<GroupMemberUi, Any>, private val items: List<GroupMemberUi>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items.get(index))
    }
}
