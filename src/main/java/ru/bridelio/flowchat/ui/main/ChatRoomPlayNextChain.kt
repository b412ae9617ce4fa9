/*
 * Plays the next voice track in a chat after one ends, handing the ended track and the chat's hash
 * to ChatVoiceAutoChain. The client and message list come in as State and are read only when this
 * runs, so the newest values are used.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.runtime.State
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.ChatMessageUi
import ru.bridelio.flowchat.data.ChatVoiceAutoChain
import ru.bridelio.flowchat.data.FeedMusicTrack

internal suspend fun chatRoomPlayNextChain(
    context: Context,
    ended: FeedMusicTrack,
    chat: ChatListItemUi,
    httpClientForChain: State<OkHttpClient>,
    messagesForChain: State<List<ChatMessageUi>>,
) {
    ChatVoiceAutoChain.playNext(
        context = context,
        httpClient = httpClientForChain.value,
        messages = messagesForChain.value,
        endedTrack = ended,
        chatHash = chat.chatHash
    )
}
