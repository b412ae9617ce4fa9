/*
 * Holds one snapshot of every argument a chat message item needs and replays it into
 * restartChatMessageItemEarly each time invoke runs. The constructor captures 50 read-only values:
 * the message, display strings, permission flags, an OkHttpClient, a Modifier, 23 callbacks and
 * seven trailing Int values. invoke adds only the Composer and change mask it receives. Nothing
 * here changes between calls, so repeated invocations differ only in those two arguments and in
 * whatever the captured objects themselves hold by then.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.data.ChatMessageUi
import ru.bridelio.flowchat.ui.components.MessageGroupPosition
import ru.bridelio.flowchat.ui.theme.ChatBubbleColors

/** Recompose lambda: forwards the captured message item arguments together with the composer and flags. */
@Suppress("unused")
class ChatMessageItemEarlyRestartLambda(
    val message: ChatMessageUi,
    val callMessageWhenLines: String,
    val messagePosition: MessageGroupPosition,
    val bubbleColors: ChatBubbleColors,
    val httpClient: OkHttpClient,
    val markdownChat: Boolean,
    val canReplyInText: Boolean,
    val canReplyAsMedia: Boolean,
    val canForward: Boolean,
    val canDelete: Boolean,
    val canPin: Boolean,
    val isDm: Boolean,
    val pinned: Boolean,
    val bubblePeerLabel: String,
    val onExpandCallMetrics: () -> Unit,
    val onRequestMediaBigInFullScreen: (String, String?) -> Unit,
    val onRequestDownloadFileAttachment: (String, String) -> Unit,
    val onOpenLinkPreviewUrl: () -> Unit,
    val postError: () -> Unit,
    val onRequestTextReply: (() -> Unit) -> Unit,
    val callFailFallback: () -> Unit,
    val onRequestOpenMessageReaction: (Long) -> Unit,
    val onRequestChangeReaction: (Long) -> Unit,
    val onRequestOpenLocation: (Any?) -> Unit,
    val onRequestOpenAudioMessage: (String) -> Unit,
    val onRequestOpenSecretMessage: (Long) -> Unit,
    val onRequestOpenVoiceTranscribe: (Long) -> Unit,
    val onRequestRetryVoiceTranscribe: (Long) -> Unit,
    val onRequestCallHistoryButton: (Long) -> Unit,
    val onRequestQuoteReply: (Long) -> Unit,
    val onRequestDeleteMessage: (Long) -> Unit,
    val onRequestOpenInlineKeyboardUrl: (String) -> Unit,
    val onRequestInlineKeyboardCallback: (Any?, Any?) -> Unit,
    val onRequestSendContactMessage: (Any?) -> Unit,
    val onRequestCopyMessage: (ChatMessageUi) -> Unit,
    val onMessageEvent: (Any?) -> Unit,
    val onMessageStateChanged: (Any?) -> Unit,
    val time: String,
    val dayStamp: String,
    val body: String,
    val edited: String,
    val secretPreview: String,
    val contentModifier: Modifier,
    val value0: Int,
    val value1: Int,
    val messageDisplayTruncationDigest: Int,
    val value2: Int,
    val callMessagePremiumDigest: Int,
    val classNameForMetrics: Int,
    val defaultFlags: Int,
) : Function2<Composer?, Int?, Unit> {
    // Matches the (Composer, Int) -> Unit shape that Compose uses to re-run a composable. Both
    // parameters are nullable and are passed on untouched. This class makes no null check, so a
    // null composer or mask reaches restartChatMessageItemEarly as is, and the outcome depends
    // entirely on that function.
    override fun invoke(composer: Composer?, changed: Int?) {
        // Arguments bind purely by position, so this list must follow the target's parameter order
        // exactly: all 50 fields in declaration order, then composer, then changed. Neighbouring
        // fields often share a type, so a swap still compiles. For example, exchanging time and
        // body, both String, would hand each value to the other's parameter. The field list is
        // identical, name for name, to ChatMessageItemLateRestartLambda and
        // ChatMessageItemRestartLambda, which differ only in the function they call. Any parameter
        // added to the target must be added in the same slot in all three.
        restartChatMessageItemEarly(
            message,
            callMessageWhenLines,
            messagePosition,
            bubbleColors,
            httpClient,
            markdownChat,
            canReplyInText,
            canReplyAsMedia,
            canForward,
            canDelete,
            canPin,
            isDm,
            pinned,
            bubblePeerLabel,
            onExpandCallMetrics,
            onRequestMediaBigInFullScreen,
            onRequestDownloadFileAttachment,
            onOpenLinkPreviewUrl,
            postError,
            onRequestTextReply,
            callFailFallback,
            onRequestOpenMessageReaction,
            onRequestChangeReaction,
            onRequestOpenLocation,
            onRequestOpenAudioMessage,
            onRequestOpenSecretMessage,
            onRequestOpenVoiceTranscribe,
            onRequestRetryVoiceTranscribe,
            onRequestCallHistoryButton,
            onRequestQuoteReply,
            onRequestDeleteMessage,
            onRequestOpenInlineKeyboardUrl,
            onRequestInlineKeyboardCallback,
            onRequestSendContactMessage,
            onRequestCopyMessage,
            onMessageEvent,
            onMessageStateChanged,
            time,
            dayStamp,
            body,
            edited,
            secretPreview,
            contentModifier,
            value0,
            value1,
            messageDisplayTruncationDigest,
            value2,
            callMessagePremiumDigest,
            classNameForMetrics,
            defaultFlags,
            composer,
            changed
        )
    }
}
