/*
 * A process-wide singleton that ties one ChatWebSocketClient to the active saved session and keeps
 * the call manager, foreground service, connectivity watcher and push scheduling in step with it.
 * start creates the client on first use, reconnects on a user switch and launches two collectors
 * on a main-thread scope: one mirrors debounced connection state into the foreground service, the
 * other turns pushed new-message events into notifications while the app is in the background.
 * replaceHttpClient swaps the client but keeps the session, and stop tears everything down. The
 * client, the session and both collector jobs are shared state that these calls overwrite or
 * clear.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * Owns the WebSocket client, the call manager binding and the foreground
 * connection service for the active session.
 */
object ChatConnectionManager {
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        android.util.Log.e("ChatConnectionManager", "Unhandled coroutine exception", throwable)
    }
    /**
     * SupervisorJob keeps a failure in one collector from cancelling the other, and the handler
     * only logs exceptions that escape.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + exceptionHandler)

    private var wsClient: ChatWebSocketClient? = null
    var activeSession: SavedSession? = null
        private set
    private var notificationJob: Job? = null
    private var pushNotificationJob: Job? = null

    fun client(): ChatWebSocketClient = checkNotNull(wsClient) { "ChatConnectionManager not started" }

    fun clientOrNull(): ChatWebSocketClient? = wsClient

    fun isStarted(): Boolean = wsClient != null && activeSession != null

    fun start(context: Context, session: SavedSession, httpClient: OkHttpClient) {
        val appContext = context.applicationContext
        val user = session.userHash
        // Counts as a switch only when a previous session had a user hash that differs, so a
        // previous hash of "a" and a new one of "b" disconnects first, while the first start after
        // stop, with no previous session, does not.
        val switched = activeSession?.userHash != null && activeSession?.userHash != user
        if (wsClient == null) {
            wsClient = ChatWebSocketClient(
                httpClient = httpClient,
                deviceIdStore = DeviceIdStore(appContext),
            )
        }
        activeSession = session
        val ws = checkNotNull(wsClient)
        if (switched) {
            ws.disconnect()
        }
        // A repeated start for the same user keeps an existing connection instead of reopening it.
        if (ws.connectionState.value != WsConnectionState.Connected) {
            ws.connect(session)
        }
        ChatCallManager.bind(appContext, ws, user)
        ChatConnectionService.start(appContext)
        NetworkConnectivityWatcher.start(appContext)
        MobilePushWorker.ensureScheduled(appContext)
        bindConnectionNotification(appContext)
        bindPushNotifications(appContext)
        // Syncs once right away because the debounced collector waits 1.5 s before its first
        // update.
        ChatConnectionService.syncForegroundState(appContext, ws.connectionState.value)
    }

    fun reconnectIfNeeded() {
        val session = activeSession ?: return
        val ws = wsClient ?: return
        // A stale socket takes precedence and the early return skips the plain connect below.
        if (ws.isLikelyStale()) {
            android.util.Log.d("ChatConnectionManager", "Forcing WebSocket reconnect due to stale connection")
            ws.forceReconnect("stale")
            return
        }
        if (ws.connectionState.value != WsConnectionState.Connected) {
            android.util.Log.d("ChatConnectionManager", "Reconnecting WebSocket due to disconnected state")
            ws.connect(session)
        }
    }

    fun forceReconnect(reason: String = "network") {
        val ws = wsClient ?: return
        activeSession ?: return
        android.util.Log.d("ChatConnectionManager", "forceReconnect: $reason")
        ws.forceReconnect(reason)
    }

    fun replaceHttpClient(context: Context, httpClient: OkHttpClient) {
        val appContext = context.applicationContext
        val session = activeSession ?: return
        // Collectors bound to the old client are cancelled before it is released so they never
        // observe its flows again.
        notificationJob?.cancel()
        notificationJob = null
        pushNotificationJob?.cancel()
        pushNotificationJob = null
        wsClient?.disconnect()
        wsClient?.release()
        wsClient = ChatWebSocketClient(
            httpClient = httpClient,
            deviceIdStore = DeviceIdStore(appContext),
        )
        activeSession = session
        ChatCallManager.bind(appContext, checkNotNull(wsClient), session.userHash)
        bindConnectionNotification(appContext)
        bindPushNotifications(appContext)
        wsClient?.connect(session)
        ChatConnectionService.syncForegroundState(appContext, checkNotNull(wsClient).connectionState.value)
    }

    /**
     * Polls readiness every 200 ms, so the default 20000 ms allows up to 100 checks plus a final
     * one, and it returns false at once when there is no client or no session.
     */
    suspend fun awaitConnected(timeoutMs: Long = 20_000): Boolean {
        val ws = wsClient ?: return false
        if (ws.isReady) return true
        val session = activeSession ?: return false
        ws.connect(session)
        var waitedMs = 0L
        while (waitedMs < timeoutMs) {
            if (ws.isReady) return true
            delay(200)
            waitedMs += 200
        }
        return ws.isReady
    }

    /**
     * Collectors are cancelled before the socket is released, and the foreground service is
     * stopped last.
     */
    fun stop(context: Context) {
        val appContext = context.applicationContext
        notificationJob?.cancel()
        notificationJob = null
        pushNotificationJob?.cancel()
        pushNotificationJob = null
        MobilePushPoller.stop()
        NetworkConnectivityWatcher.stop(appContext)
        MobilePushWorker.cancel(appContext)
        MobilePushAlarmScheduler.cancel(appContext)
        wsClient?.disconnect()
        wsClient?.release()
        wsClient = null
        activeSession = null
        ChatConnectionService.stop(appContext)
    }

    /**
     * A null session only stops the service, leaving the client and session fields in place,
     * unlike stop.
     */
    fun ensureRunning(context: Context, httpClient: OkHttpClient, session: SavedSession?) {
        if (session == null) {
            ChatConnectionService.stop(context.applicationContext)
            return
        }
        start(context, session, httpClient)
    }

    private fun bindConnectionNotification(context: Context) {
        // Cancelling first keeps at most one state collector, bound to the current client.
        notificationJob?.cancel()
        val ws = wsClient ?: return
        notificationJob = scope.launch {
            // Only sync the foreground state once the connection state has settled for 1.5 s.
            ws.connectionState
                .debounce(1_500)
                .collectLatest { state ->
                    ChatConnectionService.syncForegroundState(context.applicationContext, state)
                }
        }
    }

    private fun bindPushNotifications(context: Context) {
        pushNotificationJob?.cancel()
        val ws = wsClient ?: return
        val appContext = context.applicationContext
        pushNotificationJob = scope.launch {
            ws.pushEvents.collect { obj ->
                if (obj.optString("type") != "new_message") return@collect
                // Notifications are shown only while the app is in the background.
                if (FlowChatAppState.isInForeground()) return@collect
                val myHash = activeSession?.userHash?.trim().orEmpty()
                val sender = obj.optString("sender_hash").trim()
                // Skips the user's own messages, compared case-insensitively; with no known user
                // hash nothing is skipped.
                if (myHash.isNotEmpty() && sender.equals(myHash, ignoreCase = true)) return@collect
                val chatHash = obj.optString("chat_hash").trim()
                // Without a chat hash the notification has no chat to point to, so the event is
                // dropped.
                if (chatHash.isEmpty()) return@collect
                val senderName = obj.optString("sender_name").trim().ifEmpty { "FlowChat" }
                val rawText = obj.optString("message").trim()
                val previewText = ChatMessageParser.parsePossiblyE2e(rawText, obj.optJSONArray("photos"), sender).content
                // Falls back to a fixed text when the parsed preview label is empty.
                val body = ChatMessageParser.previewLabel(previewText, "").ifEmpty { "Новое сообщение" }
                ChatMessageNotification.show(appContext, senderName, body, chatHash)
            }
        }
    }
}
