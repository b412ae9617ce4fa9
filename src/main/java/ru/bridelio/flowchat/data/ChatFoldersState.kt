/*
 * Holds the list of chat folders and their items, both empty by default.
 */
package ru.bridelio.flowchat.data

data class ChatFoldersState(
    val folders: List<ChatFolderUi> = emptyList(),
    val items: List<ChatFolderItemUi> = emptyList(),
)
