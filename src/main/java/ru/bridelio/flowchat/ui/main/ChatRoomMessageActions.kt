package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.ChatMessageUi

/**
 * Bundles the per-message callbacks so they travel as one value; internal, so the room files
 * share it. Selection callbacks take a String, not the message.
 */
internal class ChatRoomMessageActions(
    val onToggleReaction: (ChatMessageUi, String) -> Unit,
    val onCopy: (ChatMessageUi) -> Unit,
    val onCopyLink: (ChatMessageUi) -> Unit,
    val onDelete: (ChatMessageUi) -> Unit,
    val onEdit: (ChatMessageUi) -> Unit,
    val onReply: (ChatMessageUi) -> Unit,
    val onForward: (ChatMessageUi) -> Unit,
    val onDownload: (ChatMessageUi) -> Unit,
    val onBotCallback: (ChatMessageUi, String) -> Unit,
    val onMentionClick: (String) -> Unit,
    val onHashtagClick: (String) -> Unit,
    val onRevealSelfDestruct: (ChatMessageUi) -> Unit,
    val onRetryFailed: (ChatMessageUi) -> Unit,
    val onOpenFeedPost: (String) -> Unit,
    val onRequestOpenUrl: (String) -> Unit,
    val onStartSelection: (String) -> Unit,
    val onToggleSelection: (String) -> Unit,
)
