package ru.bridelio.flowchat.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class ChatWebSocketClient {
    companion object {
        private const val targetProtocol = "1.5"
        private const val pingIntervalMillis = 20_000L
        private const val pongTimeoutMillis = 35_000L
    }

    data class DmBlockState(
        val blockedByMe: Boolean = false,
        val blockedMe: Boolean = false,
    ) {
        /**
         * Sending is blocked when either side has blocked the other.
         */
        val sendBlocked: Boolean
            get() = blockedByMe || blockedMe
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _connectionState = MutableStateFlow<WsConnectionState>(WsConnectionState.Disconnected)
    private val _lastError = MutableStateFlow<String?>(null)

    private var session: SavedSession? = null
    private var socket: WebSocket? = null
    private var activeSocket: WebSocket? = null
    private var connectJob: Job? = null
    private var reconnectJob: Job? = null
    private var reconnectAttempt = 0
    private var pingJob: Job? = null
    @Volatile private var lastPongAtMs: Long = 0
    private var dveSession: WsDveSession? = null

    fun sendWebRtcSignal(
        chatHash: String,
        callId: String,
        action: String,
        media: String = "audio",
        payload: JSONObject? = null,
        toUserHash: String? = null,
    ) {
        scope.launch {
            // Failures, including a connection that never becomes ready, drop the signal without
            // reporting it.
            runCatching {
                awaitReady()
                encryptAndSend(
                    JSONObject().apply {
                        put("type", "webrtc_signal")
                        put("chat_hash", chatHash)
                        put("call_id", callId)
                        put("action", action)
                        // Any media value other than "video" is sent as "audio".
                        put("media", if (media == "video") "video" else "audio")
                        if (payload != null) put("payload", payload)
                        // A blank target is omitted rather than sent empty.
                        toUserHash?.takeIf { it.isNotBlank() }?.let { put("to_user_hash", it) }
                    },
                )
            }
        }
    }

    private fun scheduleReconnect() {
        val saved = session ?: return
        // Disconnected stops all reconnection, so disconnect() is final until a new connect.
        if (_connectionState.value == WsConnectionState.Disconnected) return
        if (connectJob?.isActive == true) return
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            reconnectAttempt += 1
            // Linear backoff: attempt n waits n × step, capped at 30 s.
            val delayMs = minOf(
                30_000L,
                FlowChatLegacyProfile.wsReconnectStepMs * reconnectAttempt,
            )
            delay(delayMs)
            if (!isActive || _connectionState.value == WsConnectionState.Disconnected) return@launch
            // Another path may already have finished a handshake while this one waited.
            if (_connectionState.value == WsConnectionState.Connected && dveSession != null) return@launch
            if (connectJob?.isActive == true) return@launch
            beginConnect(saved)
        }
    }

    private fun startPing() {
        pingJob?.cancel()
        lastPongAtMs = System.currentTimeMillis()
        // The socket is captured when the loop starts, so a stale loop can be told apart from the
        // active one.
        val ws = socket
        pingJob = scope.launch {
            while (isActive && dveSession != null) {
                if (System.currentTimeMillis() - lastPongAtMs > pongTimeoutMillis) {
                    forceReconnectDueToStalePing(ws)
                    return@launch
                }
                delay(pingIntervalMillis)
                if (!isActive || dveSession == null) return@launch
                // The 35 s timeout over the 20 s interval tolerates one missed pong. With a pong
                // at 0 s, the ping at 20 s goes unanswered, and at 40 s the gap of 40 s exceeds 35
                // s, which forces a reconnect.
                if (System.currentTimeMillis() - lastPongAtMs > pongTimeoutMillis) {
                    forceReconnectDueToStalePing(ws)
                    return@launch
                }
                runCatching {
                    val ping = JSONObject()
                        .put("type", "ping")
                        .put("chat_hash", viewingChatHash)
                    sendEncryptedFrame(dveSession!!.encrypt(ping))
                }
            }
        }
    }

    private fun forceReconnectDueToStalePing(staleSocket: WebSocket?) {
        // A ping loop started for a socket that has since been replaced must not tear down the
        // newer connection.
        if (staleSocket != null && staleSocket != activeSocket) return
        if (_connectionState.value == WsConnectionState.Disconnected) return
        pingJob?.cancel()
        dveSession = null
        activeSocket = null
        socket = null
        _connectionState.value = WsConnectionState.Error
        _lastError.value = "ping timeout"
        rejectAllPending("ping timeout")
        staleSocket?.cancel()
        scheduleReconnect()
    }

    fun release() {
        disconnect()
        // After the scope is cancelled, later launches never run, so the client cannot be reused.
        scope.cancel()
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // The handshake starts with the server hello in onMessage.
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (!isActiveSocket(webSocket)) return
            // Until a session exists, the only expected text frame is the plaintext server hello.
            if (dveSession == null) {
                runCatching {
                    val hello = JSONObject(text)
                    val handshake = WsDveSession.fromServerHello(hello, targetProtocol)
                    dveSession = handshake.session
                    webSocket.send(handshake.clientAckJson)
                    startPing()
                }.onFailure { e ->
                    if (!isActiveSocket(webSocket)) return@onFailure
                    _connectionState.value = WsConnectionState.Error
                    _lastError.value = e.message
                    webSocket.close(4000, "handshake failed")
                    scheduleReconnect()
                }
                return
            }
            onEncryptedMessage(text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (!isActiveSocket(webSocket)) return
            if (dveSession == null) {
                _lastError.value = "binary before handshake"
                return
            }
            onEncryptedBinary(bytes.toByteArray())
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (!isActiveSocket(webSocket)) return
            pingJob?.cancel()
            dveSession = null
            activeSocket = null
            socket = null
            // Socket and session are cleared before the Disconnected check, so a dead socket is
            // never reused, even after an intentional disconnect.
            if (_connectionState.value == WsConnectionState.Disconnected) return
            _connectionState.value = WsConnectionState.Error
            _lastError.value = t.message
            rejectAllPending(t.message ?: "failure")
            scheduleReconnect()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (!isActiveSocket(webSocket)) return
            pingJob?.cancel()
            dveSession = null
            activeSocket = null
            socket = null
            if (_connectionState.value == WsConnectionState.Disconnected) return
            _connectionState.value = WsConnectionState.Error
            scheduleReconnect()
        }
    }
}
