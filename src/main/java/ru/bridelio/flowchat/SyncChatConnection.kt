package ru.bridelio.flowchat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import okhttp3.OkHttpClient

import ru.bridelio.flowchat.data.ChatConnectionManager
import ru.bridelio.flowchat.data.SavedSession

internal fun syncChatConnection(
    activity: MainActivity,
    httpClient: OkHttpClient,
    sessionState: State<SavedSession?>,
    boundWsHttpClientState: MutableState<OkHttpClient?>,
) {
    // Without a session, nothing connects and the bound client is left unchanged.
    val session = sessionState.value ?: return
    // Start once, swap the client if a different one was bound before, otherwise just reconnect.
    when {
        // start drops the previous user's socket when the session is another account's.
        !ChatConnectionManager.isStarted() || ChatConnectionManager.activeSession?.userHash != session.userHash ->
            ChatConnectionManager.start(activity, session, httpClient)
        // Identity check; with no client recorded yet, a started manager just reconnects.
        boundWsHttpClientState.value != null &&
            boundWsHttpClientState.value !== httpClient ->
            ChatConnectionManager.replaceHttpClient(activity, httpClient)
        else -> ChatConnectionManager.reconnectIfNeeded()
    }
    // Recorded on every path for the next comparison.
    boundWsHttpClientState.value = httpClient
}
