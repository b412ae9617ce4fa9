package ru.bridelio.flowchat.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.WebSocket
import org.json.JSONObject
import kotlin.jvm.Volatile

class ChatWebSocketClient {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _connectionState = MutableStateFlow(WsConnectionState.Disconnected)
    @Volatile
    private var connectAllowed = false
    private val connectMutex = Mutex()
    private var connectJob: Job? = null
    private var connectTimeoutJob: Job? = null
    private var reconnectJob: Job? = null
    private var pingJob: Job? = null
    private val _lastError = MutableStateFlow<String?>(null)
    private var session: SavedSession? = null
    private var activeSocket: WebSocket? = null
    private var socket: WebSocket? = null
    private var dveSession: WsDveSession? = null
    private var handshakeDone = false

    // Drops the current socket and opens a new one under the connect lock; failures schedule a reconnect.
    private fun beginConnect(saved: SavedSession) {
        // Cancelling the pending reconnect and the previous connect keeps only one connect attempt
        // in flight.
        reconnectJob?.cancel()
        connectJob?.cancel()
        connectJob = scope.launch {
            connectMutex.withLock {
                // Checked inside the lock, so a disconnect made while this job waited for the lock
                // stops it before any socket is touched.
                if (!connectAllowed) return@withLock
                pingJob?.cancel()
                handshakeDone = false
                dveSession = null
                // The fields are cleared before close, so the old socket is no longer the active
                // one once it closes.
                val old = activeSocket
                activeSocket = null
                socket = null
                old?.close(1000, "reconnect")
                _connectionState.value = WsConnectionState.Connecting
                connectTimeoutJob?.cancel()
                connectTimeoutJob = scope.launch {
                    delay(WS_CONNECT_TIMEOUT_MS)
                    // Acts only while still Connecting and allowed, so a connect that succeeded,
                    // failed or was stopped is left alone.
                    if (!connectAllowed || _connectionState.value != WsConnectionState.Connecting) return@launch
                    _connectionState.value = WsConnectionState.Error
                    _lastError.value = "Таймаут подключения к серверу"
                    activeSocket?.close(1000, "connect timeout")
                    scheduleReconnect()
                }
                try {
                    openSocket(saved)
                } catch (e: Throwable) {
                    connectTimeoutJob?.cancel()
                    // Disconnected here means a disconnect already happened, so no error is shown
                    // and no reconnect is scheduled.
                    if (_connectionState.value != WsConnectionState.Disconnected) {
                        _connectionState.value = WsConnectionState.Error
                        _lastError.value = e.message ?: "WebSocket error"
                        scheduleReconnect()
                    }
                }
            }
        }
    }

    suspend fun searchUsers(query: String): ChatSearchResultUi {
        val q = query.trim()
        // A blank query gives empty results without a request.
        if (q.isEmpty()) return ChatSearchResultUi(emptyList(), emptyList())
        val data = JSONObject().put("query", q)
        val result = sendRequest("search", data, timeoutMs = 30_000)
        return ChatSearchResultUi(
            ChatSearchMappers.parseUsers(result.opt("users")),
            ChatSearchMappers.parseGroups(result.opt("groups"))
        )
    }

    suspend fun searchMessagesGlobal(query: String, limit: Int = 40): List<GlobalMessageSearchResultUi> {
        val q = query.trim()
        // Queries shorter than two characters after trimming return nothing without a request.
        if (q.length < 2) return emptyList()
        val data = JSONObject().put("query", q).put("limit", limit)
        val result = sendRequest("search_messages_global", data, timeoutMs = 15_000)
        // With no session the hash is empty.
        val myHash = session?.userHash.orEmpty()
        return ChatSearchMappers.parseGlobalMessageResults(result.opt("messages"), myHash)
    }

    suspend fun saveDraft(chatHash: String, draftText: String) {
        // A blank chat hash sends nothing.
        if (chatHash.isBlank()) return
        sendRequest(
            "save_draft",
            JSONObject().put("chat_hash", chatHash).put("draft_text", draftText)
        )
    }

    suspend fun getDrafts(): Map<String, String> {
        val result = sendRequest("get_drafts", JSONObject())
        val drafts = result.optJSONObject("drafts") ?: return emptyMap()
        val map = mutableMapOf<String, String>()
        val keys = drafts.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val text = drafts.optString(key)
            // Chats whose draft is empty or missing are left out of the map.
            if (text.isNotEmpty()) map[key] = text
        }
        return map
    }

    suspend fun createChat(peerUserHash: String): ChatListItemUi {
        val peer = peerUserHash.trim()
        if (peer.isEmpty()) throw ApiException("ws", "Некорректный пользователь", 0)
        val data = JSONObject().put("user_hash", peer)
        val result = sendRequest("create_chat", data, timeoutMs = 60_000)
        // Either flag means a request to message must be sent first, so no chat is created.
        if (result.optBoolean("need_request") || result.optString("error") == "dm_request_required") {
            throw ApiException("dm_request_required", "Нужна заявка на переписку", 0)
        }
        return ChatSearchMappers.chatFromCreateResult(result, peer)
            ?: throw ApiException("ws", "Не удалось создать чат", 0)
    }

    suspend fun createGroup(
        title: String,
        isPublic: Boolean = false,
        description: String = ""
    ): ChatListItemUi = createGroupOrChannel(title, isPublic, description, isChannel = false)

    suspend fun createChannel(
        title: String,
        isPublic: Boolean = false,
        description: String = ""
    ): ChatListItemUi = createGroupOrChannel(title, isPublic, description, isChannel = true)

}
