/*
 * Pairs the chat list rows with the folder state kept alongside them.
 */
package ru.bridelio.flowchat.data

data class CachedChatList(
  val chats: List<ChatListItemUi>,
  val folders: ChatFoldersState,
)
