package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.ChatMessageUi

/** Колбэки списка сообщений. */
internal class ChatRoomListHost(
    val onOpenPhoto: (urls: List<String>, index: Int, msg: ChatMessageUi) -> Unit,
    val onOpenMenu: (ChatMessageUi) -> Unit,
    val onLongPress: (ChatMessageUi) -> Unit,
    val onDismissMenu: () -> Unit,
    val onStartSelection: (ChatMessageUi) -> Unit,
    val onCopy: (ChatMessageUi) -> Unit,
    val onCopyLink: (ChatMessageUi) -> Unit,
    val onDelete: (ChatMessageUi) -> Unit,
    val onEdit: (ChatMessageUi) -> Unit,
    val onReply: (ChatMessageUi) -> Unit,
    val onForward: (ChatMessageUi) -> Unit,
    val onDownload: (ChatMessageUi) -> Unit,
    val onReplyReferenceClick: (String) -> Unit,
)
