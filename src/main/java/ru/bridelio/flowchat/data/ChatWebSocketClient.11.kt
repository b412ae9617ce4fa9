package ru.bridelio.flowchat.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import org.json.JSONObject

/**
 * WebSocket поверх engine.io:
 * — первый фрейм `40` после открытия соединения;
 * — сообщения как `42["chathash",{json_event}]` (или legacy `42{json_event}`).
 */
class ChatWebSocketClient(
    private val rest: FluxChatRestClient,
    private val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * SupervisorJob keeps one failing handler from cancelling the others.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _connectionState = MutableStateFlow<WsConnectionState>(WsConnectionState.Disconnected)
    val connectionState: StateFlow<WsConnectionState> = _connectionState

    private val _chats = MutableStateFlow<List<ChatListItemUi>>(emptyList())
    val chats: StateFlow<List<ChatListItemUi>> = _chats

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError

    /** Сырые JSON-события сервера (new_message, message_reaction_update, chat_deleted и т.д.). */
    private val _pushEvents = MutableSharedFlow<JSONObject>(
        replay = 0,
        extraBufferCapacity = 128,
    )
    /**
     * No replay: events emitted while nobody collects are lost; up to 128 may wait for slow
     * collectors before emit suspends.
     */
    val pushEvents: Flow<JSONObject> = _pushEvents.asSharedFlow()

    private var webSocket: WebSocket? = null
    private var session: SavedSession? = null
    private var loopScope: CoroutineScope? = null
    private var reconnectJob: Job? = null

    @Volatile
    private var intentionallyClosed: Boolean = false

    @Volatile
    private var generation: Long = 0

    private var reconnectAttempt: Int = 0

    @Suppress("unused")
    private var heartbeatRunning: Boolean = false

    private var keepaliveJob: Job? = null

    @Volatile
    private var lastPongAtMs: Long = 0

    private var connectTimeoutJob: Job? = null

    private var handshakeDone: Boolean = false

    fun connect(session: SavedSession, scope: CoroutineScope) {
        this.session = session
        // The first scope is kept across later connect calls until disconnect clears it.
        if (loopScope == null) {
            loopScope = scope
        }
        intentionallyClosed = false
        reconnectAttempt = 0
        // Each connect takes a new generation and passes it to openSocket; disconnect bumps it
        // too, so a value taken by an earlier open no longer equals the current one.
        val gen = ++generation
        reconnectJob?.cancel()
        reconnectJob = null
        scope.launch {
            openSocket(session, gen)
        }
    }

    fun disconnect() {
        intentionallyClosed = true
        generation++
        reconnectJob?.cancel()
        reconnectJob = null
        reconnectAttempt = 0
        connectTimeoutJob?.cancel()
        connectTimeoutJob = null
        heartbeatRunning = false
        handshakeDone = false
        keepaliveJob?.cancel()
        keepaliveJob = null
        // 1000 is the normal-closure code of the WebSocket standard.
        webSocket?.close(1000, "client")
        webSocket = null
        loopScope = null
        _connectionState.value = WsConnectionState.Disconnected
    }

    private fun handlePush(data: JSONObject) {
        // Without a session the user hash is empty.
        val userHash = session?.userHash.orEmpty()
        // Types not listed here are ignored.
        when (data.optString("type")) {
            "connected" -> {
                // Рукопожатие обрабатывается только один раз за соединение
                if (handshakeDone) return
                handshakeDone = true
                // A completed handshake resets the attempt counter and stops the connect timeout.
                reconnectAttempt = 0
                connectTimeoutJob?.cancel()
                _connectionState.value = WsConnectionState.Connected
                scope.launch {
                    runCatching {
                        refreshChats()
                    }.onFailure { _lastError.value = it.message }
                }
            }
            "pong" -> {
                lastPongAtMs = System.currentTimeMillis()
            }
            "new_message" -> {
                val chatHash = data.optString("chat_hash").trim()
                // The list is replaced before the event is emitted, so collectors that read chats
                // see the new message.
                val updated = ChatMappers.applyNewMessage(_chats.value, data, userHash)
                _chats.value = updated
                // Сообщение в неизвестный чат — перезагружаем список чатов
                if (chatHash.isNotEmpty() && updated.none { it.chatHash == chatHash }) {
                    // A failure here is dropped without setting lastError.
                    scope.launch { runCatching { refreshChats() } }
                }
                scope.launch {
                    // emit can suspend when the buffer is full, so it runs in its own coroutine;
                    // separate launches on Dispatchers.IO do not keep event order.
                    _pushEvents.emit(data)
                }
            }
            "message_read",
            "message_sent",
            "message_view_started",
            "contacts_updated",
            "typing",
            "user_status",
            "message_action_error",
            "webrtc_error",
            "message_deleted",
            "message_burned",
            "message_edited",
            "blocks_updated",
            "message_deleted_for_me",
            "message_reaction_update",
            -> {
                scope.launch {
                    _pushEvents.emit(data)
                }
            }
            "chat_list_refresh" -> {
                val ch = data.optString("chat_hash").trim()
                // Only an unknown chat triggers a reload; refresh events for listed chats are
                // ignored.
                if (ch.isNotEmpty() && _chats.value.none { it.chatHash == ch }) {
                    scope.launch { runCatching { refreshChats() } }
                }
            }
            "chat_deleted" -> {
                val ch = data.optString("chat_hash").trim()
                if (ch.isNotEmpty()) {
                    // Removal ignores case, unlike the exact matches used for new_message and
                    // chat_list_refresh.
                    _chats.value = _chats.value.filter { !it.chatHash.equals(ch, ignoreCase = true) }
                }
                scope.launch { _pushEvents.emit(data) }
            }
            "webrtc_signal" -> {
                scope.launch { handleWebrtcSignal(data) }
                scope.launch { _pushEvents.emit(data) }
            }
        }
    }

}
