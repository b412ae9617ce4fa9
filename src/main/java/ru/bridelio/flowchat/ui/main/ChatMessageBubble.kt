/*
 * Draws one chat message as a Compose bubble, together with its long-press menu, bot keyboard and
 * reaction chips. ChatMessageBubble reads a ChatMessageUi and decides which blocks to draw. Inside
 * the bubble these are the sender line, the reply quote, and then a burned notice, a self-destruct
 * cover or the content blocks, followed by upload progress and the time or status line. Every user
 * action goes up through the callbacks. The only local state is the remembered playback holders,
 * the produced video thumbnails and the memoized first link. ChatMessageMenu sits in the same Box
 * as the bubble so its dropdown anchors there. rememberChatRowPlayback gives voice and audio rows,
 * per playback id, the collected player state, a coroutine scope and loading and error holders
 * that their click lambdas receive.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatMessageLinks
import ru.bridelio.flowchat.data.ChatMessageParser
import ru.bridelio.flowchat.data.ChatMessageUi
import ru.bridelio.flowchat.data.ChatVoiceAttachment
import ru.bridelio.flowchat.data.FeedMusicPlaybackUi
import ru.bridelio.flowchat.data.FeedMusicPlayer
import ru.bridelio.flowchat.data.PlaybackMediaKind
import ru.bridelio.flowchat.ui.components.FlowChatAsyncImage
import ru.bridelio.flowchat.ui.components.FlowChatDropdownMenu
import ru.bridelio.flowchat.ui.components.FlowChatMenuEntries
import ru.bridelio.flowchat.ui.components.FlowChatMenuEntry
import ru.bridelio.flowchat.ui.components.MessageGroupPosition
import ru.bridelio.flowchat.ui.components.MessengerBubbleShape
import ru.bridelio.flowchat.ui.components.PhotoMessagePreview
import ru.bridelio.flowchat.ui.theme.ChatBubbleColors
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.FlowChatTokens
import ru.bridelio.flowchat.ui.theme.interFontFamily

/** Quick reactions offered at the top of a message's menu. */
private val ChatMessageQuickReactions = listOf("❤️", "👍", "😂", "😮", "😢", "🔥")

/**
 * One message in the room: the bubble (sender, reply quote, photos or sticker, files, voice, text,
 * bot keyboard, time and status), the reactions under it and its long-press menu. Taps go to
 * [onBubbleClick] (selection), a long press to [onBubbleLongPress] (the menu), a double tap to
 * [onDoubleTapReaction]; the menu shows while [isContextMenuOpen].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatMessageBubble(
    msg: ChatMessageUi,
    chatHash: String,
    groupPos: MessageGroupPosition,
    bubble: ChatBubbleColors,
    httpClient: OkHttpClient,
    isGroupChat: Boolean,
    isChannel: Boolean,
    canDeleteOthersMessages: Boolean,
    isSenderBot: Boolean,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    isContextMenuOpen: Boolean,
    doubleTapReactEnabled: Boolean,
    doubleTapReactionEmoji: String,
    onDoubleTapReaction: () -> Unit,
    onReactionToggle: (ChatMessageUi, String) -> Unit,
    onPhotoClick: (List<String>, Int) -> Unit,
    onBubbleClick: () -> Unit,
    onBubbleLongPress: () -> Unit,
    onMenuLongPress: (ChatMessageUi) -> Unit,
    onMenuDismiss: () -> Unit,
    onMenuStartSelection: (ChatMessageUi) -> Unit,
    onMenuCopy: (ChatMessageUi) -> Unit,
    onMenuCopyLink: (ChatMessageUi) -> Unit,
    onMenuDelete: (ChatMessageUi) -> Unit,
    onMenuEdit: (ChatMessageUi) -> Unit,
    onMenuReply: (ChatMessageUi) -> Unit,
    onMenuForward: (ChatMessageUi) -> Unit,
    onMenuDownload: (ChatMessageUi) -> Unit,
    onScrollToMessageHash: (String) -> Unit,
    onOpenExternalUrl: (String) -> Unit,
    onOpenFeedPost: (String) -> Unit,
    onBotCallback: (ChatMessageUi, String) -> Unit,
    onMentionClick: (String) -> Unit,
    onHashtagClick: (String) -> Unit,
    onRevealSelfDestruct: (ChatMessageUi) -> Unit,
    onRetryFailed: (ChatMessageUi) -> Unit,
    ownDisplayName: String,
    ownAvatarUrl: String,
    peerAvatarUrl: String,
    peerAvatarColor: String,
    peerAvatarLetters: String,
) {
    // The context is used to start the video player and the maps activity, to make video
    // thumbnails and to format file sizes.
    val context = androidx.compose.ui.platform.LocalContext.current
    // Outgoing drives the colours, the brush, the side the row aligns to, the delivery ticks, the
    // reply-name fallback and whether the menu can offer Edit.
    val outgoing = msg.isOutgoing
    val content = msg.content
    val textColor = if (outgoing) bubble.outgoingText else bubble.incomingText
    // The same shape is passed to clip, background and border, so the fill and the 1dp outline
    // follow the same rounded corners.
    val shape = MessengerBubbleShape(outgoing, groupPos)
    // A self-destructing message stays covered until the reader reveals it; a burned one shows
    // only the burned notice.
    val covered = !outgoing && (msg.viewOnce || msg.ttlSeconds != null) && msg.viewedAt == null && !msg.isBurned
    // The row spans the full width, so the selection tint covers the whole line and not only the
    // bubble. In a channel every message starts at the left, even outgoing ones.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) FlowChatLightColors.primary.copy(alpha = 0.12f) else Color.Transparent)
            .padding(horizontal = 8.dp),
        horizontalArrangement = if (outgoing && !isChannel) Arrangement.End else Arrangement.Start,
    ) {
        // The column's alignment matches the row's arrangement, so the keyboard rows and reaction
        // chips under the bubble sit on the same side as the bubble.
        Column(horizontalAlignment = if (outgoing && !isChannel) Alignment.End else Alignment.Start) {
            // The menu is placed in this Box next to the bubble column, so the dropdown opens
            // anchored to the bubble.
            Box {
                // Modifier order matters here. The clip comes before the background so the brush
                // is cut to the shape. The click handler comes before the inner padding so the
                // padding area is tappable too. When double-tap reactions are off or the message
                // is pending, takeIf passes null, so Compose registers no double-click handler and
                // single taps fire without waiting for a possible second tap.
                Column(
                    modifier = Modifier
                        .widthIn(max = 300.dp)
                        .clip(shape)
                        .background(if (outgoing) bubble.outgoingBrush else bubble.incomingBrush)
                        .border(1.dp, if (outgoing) bubble.outgoingBorder else bubble.incomingBorder, shape)
                        .combinedClickable(
                            onClick = onBubbleClick,
                            onLongClick = onBubbleLongPress,
                            onDoubleClick = onDoubleTapReaction.takeIf { doubleTapReactEnabled && !msg.isPending },
                        )
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    // Sender line in groups for others' messages; a bot sender in a one-to-one chat
                    // is named by the header already.
                    if (isGroupChat && !outgoing && !isChannel && msg.senderName.isNotBlank() && !isSenderBot) {
                        // The name is cut to one line with an ellipsis, so a long sender name
                        // cannot widen the bubble past its 300dp cap.
                        Text(
                            text = msg.senderName,
                            color = FlowChatLightColors.primary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = interFontFamily,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    val reply = msg.replyTo
                    if (reply != null) {
                        // Example: an outgoing message quoting one with senderHash "x1" and a
                        // blank senderName shows ownDisplayName. If senderHash is blank too, the
                        // blank senderName is shown as it is.
                        val replyName = if (reply.senderHash.isNotBlank() && outgoing && reply.senderName.isBlank()) ownDisplayName else reply.senderName
                        // Tapping the quote only reports the quoted messageHash upward; scrolling
                        // is left to the caller.
                        Column(
                            modifier = Modifier
                                .padding(vertical = 4.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(textColor.copy(alpha = 0.08f))
                                .clickable { onScrollToMessageHash(reply.messageHash) }
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                        ) {
                            Text(replyName, color = textColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = interFontFamily, maxLines = 1)
                            Text(reply.preview, color = textColor.copy(alpha = 0.75f), fontSize = 12.sp, fontFamily = interFontFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // The burned check comes before the cover, and both replace all content
                    // blocks. The sender line and reply quote above are still drawn in every case.
                    if (msg.isBurned) {
                        Text(stringResource(R.string.chats_self_destruct_burned), color = textColor.copy(alpha = 0.7f), fontSize = 14.sp, fontFamily = interFontFamily)
                    } else if (covered) {
                        // Tapping only reports the message through onRevealSelfDestruct. The cover
                        // disappears only when a new msg arrives with viewedAt set, because
                        // covered is computed from msg on each composition.
                        Text(
                            text = stringResource(if (msg.viewOnce) R.string.chats_self_destruct_tap_view_once else R.string.chats_self_destruct_tap_ttl),
                            modifier = Modifier.clickable { onRevealSelfDestruct(msg) },
                            color = textColor,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = interFontFamily,
                        )
                    } else {
                        // Each photo's click passes the whole photo list plus its own index. For
                        // example, tapping the third of three photos calls onPhotoClick(photos,
                        // 2).
                        content.photos.forEachIndexed { index, url ->
                            PhotoMessagePreview(
                                url = url,
                                chatHash = chatHash,
                                messageHash = msg.messageHash,
                                onClick = { onPhotoClick(content.photos, index) },
                                modifier = Modifier.padding(vertical = 2.dp),
                            )
                        }
                        // The sticker reuses the photo preview with isSticker set. A tap opens it
                        // as a one-item list at index 0.
                        content.stickerUrl?.let { sticker ->
                            PhotoMessagePreview(
                                url = sticker,
                                chatHash = chatHash,
                                messageHash = msg.messageHash,
                                onClick = { onPhotoClick(listOf(sticker), 0) },
                                isSticker = true,
                            )
                        }
                        content.files.forEach { file ->
                            // A video opens in the player, an audio file plays and pauses in place, any
                            // other file downloads.
                            val isVideo = file.mime.startsWith("video/", ignoreCase = true)
                            // The player state is remembered only for audio files. The id joins
                            // the message hash, "_audio_" and the url's hashCode, so two audio
                            // files in one message get different ids, and both differ from the
                            // voice row's id, which is the bare message hash.
                            val audio = if (file.mime.startsWith("audio/", ignoreCase = true)) rememberChatRowPlayback("${msg.messageHash}_audio_${file.url.hashCode()}") else null
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier
                                    .padding(vertical = 2.dp)
                                    .clickable {
                                        // Video is checked first, and audio is non-null only for
                                        // an "audio/" mime, so the cases do not overlap. Any other
                                        // mime falls to onMenuDownload, which receives the whole
                                        // message rather than the single file.
                                        when {
                                            isVideo -> context.startChatVideoPlayer(file, msg.messageHash, chatHash)
                                            // The click lambda is built with the values at tap
                                            // time and invoked at once by the trailing call. It
                                            // receives the shared playing state, scope and loading
                                            // and error holders, plus a ChatVoiceAttachment
                                            // assembled from this file's url, mime, iv, key and
                                            // name.
                                            audio != null -> ChatAudioFileClickLambda(
                                                audio.ui.isPlaying, audio.ui, audio.ui.isActiveForPlaybackId, audio.scope, audio.loading, audio.error, context, httpClient,
                                                ChatVoiceAttachment(file.url, file.mime, file.iv, file.key, 0, file.name), msg.messageHash, chatHash, audio.playbackId, file,
                                            )()
                                            else -> onMenuDownload(msg)
                                        }
                                    },
                            ) {
                                // produceState keyed on the url starts at null and is filled by
                                // ensureChatVideoThumb. Until that returns a file, or if it
                                // returns null, the icon below is shown. For non-video files the
                                // value is null without any work.
                                val thumb = if (isVideo) produceState<java.io.File?>(null, file.url) { value = ensureChatVideoThumb(context, httpClient, file, msg.messageHash, chatHash) }.value else null
                                if (thumb != null) {
                                    FlowChatAsyncImage(model = thumb, contentDescription = null, modifier = Modifier.size(28.dp))
                                } else {
                                    // The icon is chosen in this order: Pause while this audio
                                    // plays, a play icon for video or idle audio, and a generic
                                    // file icon for everything else.
                                    Icon(
                                        when {
                                            audio?.ui?.isPlaying == true -> Icons.Outlined.Pause
                                            isVideo || audio != null -> Icons.Outlined.PlayCircle
                                            else -> Icons.Outlined.InsertDriveFile
                                        },
                                        contentDescription = null, tint = textColor, modifier = Modifier.size(28.dp),
                                    )
                                }
                                Column(modifier = Modifier.padding(start = 8.dp)) {
                                    Text(file.name, color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = interFontFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    // formatShortFileSize turns the byte count into a short,
                                    // locale-formatted size string for the context's
                                    // configuration.
                                    Text(android.text.format.Formatter.formatShortFileSize(context, file.size), color = textColor.copy(alpha = 0.7f), fontSize = 12.sp, fontFamily = interFontFamily)
                                }
                            }
                        }
                        content.voice?.let { voice ->
                            // A tap plays the voice message, pauses it and resumes it.
                            val playback = rememberChatRowPlayback(msg.messageHash)
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.padding(vertical = 2.dp).clickable {
                                    // As with audio files, the lambda is built and invoked on tap.
                                    // It also receives the voice caption and
                                    // PlaybackMediaKind.CHAT_VOICE.
                                    ChatMediaPlaybackClickLambda(
                                        playback.ui.isPlaying, playback.ui, playback.ui.isActiveForPlaybackId, playback.scope, playback.loading, playback.error, context, httpClient,
                                        voice, msg.messageHash, chatHash, playback.playbackId, voice.caption, PlaybackMediaKind.CHAT_VOICE,
                                    )()
                                },
                            ) {
                                // The Pause icon appears only while the player state for this id
                                // reports playing. Otherwise the row shows the mic.
                                Icon(if (playback.ui.isPlaying) Icons.Outlined.Pause else Icons.Outlined.Mic, contentDescription = null, tint = textColor, modifier = Modifier.size(22.dp))
                                // Integer division drops the remainder. For example, durationMs
                                // 75500 gives 75 seconds, so the label reads " 1:15".
                                val seconds = voice.durationMs / 1000
                                Text(
                                    stringResource(R.string.chats_voice) + String.format(" %d:%02d", seconds / 60, seconds % 60),
                                    modifier = Modifier.padding(start = 6.dp),
                                    color = textColor,
                                    fontSize = 14.sp,
                                    fontFamily = interFontFamily,
                                )
                            }
                        }
                        content.callLog?.let { call ->
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 2.dp)) {
                                Icon(if (call.isVideo) Icons.Outlined.Videocam else Icons.Outlined.Call, contentDescription = null, tint = textColor, modifier = Modifier.size(22.dp))
                                // If the parser returns a blank label, the row falls back to the
                                // generic video or audio call string, picked by the call's isVideo
                                // flag.
                                val label = ChatMessageParser.callLogLabel(call).ifBlank { stringResource(if (call.isVideo) R.string.calls_video else R.string.calls_audio) }
                                Text(label, modifier = Modifier.padding(start = 6.dp), color = textColor, fontSize = 14.sp, fontFamily = interFontFamily)
                            }
                        }
                        // The group call entry is plain text from the parser, with no icon and no
                        // click.
                        content.groupCallLog?.let { groupCall ->
                            Text(ChatMessageParser.groupCallLogLabel(groupCall), color = textColor, fontSize = 14.sp, fontFamily = interFontFamily)
                        }
                        content.location?.let { place ->
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier
                                    .padding(vertical = 2.dp)
                                    .clickable {
                                        // The coordinates appear both in the path and in the q
                                        // query. For example, lat 10.5 and lng 20.25 give
                                        // "geo:10.5,20.25?q=10.5,20.25".
                                        val geo = android.net.Uri.parse("geo:${place.lat},${place.lng}?q=${place.lat},${place.lng}")
                                        // NEW_TASK lets the intent start from a non-activity
                                        // context. runCatching turns a failed start, such as no
                                        // app handling geo URIs, into a silent no-op.
                                        runCatching { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, geo).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) }
                                    },
                            ) {
                                Icon(Icons.Outlined.Place, contentDescription = null, tint = textColor, modifier = Modifier.size(22.dp))
                                Column(modifier = Modifier.padding(start = 6.dp)) {
                                    Text(stringResource(R.string.chats_location_shared), color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = interFontFamily)
                                    Text(stringResource(R.string.chats_location_open_in_maps), color = textColor.copy(alpha = 0.7f), fontSize = 12.sp, fontFamily = interFontFamily)
                                }
                            }
                        }
                        // The card shows only a fixed hint string. Tapping it passes the post hash
                        // to onOpenFeedPost.
                        content.feedPostHash?.let { postHash ->
                            Text(
                                text = stringResource(R.string.feed_post_card_open_hint),
                                modifier = Modifier.clickable { onOpenFeedPost(postHash) }.padding(vertical = 2.dp),
                                color = FlowChatLightColors.primary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = interFontFamily,
                            )
                        }
                        // The parsed text wins when it is not blank. Otherwise the raw msg.text is
                        // used only when the content reports no rich content; if it does, body is
                        // empty and no text block is drawn.
                        val body = content.text.ifBlank { if (!content.hasRichContent()) msg.text else "" }
                        if (body.isNotBlank()) {
                            // Markdown blocks (tables, code) only in a bot's messages; the first link
                            // gets its preview card.
                            ChatMessageTextWithLinks(
                                text = body,
                                color = textColor,
                                isDark = outgoing,
                                onRequestOpenUrl = onOpenExternalUrl,
                                onRequestOpenMention = onMentionClick,
                                onRequestOpenTag = onHashtagClick,
                                linksEnabled = isSenderBot,
                            )
                            // The first link is computed once per body string. When no link is
                            // found the result is null, so no preview card appears.
                            remember(body) { ChatMessageLinks.firstLinkUrl(body) }?.let { url ->
                                ChatLinkPreviewCard(url = url, isDark = outgoing, onRequestOpenUrl = onOpenExternalUrl)
                            }
                        }
                    }
                    // The progress value is clamped, so 1.3 shows as a full bar and -0.2 as an
                    // empty one. The bar is drawn even over a covered or burned message.
                    msg.uploadProgress?.let { progress ->
                        LinearProgressIndicator(
                            progress = { progress.coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                            color = textColor,
                        )
                    }
                    // The time row aligns to the bubble's end edge regardless of the message's
                    // direction.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.align(Alignment.End).padding(top = 2.dp),
                    ) {
                        // A failed send replaces the time and ticks with a red notice. Tapping it
                        // hands the message to onRetryFailed.
                        if (msg.sendFailed) {
                            Text(
                                stringResource(R.string.chats_status_failed) + " · " + stringResource(R.string.chats_media_retry),
                                modifier = Modifier.clickable { onRetryFailed(msg) },
                                color = Color(0xFFEF4444),
                                fontSize = 11.sp,
                                fontFamily = interFontFamily,
                            )
                        } else {
                            Text(msg.createdAt, color = textColor.copy(alpha = 0.6f), fontSize = 11.sp, fontFamily = interFontFamily)
                            if (outgoing) {
                                // Pending is checked before read, so a pending message shows the
                                // clock even if isRead is set. Only outgoing messages get a mark
                                // at all.
                                Text(
                                    text = when {
                                        msg.isPending -> " ⏱"
                                        msg.isRead -> " ✓✓"
                                        else -> " ✓"
                                    },
                                    color = textColor.copy(alpha = 0.7f),
                                    fontSize = 11.sp,
                                )
                            }
                        }
                    }
                }
                // The menu stays shut in selection mode even if the caller marks it open. Delete
                // is allowed for the user's own messages, or for others' when
                // canDeleteOthersMessages is true.
                ChatMessageMenu(
                    msg = msg,
                    expanded = isContextMenuOpen && !isSelectionMode,
                    canDelete = outgoing || canDeleteOthersMessages,
                    onReactionToggle = onReactionToggle,
                    onDismiss = onMenuDismiss,
                    onStartSelection = onMenuStartSelection,
                    onCopy = onMenuCopy,
                    onCopyLink = onMenuCopyLink,
                    onDelete = onMenuDelete,
                    onEdit = onMenuEdit,
                    onReply = onMenuReply,
                    onForward = onMenuForward,
                    onDownload = onMenuDownload,
                )
            }
            // Bot inline keyboard: callback buttons go to the bot, url buttons through the link
            // confirmation.
            msg.replyMarkup?.rows?.forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(top = 4.dp).widthIn(max = 300.dp)) {
                    // Buttons in a row share its 300dp width equally through weight(1f), and each
                    // label is kept to one line.
                    row.forEach { button ->
                        Text(
                            text = button.text,
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(FlowChatLightColors.primary.copy(alpha = 0.12f))
                                .clickable {
                                    val url = button.url
                                    val data = button.callbackData
                                    // A non-blank url wins over callback data. When both are null
                                    // or blank, the tap does nothing.
                                    if (!url.isNullOrBlank()) onOpenExternalUrl(url) else if (!data.isNullOrBlank()) onBotCallback(msg, data)
                                }
                                .padding(horizontal = 8.dp, vertical = 8.dp),
                            color = FlowChatLightColors.primary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = interFontFamily,
                            maxLines = 1,
                        )
                    }
                }
            }
            // The reaction chips sit outside the bubble, so they do not take on its clip, border
            // or click handling.
            if (msg.reactions.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(top = 2.dp)) {
                    // The count appears only above one: 2 shows "👍 2", while 1 shows just the
                    // emoji. A tap toggles that emoji, and a long press reports the message to
                    // onMenuLongPress.
                    msg.reactions.forEach { reaction ->
                        Text(
                            text = if (reaction.count > 1) "${reaction.emoji} ${reaction.count}" else reaction.emoji,
                            modifier = Modifier
                                .clip(FlowChatTokens.ReactionShape)
                                .background(
                                    if (reaction.reactedByMe) FlowChatLightColors.primary.copy(alpha = 0.2f)
                                    else FlowChatLightColors.surface.copy(alpha = 0.8f)
                                )
                                .combinedClickable(
                                    onClick = { onReactionToggle(msg, reaction.emoji) },
                                    onLongClick = { onMenuLongPress(msg) },
                                )
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }
    }
}

/** The long-press menu of one message: quick reactions, then the actions the message allows. */
@Composable
private fun ChatMessageMenu(
    msg: ChatMessageUi,
    expanded: Boolean,
    canDelete: Boolean,
    onReactionToggle: (ChatMessageUi, String) -> Unit,
    onDismiss: () -> Unit,
    onStartSelection: (ChatMessageUi) -> Unit,
    onCopy: (ChatMessageUi) -> Unit,
    onCopyLink: (ChatMessageUi) -> Unit,
    onDelete: (ChatMessageUi) -> Unit,
    onEdit: (ChatMessageUi) -> Unit,
    onReply: (ChatMessageUi) -> Unit,
    onForward: (ChatMessageUi) -> Unit,
    onDownload: (ChatMessageUi) -> Unit,
) {
    // The dropdown's visibility is controlled only by expanded. onDismiss is handed to
    // FlowChatDropdownMenu and is also called by every entry before it acts.
    FlowChatDropdownMenu(expanded, onDismiss) {
        // A pending message gets no quick reactions, matching the disabled double-tap on the
        // bubble.
        if (!msg.isPending) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                ChatMessageQuickReactions.forEach { emoji ->
                    Text(
                        text = emoji,
                        modifier = Modifier.clickable {
                            // The menu is dismissed first, then the emoji is toggled through the
                            // same callback as the reaction chips.
                            onDismiss()
                            onReactionToggle(msg, emoji)
                        },
                        fontSize = 22.sp,
                    )
                }
            }
        }
        val content = msg.content
        // Example: a message with msg.text "hi", one photo and a blank content.text has no text
        // here, so neither Copy nor Edit appears.
        val hasText = content.text.isNotBlank() || (msg.text.isNotBlank() && content.photos.isEmpty() && content.files.isEmpty())
        // Only photos and files count as media, so a sticker or voice message alone gets no
        // Download entry.
        val hasMedia = content.photos.isNotEmpty() || content.files.isNotEmpty()
        // An entry closes the menu before it acts.
        fun act(action: (ChatMessageUi) -> Unit): () -> Unit = {
            onDismiss()
            action(msg)
        }
        FlowChatMenuEntries(
            buildList {
                // For a pending message the list shrinks to Copy if it has text, Download if it
                // has media, Select, and Delete when allowed.
                if (!msg.isPending) add(FlowChatMenuEntry(stringResource(R.string.chats_action_reply), Icons.AutoMirrored.Outlined.Reply, onClick = act(onReply)))
                if (hasText) add(FlowChatMenuEntry(stringResource(R.string.chats_action_copy), Icons.Outlined.ContentCopy, onClick = act(onCopy)))
                if (!msg.isPending) add(FlowChatMenuEntry(stringResource(R.string.chats_action_copy_link), Icons.Outlined.Link, onClick = act(onCopyLink)))
                // Edit needs all four conditions: an outgoing message, not pending, with text, and
                // no voice attachment.
                if (msg.isOutgoing && !msg.isPending && hasText && content.voice == null) {
                    add(FlowChatMenuEntry(stringResource(R.string.chats_action_edit), Icons.Outlined.Edit, onClick = act(onEdit)))
                }
                if (!msg.isPending) add(FlowChatMenuEntry(stringResource(R.string.chats_selection_forward), Icons.AutoMirrored.Outlined.Forward, onClick = act(onForward)))
                if (hasMedia) add(FlowChatMenuEntry(stringResource(R.string.chats_action_download), Icons.Outlined.Download, onClick = act(onDownload)))
                // Select is the only entry added unconditionally, so the list is never empty.
                add(FlowChatMenuEntry(stringResource(R.string.chats_action_select), Icons.Outlined.CheckCircle, onClick = act(onStartSelection)))
                // Delete is marked destructive and added last, so it always ends the list.
                if (canDelete) add(FlowChatMenuEntry(stringResource(R.string.chats_action_delete), Icons.Outlined.Delete, destructive = true, onClick = act(onDelete)))
            }
        )
    }
}

/** What a voice or audio row's click lambdas share: the player's state for [playbackId] and the row's own loading and error holders. */
private class ChatRowPlayback(val playbackId: String, val ui: FeedMusicPlaybackUi, val scope: CoroutineScope, val loading: MutableState<Boolean>, val error: MutableState<String?>)

/**
 * Builds the per-row holder used by the voice and audio file rows.
 */
@Composable
private fun rememberChatRowPlayback(playbackId: String): ChatRowPlayback {
    /**
     * remember keyed on the id keeps the same flow across recompositions and swaps it when the id
     * changes. collectAsState shows a default FeedMusicPlaybackUi until the flow first emits.
     */
    val ui by remember(playbackId) { FeedMusicPlayer.playbackUi(playbackId) }.collectAsState(FeedMusicPlaybackUi())
    /**
     * The loading and error holders are keyed on the id as well, so a new id starts them fresh at
     * false and null.
     */
    val loading = remember(playbackId) { mutableStateOf(false) }
    val error = remember(playbackId) { mutableStateOf<String?>(null) }
    /**
     * A new holder object is made on each composition. It carries the latest ui snapshot, while
     * the scope, loading and error holders are the remembered ones.
     */
    return ChatRowPlayback(playbackId, ui, rememberCoroutineScope(), loading, error)
}
