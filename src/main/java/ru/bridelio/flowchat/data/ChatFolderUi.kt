/*
 * A chat folder with its display name and ordering key sortOrder.
 */
package ru.bridelio.flowchat.data

data class ChatFolderUi(
    val id: Int,
    val name: String,
    val sortOrder: Int,
)
