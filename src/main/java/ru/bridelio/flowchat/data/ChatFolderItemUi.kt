/*
 * Links a chat, identified by its hash, to the folder folderId.
 */
package ru.bridelio.flowchat.data

data class ChatFolderItemUi(
    val folderId: Int,
    val chatHash: String,
)
