/*
 * Holds the user hits and group hits of one search as two separate lists.
 */
package ru.bridelio.flowchat.data

data class ChatSearchResultUi(
    val users: List<ChatSearchUserUi>,
    val groups: List<ChatSearchGroupUi>,
)
