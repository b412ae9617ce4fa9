/*
 * Row kinds for a chat room list: a day separator, an unread separator, or an indexed message.
 */
package ru.bridelio.flowchat.data

sealed class ChatRoomListItem {
    data class DaySeparator(val label: String, val ymd: String) : ChatRoomListItem()
    data class UnreadSeparator(val startHash: String) : ChatRoomListItem()
    data class Message(val index: Int, val msg: ChatMessageUi) : ChatRoomListItem()
}
