package ru.bridelio.flowchat.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.crypto.E2eRuntime
import ru.bridelio.flowchat.crypto.SealDecision
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.ChatMappers
import ru.bridelio.flowchat.data.ChatMessageNotification
import ru.bridelio.flowchat.data.ChatMessageParser
import ru.bridelio.flowchat.data.ChatMessageUi
import ru.bridelio.flowchat.data.FlowChatAppState
import ru.bridelio.flowchat.data.UserFacingError

class ChatsViewModel : ViewModel() {

        private suspend fun onNewMessagePushBody(data: JSONObject) {
            val chatHash = data.optString("chat_hash").trim()
            val message = ChatMappers.parseMessageFromPush(data, session.userHash) ?: return
            val openChat = _state.value.openChat
            // Alert only for incoming messages, and only when the app is in the background or a
            // different chat is open.
            val shouldAlert = !message.isOutgoing &&
                (!FlowChatAppState.isInForeground || openChat?.chatHash != chatHash)
            // The name falls back from the push field to the parsed sender (a "?" counts as no
            // name), then the open chat, then the app name. It stays empty when no alert is shown.
            val senderName = if (shouldAlert) {
                data.optString("sender_name").takeIf { it.isNotBlank() }
                    ?: message.senderName.takeIf { it.isNotBlank() && it != "?" }
                    ?: openChat?.name
                    ?: "FlowChat"
            } else {
                ""
            }
            val preview = if (shouldAlert) ChatMessageParser.previewLabel(message.content, message.text) else ""
            // The hash set, the pending queue and the flush-job check are all changed on Main.
            withContext(Dispatchers.Main.immediate) {
                if (chatHash.isNotEmpty()) {
                    viewModelScope.launch(vmExceptionHandler) { syncChatKeys(chatHash) }
                }
                if (shouldAlert) {
                    ChatMessageNotification.show(appContext, senderName, preview, chatHash)
                }
                if (message.messageHash.isNotEmpty()) {
                    liveMessageHashes.add(message.messageHash)
                }
                pendingNewMessages.add(PendingPushMessage(chatHash, message))
                // Pushes are batched, so a new flush starts only when no flush job exists or the
                // last one has finished; otherwise the queued message waits for the running flush.
                val flushJob = flushNewMessagesJob
                if (flushJob == null || !flushJob.isActive) {
                    flushNewMessagesJob = viewModelScope.launch(vmExceptionHandler) {
                        flushNewMessages()
                    }
                }
            }
        }

        private suspend fun retryFailedMessageBody(chat: ChatListItemUi, msg: ChatMessageUi) {
            // Any failure, including a Blocked decision, marks the message as failed and shows the
            // error.
            runCatching {
                val chatHash = chat.chatHash
                // Group and self chats have no single recipient, so no keys are synced and sealing
                // gets an empty recipient.
                val recipientHash = if (!chat.isGroup && !chat.isSelfChat) chat.contactHash else ""
                if (recipientHash.isNotEmpty()) {
                    val e2e = E2eRuntime.get()
                    // Keys must be in place before sealing; otherwise refresh them in the background.
                    if (e2e == null || !e2e.canEncryptTo(recipientHash)) {
                        // Runs inline here so sealing can see the refreshed keys.
                        syncE2eKeys(recipientHash)
                    } else {
                        viewModelScope.launch(vmExceptionHandler) {
                            syncE2eKeys(recipientHash)
                        }
                    }
                }
                val sealDecision = E2eRuntime.decideOutgoing(
                    recipientUserHash = recipientHash,
                    plaintext = msg.content.text,
                    selfUserHash = session.userHash,
                )
                when (sealDecision) {
                    is SealDecision.Legacy -> wsClient.sendChatMessage(
                        chatHash = chatHash,
                        text = sealDecision.plaintext,
                        images = msg.content.photos,
                        replyToMessageId = resolveReplyHash(null),
                        clientTempId = msg.clientTempId ?: msg.messageHash,
                        viewOnce = msg.viewOnce,
                        ttlSeconds = msg.ttlSeconds,
                    )
                    is SealDecision.Encrypted -> {
                        wsClient.sendChatMessage(
                            chatHash = chatHash,
                            text = sealDecision.wire,
                            images = emptyList(),
                            replyToMessageId = resolveReplyHash(null),
                            clientTempId = msg.clientTempId ?: msg.messageHash,
                            viewOnce = msg.viewOnce,
                            ttlSeconds = msg.ttlSeconds,
                        )
                        fanoutOwnHistory()
                    }
                    is SealDecision.Blocked -> throw IllegalStateException(
                        appContext.getString(R.string.e2e_blocked_pending),
                    )
                }
            }.onFailure { e ->
                val err = UserFacingError.message(e.message)
                // Only the retried message is flagged, matched by its hash.
                _state.update { s ->
                    s.copy(
                        messages = s.messages.map {
                            if (it.messageHash == msg.messageHash) {
                                it.copy(sendFailed = true)
                            } else {
                                it
                            }
                        },
                        error = err,
                    )
                }
            }
        }

}
