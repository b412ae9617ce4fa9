package ru.bridelio.flowchat.data

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * WebSocket client with DVeProto encryption and heartbeat.
 */
class ChatWebSocketClient(
    private val httpClient: OkHttpClient,
    private val deviceIdStore: DeviceIdStore,
) {
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Log.e("ChatWebSocketClient", "Unhandled coroutine error", throwable)
    }
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and the handler logs
     * whatever escapes them.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + exceptionHandler)
    private val requestId = AtomicInteger(1)
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<JSONObject>>()
    private val pendingFileAck = ConcurrentHashMap<String, CompletableDeferred<WsDveSession.FileAck>>()
    private val pendingFileUpload = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()
    private val pendingMediaDownloads = ConcurrentHashMap<String, ChatWsMediaDownloadSink>()
    private val orphanMediaFrames = ConcurrentHashMap<String, MutableList<WsDveSession.DecodedFrame>>()
    private val connectMutex = Mutex()
    @Volatile private var connectAllowed = true

    private var socket: WebSocket? = null
    private var activeSocket: WebSocket? = null
    private var dveSession: WsDveSession? = null
    private var session: SavedSession? = null
    private var handshakeDone = false
    private var reconnectJob: Job? = null
    private var connectJob: Job? = null
    private var connectTimeoutJob: Job? = null
    private var pingJob: Job? = null
    @Volatile private var lastPongAtMs = 0L
    private var reconnectAttempt = 0
    private var lastTypingChatHash: String? = null
    private var lastTypingIsTyping: Boolean? = null
    private var lastTypingSentAtMs = 0L
    @Volatile var viewingChatHash: String = ""

    private val _connectionState = MutableStateFlow(WsConnectionState.Disconnected)
    val connectionState: StateFlow<WsConnectionState> = _connectionState.asStateFlow()

    private val _chats = MutableStateFlow<List<ChatListItemUi>>(emptyList())
    val chats: StateFlow<List<ChatListItemUi>> = _chats.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    private val _pushEvents = MutableSharedFlow<JSONObject>(extraBufferCapacity = 64)
    val pushEvents: SharedFlow<JSONObject> = _pushEvents.asSharedFlow()

    /**
     * When all 512 slots are full, senders suspend or trySend fails. Nothing in this queue is
     * dropped silently.
     */
    private val incomingPushes = Channel<JSONObject>(capacity = 512)
    /**
     * Past 32 queued pushes the oldest is discarded, so a burst of these never blocks the sender.
     */
    private val ephemeralPushes = Channel<JSONObject>(
        capacity = 32,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Two separate consumers, so ephemeral pushes are not held up behind a long backlog of regular
     * ones. runCatching keeps a failing push from ending its loop.
     */
    init {
        scope.launch {
            for (push in incomingPushes) {
                runCatching { handlePush(push) }
            }
        }
        scope.launch {
            for (push in ephemeralPushes) {
                runCatching { handlePush(push) }
            }
        }
    }

    /**
     * Connected alone is not enough: frames cannot be encrypted until a DVeProto session exists.
     */
    val isReady: Boolean
        get() = _connectionState.value == WsConnectionState.Connected && dveSession != null

    val isDveBinary: Boolean
        get() = dveSession?.isBinary() == true

    /**
     * A String goes out as a text frame and a ByteArray as a binary frame. send() returns false
     * when OkHttp did not enqueue the frame.
     */
    private fun sendEncryptedFrame(encrypted: Any) {
        val ws = socket ?: throw ApiException("ws", "WebSocket не подключен", 0)
        when (encrypted) {
            is String -> {
                if (!ws.send(encrypted)) throw ApiException("ws", "Не удалось отправить кадр", 0)
            }
            is ByteArray -> {
                if (!ws.send(encrypted.toByteString())) throw ApiException("ws", "Не удалось отправить кадр", 0)
            }
            else -> throw ApiException("ws", "Неизвестный тип кадра DVeProto", 0)
        }
    }

    private fun encryptAndSend(payload: JSONObject) {
        val dve = dveSession ?: throw ApiException("ws", "DVeProto session missing", 0)
        sendEncryptedFrame(dve.encrypt(payload))
    }

    fun connect(saved: SavedSession) {
        session = saved
        connectAllowed = true
        val state = _connectionState.value
        // Calling this on a live, handshaken connection does nothing.
        if (state == WsConnectionState.Connected && dveSession != null && activeSocket != null) return
        reconnectJob?.cancel()
        // An attempt already in flight is left alone. Any scheduled retry was cancelled just
        // above.
        connectJob?.takeIf { it.isActive }?.let { return }
        reconnectAttempt = 0
        beginConnect(saved)
    }

    fun forceReconnect(reason: String = "force") {
        val saved = session ?: return
        if (!connectAllowed) return
        Log.d("ChatWebSocketClient", "forceReconnect: $reason")
        reconnectJob?.cancel()
        connectJob?.cancel()
        connectTimeoutJob?.cancel()
        pingJob?.cancel()
        rejectAllPending("force reconnect: $reason")
        // The current references are cleared before the old socket is cancelled, so later reads of
        // these fields find null instead of the cancelled socket.
        val prev = activeSocket
        activeSocket = null
        socket = null
        dveSession = null
        handshakeDone = false
        prev?.cancel()
        _connectionState.value = WsConnectionState.Connecting
        _lastError.value = reason
        reconnectAttempt = 0
        beginConnect(saved)
    }

    fun isLikelyStale(maxSilenceMs: Long = 35_000L): Boolean {
        if (_connectionState.value != WsConnectionState.Connected) return false
        if (dveSession == null || activeSocket == null) return true
        // For example, a last pong 40 000 ms ago with the default 35 000 ms limit counts as stale.
        return System.currentTimeMillis() - lastPongAtMs > maxSilenceMs
    }

    fun disconnect() {
        // Set first so forceReconnect() returns early until connect() sets it back to true.
        connectAllowed = false
        reconnectJob?.cancel()
        connectJob?.cancel()
        connectTimeoutJob?.cancel()
        pingJob?.cancel()
        reconnectAttempt = 0
        rejectAllPending("Disconnected")
        val oldSocket = activeSocket
        activeSocket = null
        socket = null
        // 1000 is the WebSocket normal-closure code. forceReconnect() cancels the socket abruptly
        // instead.
        oldSocket?.close(1000, "bye")
        dveSession = null
        handshakeDone = false
        _connectionState.value = WsConnectionState.Disconnected
    }

}
