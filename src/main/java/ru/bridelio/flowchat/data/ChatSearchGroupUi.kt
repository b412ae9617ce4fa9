package ru.bridelio.flowchat.data

/** Группа или канал в результатах поиска. */
data class ChatSearchGroupUi(
    val chatHash: String,
    val name: String,
    val avatarLetters: String,
    val avatarColor: String,
    val avatarUrl: String,
    val isChannel: Boolean,
    val membersCount: Int,
    val inviteCode: String,
)
