/*
 * Keeps one encrypted WebSocket link to the chat server and offers chat operations over it as
 * suspend requests, fire-and-forget sends and chunked binary file transfers. connect and
 * beginConnect open the socket. The first text frame is the server hello, which builds the
 * DVeProto session, and a later "connected" push marks the link Connected and reloads the chat
 * list. Requests carry a growing request_id and park a CompletableDeferred in pending until
 * dispatchDecrypted matches the reply; other JSON goes through two channels into handlePush, while
 * binary file frames feed upload acks or download sinks. Callers, the socket listener thread and
 * coroutines share the connection fields; most teardown paths clear the session and socket fields
 * together, and scheduleReconnect retries with a growing delay until disconnect sets Disconnected.
 */
package ru.bridelio.flowchat.data

import android.util.Log
import java.io.File
import java.net.HttpCookie
import java.net.URI
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * WebSocket client with DVeProto encryption and heartbeat.
 */
class ChatWebSocketClient(
    private val httpClient: OkHttpClient,
    private val deviceIdStore: DeviceIdStore,
) {
    /**
     * Logs any exception that escapes a coroutine launched in scope. Together with SupervisorJob,
     * one failing child cancels neither the scope nor its siblings.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Log.e("ChatWebSocketClient", "Unhandled coroutine error", throwable)
    }
    /**
     * All background work runs here on the IO dispatcher: push consumers, connects, reconnect
     * timers, pings and fire-and-forget sends. After release cancels it, new launches never run
     * their bodies.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + exceptionHandler)
    /**
     * Ids start at 1 and only grow. dispatchDecrypted treats a missing or non-positive request_id
     * as a push, so 0 and -1 never match a waiter.
     */
    private val requestId = AtomicInteger(1)
    /**
     * Waiters of sendRequest keyed by request_id. sendRequest removes its own entry in finally, so
     * an entry lives only while its call is in flight.
     */
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<JSONObject>>()
    /**
     * Upload ack waiters keyed by the 32-character lower-case hex transfer id. waitAck replaces
     * the entry for each frame, so a transfer has at most one outstanding ack at a time.
     */
    private val pendingFileAck = ConcurrentHashMap<String, CompletableDeferred<WsDveSession.FileAck>>()
    /**
     * Final-result waiters of uploads, completed by a "dve_file_uploaded" JSON message carrying
     * the same transfer_id.
     */
    private val pendingFileUpload = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()
    /**
     * Active download sinks by hex transfer id. An entry is removed on FILE_END, abort, cancel,
     * failure or rejectAllPending.
     */
    private val pendingMediaDownloads = ConcurrentHashMap<String, ChatWsMediaDownloadSink>()
    /**
     * Holds media frames that arrive before downloadChatMediaToFile has attached its sink, per
     * transfer, until attachMediaSink replays them. The map object is also the lock both of those
     * methods take.
     */
    private val orphanMediaFrames = ConcurrentHashMap<String, MutableList<WsDveSession.DecodedFrame>>()
    /**
     * Serializes the bodies of beginConnect, so two connects never tear down and open sockets at
     * the same time.
     */
    private val connectMutex = Mutex()
    /**
     * Cleared only by disconnect and set again by connect. A connect still waiting on connectMutex
     * checks it and gives up once it is false.
     */
    @Volatile private var connectAllowed = true

    /**
     * socket is the one frames are sent on, and activeSocket is the one whose listener callbacks
     * are honored. openSocket sets both together, and teardown paths clear both.
     */
    private var socket: WebSocket? = null
    internal var activeSocket: WebSocket? = null
    /**
     * Non-null only after a server hello was accepted on the current socket. awaitReady and most
     * send paths depend on it.
     */
    private var dveSession: WsDveSession? = null
    private var session: SavedSession? = null
    /**
     * Lets the "connected" push take effect once per socket. It is reset whenever a new connection
     * starts.
     */
    private var handshakeDone = false
    private var reconnectJob: Job? = null
    private var connectJob: Job? = null
    private var connectTimeoutJob: Job? = null
    private var pingJob: Job? = null
    @Volatile private var lastPongAtMs = 0L
    /**
     * Multiplier for the reconnect delay. connect, forceReconnect, disconnect and a handled
     * "connected" push reset it to 0.
     */
    private var reconnectAttempt = 0
    /**
     * The last typing notice that was sent (chat, flag and time). sendTyping uses it to drop
     * repeats.
     */
    private var lastTypingChatHash: String? = null
    private var lastTypingIsTyping: Boolean? = null
    private var lastTypingSentAtMs = 0L
    /**
     * Sent as chat_hash with every ping.
     */
    @Volatile var viewingChatHash: String = ""

    /**
     * Goes Connecting in beginConnect and Connected on the "connected" push, and Error on timeout,
     * failure or close. Apart from its initial value, only disconnect sets Disconnected.
     * scheduleReconnect and the listener callbacks stand down while it holds.
     */
    internal val _connectionState = MutableStateFlow(WsConnectionState.Disconnected)
    val connectionState: StateFlow<WsConnectionState> = _connectionState.asStateFlow()

    /**
     * Chat list cache. refreshChats replaces it, and new_message, chat_deleted,
     * removeChatFromCache and markIncomingMessagesRead patch it.
     */
    private val _chats = MutableStateFlow<List<ChatListItemUi>>(emptyList())
    val chats: StateFlow<List<ChatListItemUi>> = _chats.asStateFlow()

    /**
     * Latest error text. Non-fatal problems such as undecryptable frames also set it, so a value
     * here does not by itself mean the link is down.
     */
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /** Сырые JSON-события сервера (new_message, message_reaction_update, chat_deleted и т.д.). */
    private val _pushEvents = MutableSharedFlow<JSONObject>(
        replay = 0,
        extraBufferCapacity = 128,
    )
    /**
     * With no replay, a collector sees only events emitted after it subscribed. While no collector
     * is present, emitted events are dropped.
     */
    val pushEvents: Flow<JSONObject> = _pushEvents.asSharedFlow()

    /**
     * Ordered queue of regular server pushes. When all 512 slots are full, dispatchDecrypted
     * blocks the socket thread until the consumer catches up.
     */
    private val incomingPushes = Channel<JSONObject>(capacity = 512)
    /**
     * Only typing and user_status go here. When full, the queue discards its oldest entries
     * instead of blocking, so a burst of them never stalls the socket thread.
     */
    private val ephemeralPushes = Channel<JSONObject>(
        capacity = 32,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * One consumer per channel runs handlePush, and runCatching keeps one bad push from ending its
     * loop. The two loops run independently, so a typing event may be handled before a regular
     * push that was received earlier.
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
     * True only once the "connected" push has been handled and a DVeProto session exists.
     * awaitReady, by contrast, waits only for the session.
     */
    val isReady: Boolean
        get() = _connectionState.value == WsConnectionState.Connected && dveSession != null

    /**
     * False when there is no session. The binary variant is required for file transfers, and it
     * rejects text frames.
     */
    val isDveBinary: Boolean
        get() = dveSession?.isBinary == true

    /**
     * Takes the DVeProto output as it comes: a String goes out as a text frame, and a ByteArray
     * goes out as a binary frame. OkHttp's send returns false when the frame cannot be enqueued;
     * that case becomes an exception here rather than being lost silently.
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

    /**
     * Used by fire-and-forget sends. Unlike sendRequest, it adds no request_id and waits for no
     * reply.
     */
    private fun encryptAndSend(payload: JSONObject) {
        val dve = dveSession ?: throw ApiException("ws", "DVeProto session missing", 0)
        sendEncryptedFrame(dve.encrypt(payload))
    }

    /**
     * Stores the session before any early return, so later reconnects use the newest one. Returns
     * without work when already connected with a session and socket, or while a connect is
     * running; otherwise the backoff counter restarts.
     */
    fun connect(saved: SavedSession) {
        session = saved
        connectAllowed = true
        val state = _connectionState.value
        if (state == WsConnectionState.Connected && dveSession != null && activeSocket != null) return
        reconnectJob?.cancel()
        connectJob?.takeIf { it.isActive }?.let { return }
        reconnectAttempt = 0
        beginConnect(saved)
    }

    /**
     * Tears everything down at once and fails all waiters with the reason. The old socket is
     * cancelled without a close handshake, and a new connect starts immediately, without backoff.
     * Does nothing without a stored session or after disconnect.
     */
    fun forceReconnect(reason: String = "force") {
        val saved = session ?: return
        if (!connectAllowed) return
        Log.d("ChatWebSocketClient", "forceReconnect: $reason")
        reconnectJob?.cancel()
        connectJob?.cancel()
        connectTimeoutJob?.cancel()
        pingJob?.cancel()
        rejectAllPending("force reconnect: $reason")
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

    /**
     * With the default limit, a state of Connected and a last pong 40 000 ms ago gives 40 000 > 35
     * 000, so the result is true. Any state other than Connected counts as not stale, while
     * Connected with no session or socket does count as stale.
     */
    fun isLikelyStale(maxSilenceMs: Long = 35_000L): Boolean {
        if (_connectionState.value != WsConnectionState.Connected) return false
        if (dveSession == null || activeSocket == null) return true
        return System.currentTimeMillis() - lastPongAtMs > maxSilenceMs
    }

    /**
     * Clearing connectAllowed first makes any queued connect give up. Once activeSocket is null
     * the listener ignores the closing socket, and the Disconnected state set last keeps
     * scheduleReconnect from firing. A normal close (1000) is sent, unlike forceReconnect, which
     * cancels the socket.
     */
    fun disconnect() {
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
        oldSocket?.close(1000, "bye")
        dveSession = null
        handshakeDone = false
        _connectionState.value = WsConnectionState.Disconnected
    }

    companion object {
        /**
         * Protocol version offered to WsDveSession.fromServerHello during the handshake.
         */
        private const val targetProtocol = "1.5"
        /**
         * With a ping every 20 s and a 35 s limit, one late pong is tolerated. If none arrives
         * after the ping at 20 s, the check at 40 s finds 40 s of silence and forces a reconnect.
         */
        private const val pingIntervalMillis = 20_000L
        private const val pongTimeoutMillis = 35_000L
        private const val TRANSFER_OWNERSHIP_TIMEOUT_MS = 60_000L
        private const val GROUP_UPDATE_TIMEOUT_MS = 60_000L
        private const val TYPING_KEEPALIVE_MS = 4_000L
        /**
         * Upper bound on message hashes per markIncomingMessagesRead call and per read_batch
         * frame.
         */
        private const val READ_BATCH_LIMIT = 400
        private const val WS_CONNECT_TIMEOUT_MS = 25_000L
        /**
         * 262 144 bytes per upload chunk. A 600 000-byte blob is sent as 3 chunks, and the last
         * one holds 75 712 bytes.
         */
        private const val WS_FILE_CHUNK_BYTES = 256 * 1024
    }

    /**
     * Block relation with one peer as read by getDmBlockState. Sending counts as blocked if either
     * side has blocked the other.
     */
    data class DmBlockState(
        val blockedByMe: Boolean = false,
        val blockedMe: Boolean = false,
    ) {
        val sendBlocked: Boolean
            get() = blockedByMe || blockedMe
    }

    // Drops the current socket and opens a new one under the connect lock; failures schedule a reconnect.
    private fun beginConnect(saved: SavedSession) {
        // Cancelling the previous connect first means only the newest attempt's body runs. A
        // cancelled job still waiting on the mutex never enters it.
        reconnectJob?.cancel()
        connectJob?.cancel()
        connectJob = scope.launch {
            connectMutex.withLock {
                // disconnect may have run while this job waited for the lock.
                if (!connectAllowed) return@withLock
                pingJob?.cancel()
                handshakeDone = false
                dveSession = null
                val old = activeSocket
                activeSocket = null
                socket = null
                old?.close(1000, "reconnect")
                _connectionState.value = WsConnectionState.Connecting
                connectTimeoutJob?.cancel()
                // Watchdog: if the state is still Connecting after 25 s, meaning no "connected"
                // push has arrived, it reports an error, closes the socket and schedules a retry.
                // The "connected" push cancels it.
                connectTimeoutJob = scope.launch {
                    delay(WS_CONNECT_TIMEOUT_MS)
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
                    // scheduleReconnect skips while connectJob is active. This coroutine still is
                    // connectJob, so the reference is cleared first; otherwise the retry would
                    // never be scheduled.
                    if (connectJob === coroutineContext[Job]) connectJob = null
                    // If disconnect happened meanwhile, no error is reported and nothing is
                    // retried.
                    if (_connectionState.value != WsConnectionState.Disconnected) {
                        _connectionState.value = WsConnectionState.Error
                        _lastError.value = e.message ?: "WebSocket error"
                        scheduleReconnect()
                    }
                }
            }
        }
    }

    /**
     * A blank query returns empty results without a round trip. The reply's users and groups are
     * mapped separately.
     */
    suspend fun searchUsers(query: String): ChatSearchResultUi {
        val q = query.trim()
        if (q.isEmpty()) return ChatSearchResultUi(emptyList(), emptyList())
        val data = JSONObject().put("query", q)
        val result = sendRequest("search", data, timeoutMs = 30_000)
        return ChatSearchResultUi(
            ChatSearchMappers.parseUsers(result.opt("users")),
            ChatSearchMappers.parseGroups(result.opt("groups"))
        )
    }

    /**
     * Queries shorter than 2 characters after trimming return an empty list without a request.
     * Results are mapped against the own user hash, which is empty when no session is stored.
     */
    suspend fun searchMessagesGlobal(query: String, limit: Int = 40): List<GlobalMessageSearchResultUi> {
        val q = query.trim()
        if (q.length < 2) return emptyList()
        val data = JSONObject().put("query", q).put("limit", limit)
        val result = sendRequest("search_messages_global", data, timeoutMs = 15_000)
        val myHash = session?.userHash.orEmpty()
        return ChatSearchMappers.parseGlobalMessageResults(result.opt("messages"), myHash)
    }

    /**
     * Blank chat hashes are skipped, but an empty draft_text is still sent.
     */
    suspend fun saveDraft(chatHash: String, draftText: String) {
        if (chatHash.isBlank()) return
        sendRequest(
            "save_draft",
            JSONObject().put("chat_hash", chatHash).put("draft_text", draftText)
        )
    }

    /**
     * Entries with empty text are left out, so a cleared draft does not appear in the map.
     */
    suspend fun getDrafts(): Map<String, String> {
        val result = sendRequest("get_drafts", JSONObject())
        val drafts = result.optJSONObject("drafts") ?: return emptyMap()
        val map = mutableMapOf<String, String>()
        val keys = drafts.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val text = drafts.optString(key)
            if (text.isNotEmpty()) map[key] = text
        }
        return map
    }

    /**
     * A reply with need_request, or with the error "dm_request_required", becomes an ApiException
     * with that code, so callers can branch on it. A reply the mapper cannot turn into a chat
     * becomes a generic error.
     */
    suspend fun createChat(peerUserHash: String): ChatListItemUi {
        val peer = peerUserHash.trim()
        if (peer.isEmpty()) throw ApiException("ws", "Некорректный пользователь", 0)
        val data = JSONObject().put("user_hash", peer)
        val result = sendRequest("create_chat", data, timeoutMs = 60_000)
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

    /**
     * Validates the trimmed title, sends create_channel or create_group, and requires a chat_hash
     * in the reply. The entry returned comes from a full refreshChats when that list already holds
     * the new chat, which also updates chats. An exception from refreshChats propagates out of
     * this call.
     */
    private suspend fun createGroupOrChannel(
        title: String,
        isPublic: Boolean,
        description: String,
        isChannel: Boolean,
    ): ChatListItemUi {
        val t = title.trim()
        if (t.isEmpty()) {
            throw ApiException("ws", if (isChannel) "Введите название канала" else "Введите название группы", 0)
        }
        val data = JSONObject()
            .put("title", t)
            .put("description", description.trim())
            .put("is_public", isPublic)
        val resp = sendRequest(
            type = if (isChannel) "create_channel" else "create_group",
            data = data,
            timeoutMs = 60_000
        )
        val chatHash = resp.optString("chat_hash").trim()
        if (chatHash.isEmpty()) {
            throw ApiException("ws", if (isChannel) "Не удалось создать канал" else "Не удалось создать группу", 0)
        }
        val myHash = session?.userHash.orEmpty()
        // Fall back to a locally built entry when the refreshed list doesn't contain the new chat yet
        return refreshChats().find { it.chatHash == chatHash } ?: ChatListItemUi(
            chatHash,
            "",
            t,
            if (isChannel) "КН" else "ГР",
            "#7c3aed",
            resp.optString("group_avatar_url").trim(),
            false,
            0,
            "",
            "",
            0L,
            myHash,
            true,
            true,
            true,
            false,
            resp.optString("group_avatar_url").trim(),
            null,
            isChannel,
            role = "owner"
        )
    }

    /**
     * Returns the joined chat's hash, or an empty string when the reply has none.
     */
    suspend fun joinGroupByInvite(inviteCode: String): String {
        val code = inviteCode.trim()
        if (code.isEmpty()) throw ApiException("ws", "Некорректная ссылка", 0)
        val resp = sendRequest(
            type = "join_group_by_invite",
            data = JSONObject().put("invite_code", code),
            timeoutMs = 60_000
        )
        return resp.optString("chat_hash").trim()
    }

    suspend fun getGroupInfo(chatHash: String): GroupInfoUi {
        val h = chatHash.trim()
        if (h.isEmpty()) throw ApiException("ws", "Некорректный чат", 0)
        val resp = sendRequest(
            type = "get_group_info",
            data = JSONObject().put("chat_hash", h),
            timeoutMs = 60_000
        )
        return GroupMappers.parseGroupInfo(resp)
    }

    /**
     * A blank chat hash returns an empty list without a request.
     */
    suspend fun getGroupMembers(chatHash: String): List<GroupMemberUi> {
        val h = chatHash.trim()
        if (h.isEmpty()) return emptyList()
        val resp = sendRequest(
            type = "get_group_members",
            data = JSONObject().put("chat_hash", h),
            timeoutMs = 60_000
        )
        return GroupMappers.parseMembers(resp.opt("members"))
    }

    suspend fun groupAddMember(chatHash: String, userHash: String): Boolean {
        val resp = sendRequest(
            type = "group_add_member",
            data = JSONObject()
                .put("chat_hash", chatHash.trim())
                .put("user_hash", userHash.trim()),
            timeoutMs = 60_000
        )
        // These calls read "ok" with true as the default, so a reply without the field counts as
        // success. Server errors arrive as type "error", and sendRequest throws them before this
        // point.
        return resp.optBoolean("ok", true)
    }

    suspend fun groupRemoveMember(chatHash: String, userHash: String, ban: Boolean = false): Boolean {
        val resp = sendRequest(
            type = "group_remove_member",
            data = JSONObject()
                .put("chat_hash", chatHash.trim())
                .put("user_hash", userHash.trim())
                .put("ban", ban),
            timeoutMs = 60_000
        )
        return resp.optBoolean("ok", true)
    }

    suspend fun setAdmin(chatHash: String, userHash: String, permissions: AdminPermissionsUi): Boolean {
        val resp = sendRequest(
            type = "set_admin",
            data = JSONObject()
                .put("chat_hash", chatHash.trim())
                .put("user_hash", userHash.trim())
                .put("permissions", permissions.toJson()),
            timeoutMs = 60_000
        )
        return resp.optBoolean("ok", true)
    }

    suspend fun updateAdminPermissions(
        chatHash: String,
        userHash: String,
        permissions: AdminPermissionsUi
    ): Boolean {
        val resp = sendRequest(
            type = "update_admin_permissions",
            data = JSONObject()
                .put("chat_hash", chatHash.trim())
                .put("user_hash", userHash.trim())
                .put("permissions", permissions.toJson()),
            timeoutMs = 60_000
        )
        return resp.optBoolean("ok", true)
    }

    suspend fun revokeAdmin(chatHash: String, userHash: String): Boolean {
        val resp = sendRequest(
            type = "revoke_admin",
            data = JSONObject()
                .put("chat_hash", chatHash.trim())
                .put("user_hash", userHash.trim()),
            timeoutMs = 60_000
        )
        return resp.optBoolean("ok", true)
    }

    suspend fun transferOwnership(chatHash: String, userHash: String): Boolean {
        val data = JSONObject()
            .put("chat_hash", chatHash.trim())
            .put("user_hash", userHash.trim())
        val response = sendRequest("transfer_ownership", data, timeoutMs = TRANSFER_OWNERSHIP_TIMEOUT_MS)
        return response.optBoolean("ok", true)
    }

    suspend fun setMuted(chatHash: String, isMuted: Boolean): Boolean {
        val data = JSONObject()
            .put("chat_hash", chatHash.trim())
            .put("is_muted", isMuted)
        val response = sendRequest("set_muted", data, timeoutMs = 30_000L)
        return response.optBoolean("ok", true)
    }

    suspend fun groupUpdateName(chatHash: String, name: String): Boolean {
        val data = JSONObject()
            .put("chat_hash", chatHash.trim())
            .put("name", name.trim())
        val response = sendRequest("group_update", data, timeoutMs = GROUP_UPDATE_TIMEOUT_MS)
        return response.optBoolean("ok", true)
    }

    /**
     * Returns the invite code from the reply, or an empty string when the server sends none.
     */
    suspend fun groupSetPublic(chatHash: String, isPublic: Boolean): String {
        val data = JSONObject()
            .put("chat_hash", chatHash.trim())
            .put("is_public", isPublic)
        val response = sendRequest("group_set_public", data, timeoutMs = GROUP_UPDATE_TIMEOUT_MS)
        return response.optString("group_invite_code").trim()
    }

    suspend fun groupSetSubscribersVisible(chatHash: String, visible: Boolean): Boolean {
        val data = JSONObject()
            .put("chat_hash", chatHash.trim())
            .put("visible", visible)
        val response = sendRequest("group_set_subscribers_visible", data, timeoutMs = GROUP_UPDATE_TIMEOUT_MS)
        return response.optBoolean("ok", true)
    }

    suspend fun groupRegenInvite(chatHash: String): String {
        val data = JSONObject().put("chat_hash", chatHash.trim())
        val response = sendRequest("group_regen_invite", data, timeoutMs = GROUP_UPDATE_TIMEOUT_MS)
        return response.optString("group_invite_code").trim()
    }

    suspend fun groupSetCustomInvite(chatHash: String, code: String): String {
        val data = JSONObject()
            .put("chat_hash", chatHash.trim())
            .put("code", code.trim())
        val response = sendRequest("group_set_custom_invite", data, timeoutMs = GROUP_UPDATE_TIMEOUT_MS)
        return response.optString("group_invite_code").trim()
    }

    /**
     * Replaces the cached list with the server's whole list, mapped against the own user hash.
     */
    suspend fun refreshChats(): List<ChatListItemUi> {
        val myHash = session?.userHash.orEmpty()
        val response = sendRequest("get_chats", JSONObject(), timeoutMs = 90_000L)
        val parsed = ChatMappers.parseChatsArray(response.opt("chats"), myHash)
        _chats.value = parsed
        return parsed
    }

    suspend fun fetchLinkPreview(url: String): JSONObject {
        val trimmed = url.trim()
        val data = JSONObject().put("url", trimmed)
        return sendRequest("link_preview", data, timeoutMs = 20_000L)
    }

    /**
     * Example: with limit 50, a reply of 50 messages and no has_more flag gives hasMore true,
     * while 30 messages give false.
     */
    suspend fun loadMessages(chatHash: String, limit: Int = 50, offset: Int = 0): ChatMessagesPage {
        val myHash = session?.userHash.orEmpty()
        val data = JSONObject()
            .put("chat_hash", chatHash)
            .put("limit", limit)
            .put("offset", offset)
        val response = sendRequest("get_messages", data, timeoutMs = 90_000L)
        val messages = ChatMappers.parseMessagesArray(response.opt("messages"), myHash)
        // Without a server flag, a full page means more messages may follow
        val hasMore = response.optBoolean("has_more", messages.size >= limit)
        return ChatMessagesPage(messages, hasMore)
    }

    /**
     * Sent as a raw encrypted frame, not as a request. No reply is awaited, and the call returns
     * once the frame is enqueued. The returned id is the one placed in both temp_id and
     * client_message_id.
     */
    suspend fun sendChatMessage(
        chatHash: String,
        text: String,
        photoUrls: List<String>,
        replyToMessageHash: String?,
        tempId: String?,
        viewOnce: Boolean,
        ttlSeconds: Int?,
        silent: Boolean,
    ): String {
        // May wait up to 15 s for a session, and throws at once if the connection state is Error.
        awaitReady()
        val s = session ?: throw ApiException("ws", "Нет сессии", 0)
        val did = deviceIdStore.getOrCreate()
        // A blank or missing temp id falls back to a time-based one.
        val tid = tempId?.trim()?.takeIf { it.isNotEmpty() } ?: ("android_${System.currentTimeMillis()}")
        val photosArr = JSONArray().apply { photoUrls.forEach { put(it) } }
        val data = JSONObject()
            .put("type", "message")
            .put("chat_hash", chatHash)
            .put("sender_hash", s.userHash)
            .put("sender_name", s.userName.ifBlank { s.username })
            .put("message", text)
            .put("photos", photosArr)
            .put("temp_id", tid)
            .put("client_message_id", tid)
            .put("device_id", did)
        // A reply target is included only when it is non-blank and passes isServerMessageHash.
        if (!replyToMessageHash.isNullOrBlank() && isServerMessageHash(replyToMessageHash)) {
            data.put("reply_to_message_hash", replyToMessageHash)
        }
        // view_once wins: when it is set, ttl_seconds is never sent. A ttl of 0 or less is also
        // left out.
        if (viewOnce) {
            data.put("view_once", true)
        } else if (ttlSeconds != null && ttlSeconds > 0) {
            data.put("ttl_seconds", ttlSeconds)
        }
        val enc = dveSession!!.encrypt(data)
        sendEncryptedFrame(enc)
        MessageSentSound.play(text, silent)
        return tid
    }

    /**
     * Relays a message on behalf of another sender without waiting for a connection. Returns false
     * at once when not ready or when any field is blank after trimming, and returns false when the
     * request throws or times out.
     */
    suspend fun sendNearbyGatewayMessage(
        chatHash: String,
        originalSenderHash: String,
        text: String,
        clientMessageId: String,
    ): Boolean {
        if (!isReady) return false
        val cleanChatHash = chatHash.trim()
        val cleanSenderHash = originalSenderHash.trim()
        val cleanClientMessageId = clientMessageId.trim()
        val cleanText = text.trim()
        if (cleanChatHash.isEmpty() || cleanSenderHash.isEmpty() || cleanClientMessageId.isEmpty() || cleanText.isEmpty()) return false
        return runCatching {
            val data = JSONObject()
                .put("chat_hash", cleanChatHash)
                .put("original_sender_hash", cleanSenderHash)
                .put("message", cleanText)
                .put("temp_id", cleanClientMessageId)
                .put("client_message_id", cleanClientMessageId)
                .put("transport", "internet_relay")
            val response = sendRequest("nearby_gateway_message", data)
            // Any of these signals means the server took the message.
            response.optBoolean("ok", false) ||
                response.optString("status").equals("accepted", ignoreCase = true) ||
                response.optString("status").equals("duplicate", ignoreCase = true) ||
                response.optString("message_hash").isNotBlank()
        }.getOrDefault(false)
    }

    /**
     * Blank hashes return without a request.
     */
    suspend fun burnMessage(chatHash: String, messageHash: String) {
        if (chatHash.isBlank() || messageHash.isBlank()) return
        val data = JSONObject()
            .put("chat_hash", chatHash)
            .put("message_hash", messageHash)
        sendRequest("burn_message", data)
    }

    /**
     * true sends the action "block", false sends "unblock".
     */
    suspend fun setUserBlock(targetUserHash: String, block: Boolean) {
        val data = JSONObject()
            .put("action", if (block) "block" else "unblock")
            .put("user_hash", targetUserHash)
        sendRequest("blocks_set", data)
    }

    suspend fun isUserBlockedByMe(targetUserHash: String): Boolean {
        return getDmBlockState(targetUserHash).blockedByMe
    }

    /**
     * Flags missing from the reply read as false.
     */
    suspend fun getDmBlockState(targetUserHash: String): DmBlockState {
        val data = JSONObject()
            .put("mode", "check")
            .put("user_hash", targetUserHash)
        val resp = sendRequest("get_blocks", data)
        val blockedByMe = resp.optBoolean("blocked_by_me")
        val blockedMe = resp.optBoolean("blocked_me")
        return DmBlockState(blockedByMe, blockedMe)
    }

    /**
     * Non-object entries in the contacts array are skipped, and missing fields become empty
     * strings.
     */
    suspend fun getContacts(): List<ContactUi> {
        val resp = sendRequest("get_contacts", JSONObject())
        val arr = resp.optJSONArray("contacts") ?: JSONArray()
        val out = ArrayList<ContactUi>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                ContactUi(
                    userHash = o.optString("user_hash"),
                    username = o.optString("username"),
                    realName = o.optString("real_name"),
                    localFirstName = o.optString("local_first_name"),
                    localLastName = o.optString("local_last_name"),
                    displayName = o.optString("display_name"),
                ),
            )
        }
        return out
    }

    suspend fun setContact(
        action: String,
        targetUserHash: String,
        localFirstName: String = "",
        localLastName: String = "",
    ) {
        val data = JSONObject()
            .put("action", action)
            .put("user_hash", targetUserHash)
            .put("local_first_name", localFirstName)
            .put("local_last_name", localLastName)
        sendRequest("contacts_set", data)
    }

    suspend fun getChatFolders(): ChatFoldersState {
        val resp = sendRequest("get_chat_folders", JSONObject())
        return ChatFoldersMappers.parse(resp)
    }

    suspend fun chatFoldersAction(payload: JSONObject): JSONObject =
        sendRequest("chat_folders_action", payload)

    /**
     * Scope is reduced to two values: "all" stays, and anything else, null included, becomes
     * "self".
     */
    suspend fun deleteChatOnServer(chatHash: String, scope: String?): Boolean {
        val h = chatHash.trim()
        if (h.isEmpty()) return false
        val normalized = if (scope == "all") "all" else "self"
        val data = JSONObject().put("chat_hash", h).put("scope", normalized)
        val resp = sendRequest("delete_chat", data, timeoutMs = 60_000L)
        return resp.optBoolean("ok", true)
    }

    /**
     * A blank hash returns false without a request.
     */
    suspend fun setChatListPinOnServer(chatHash: String, pinned: Boolean): Boolean {
        val hash = chatHash.trim()
        if (hash.isEmpty()) return false
        val body = JSONObject()
            .put("chat_hash", hash)
            .put("pinned", pinned)
        val res = sendRequest(type = "set_chat_list_pin", data = body, timeoutMs = 60_000)
        return res.optBoolean("ok", true)
    }

    suspend fun getChatPreferences(chatHash: String): ChatPreferencesUi {
        val hash = chatHash.trim()
        val body = JSONObject().put("chat_hash", hash)
        val res = sendRequest(type = "get_chat_preferences", data = body, timeoutMs = 30_000)
        return ChatPreferencesUi.fromJson(res)
    }

    /**
     * Null fields are left out of the request, while an empty string is sent as given.
     */
    suspend fun setChatPreferences(
        chatHash: String,
        themePreset: String?,
        wallpaperUrl: String?,
    ): ChatPreferencesUi {
        val hash = chatHash.trim()
        val body = JSONObject().put("chat_hash", hash)
        if (themePreset != null) body.put("theme_preset", themePreset)
        if (wallpaperUrl != null) body.put("wallpaper_url", wallpaperUrl)
        val res = sendRequest(type = "set_chat_preferences", data = body, timeoutMs = 30_000)
        return ChatPreferencesUi.fromJson(res)
    }

    suspend fun getChatListPinsFromServer(): List<String> {
        val res = sendRequest(type = "get_chat_list_pins", data = JSONObject(), timeoutMs = 60_000)
        val pins = res.optJSONArray("pins") ?: return emptyList()
        // Pins are normalized to trimmed lower-case hashes; blank entries are skipped.
        val out = mutableListOf<String>()
        for (i in 0 until pins.length()) {
            val value = pins.optString(i).trim().lowercase()
            if (value.isNotEmpty()) out += value
        }
        return out
    }

    /**
     * A blank chat hash returns 0 without a request, and 0 is also returned when the reply lacks
     * an id. send_at is in epoch seconds. The reply hash is sent whenever it is non-blank, without
     * the isServerMessageHash check that sendChatMessage applies.
     */
    suspend fun scheduleMessageOnServer(
        chatHash: String,
        message: String,
        photos: List<String>,
        replyToMessageHash: String?,
        sendAtEpochSeconds: Long,
    ): Long {
        val hash = chatHash.trim()
        if (hash.isEmpty()) return 0L
        val photosArr = JSONArray()
        photos.forEach { photosArr.put(it) }
        val body = JSONObject()
            .put("chat_hash", hash)
            .put("message", message)
            .put("photos", photosArr)
            .put("send_at", sendAtEpochSeconds)
        if (!replyToMessageHash.isNullOrBlank()) body.put("reply_to_message_hash", replyToMessageHash)
        val res = sendRequest(type = "schedule_message", data = body, timeoutMs = 60_000)
        return res.optLong("id", 0L)
    }

    /**
     * Without a chat hash the request carries no filter field. A missing items array becomes an
     * empty one.
     */
    suspend fun listScheduledMessages(chatHash: String?): JSONArray {
        val body = JSONObject()
        if (!chatHash.isNullOrBlank()) body.put("chat_hash", chatHash)
        val res = sendRequest(type = "list_scheduled", data = body, timeoutMs = 60_000)
        return res.optJSONArray("items") ?: JSONArray()
    }

    /**
     * Ids of 0 or less return false without a request.
     */
    suspend fun cancelScheduledMessage(id: Long): Boolean {
        if (id <= 0L) return false
        val body = JSONObject().put("id", id)
        val res = sendRequest(type = "cancel_scheduled", data = body, timeoutMs = 60_000)
        return res.optBoolean("ok", true)
    }

    /**
     * Fire-and-forget: runs in scope, waits up to 15 s for the session, and swallows any error,
     * timeouts included, so the caller never learns whether the frame went out. Nothing is sent
     * without a stored session.
     */
    fun sendMessageReaction(chatHash: String, messageHash: String, emoji: String) {
        if (session == null) return
        scope.launch {
            runCatching {
                awaitReady()
                val body = JSONObject()
                    .put("type", "message_reaction")
                    .put("chat_hash", chatHash)
                    .put("message_hash", messageHash)
                    .put("emoji", emoji)
                body.put("device_id", deviceIdStore.getOrCreate())
                encryptAndSend(body)
            }
        }
    }

    /**
     * Matches the trimmed hash case-insensitively.
     */
    fun removeChatFromCache(chatHash: String) {
        val hash = chatHash.trim()
        _chats.value = _chats.value.filterNot { it.chatHash.equals(hash, ignoreCase = true) }
    }

    /**
     * Example: typing=true at 0 ms is sent, calls at 1 000 and 3 000 ms for the same chat are
     * dropped, and a call at 4 200 ms is sent again. A second false for the same chat is dropped,
     * and a new chat or flag always sends. The throttle state is updated before the asynchronous
     * send, so a send that fails still counts.
     */
    fun sendTyping(chatHash: String, isTyping: Boolean) {
        val savedSession = session ?: return
        val normalizedChatHash = chatHash.trim()
        if (normalizedChatHash.isEmpty()) return
        val now = System.currentTimeMillis()
        // Repeated "stopped typing" notices are dropped; "typing" is re-sent only after the keepalive interval.
        if (
            lastTypingChatHash == normalizedChatHash &&
            lastTypingIsTyping == isTyping
        ) {
            if (!isTyping) return
            if (now - lastTypingSentAtMs < TYPING_KEEPALIVE_MS) return
        }
        lastTypingChatHash = normalizedChatHash
        lastTypingIsTyping = isTyping
        lastTypingSentAtMs = now
        scope.launch {
            runCatching {
                awaitReady()
                val payload = JSONObject()
                    .put("type", "typing")
                    .put("chat_hash", chatHash)
                    .put("user_hash", savedSession.userHash)
                    .put("user_name", savedSession.userName.ifBlank { savedSession.username })
                    .put("is_typing", isTyping)
                    .put("device_id", deviceIdStore.getOrCreate())
                encryptAndSend(payload)
            }
        }
    }

    /**
     * Follows the same fire-and-forget rules as sendMessageReaction: failures are swallowed.
     */
    fun editMessage(
        chatHash: String,
        messageHash: String,
        newText: String
    ) {
        scope.launch {
            runCatching {
                awaitReady()
                encryptAndSend(
                    JSONObject()
                        .put("type", "edit_message")
                        .put("chat_hash", chatHash)
                        .put("message_hash", messageHash)
                        .put("message", newText)
                )
            }
        }
    }

    /**
     * Any deleteScope other than "me" is sent as "everyone".
     */
    fun deleteMessage(
        chatHash: String,
        messageHash: String,
        deleteScope: String = "everyone"
    ) {
        this.scope.launch {
            runCatching {
                awaitReady()
                encryptAndSend(
                    JSONObject()
                        .put("type", "delete_message")
                        .put("chat_hash", chatHash)
                        .put("message_hash", messageHash)
                        .put("scope", if (deleteScope == "me") "me" else "everyone")
                )
            }
        }
    }

    /**
     * Fire-and-forget as well; callback_data is passed through unchanged.
     */
    fun sendBotCallbackQuery(
        chatHash: String,
        messageHash: String,
        callbackData: String
    ) {
        scope.launch {
            runCatching {
                awaitReady()
                encryptAndSend(
                    JSONObject()
                        .put("type", "bot_callback_query")
                        .put("chat_hash", chatHash)
                        .put("message_hash", messageHash)
                        .put("callback_data", callbackData)
                )
            }
        }
    }

    /**
     * The local unread count is zeroed first, whether or not the send later succeeds. Hashes are
     * trimmed, blanks are dropped, duplicates are removed, then the list is capped: 450 distinct
     * hashes send only the first 400. Because the cap equals the chunk size, a single read_batch
     * frame is sent.
     */
    fun markIncomingMessagesRead(chatHash: String, messageHashes: List<String>) {
        val normalizedChatHash = chatHash.trim()
        if (normalizedChatHash.isEmpty()) return
        // A read chat stays at 0 in the list this client hands on.
        _chats.update { list -> list.map { if (it.chatHash == normalizedChatHash) it.copy(unreadCount = 0) else it } }
        val batch = messageHashes
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
            .take(READ_BATCH_LIMIT)
        if (batch.isEmpty()) return
        scope.launch {
            runCatching {
                awaitReady()
                val savedSession = session ?: return@launch
                batch.chunked(READ_BATCH_LIMIT).forEach { chunk ->
                    encryptAndSend(
                        JSONObject()
                            .put("type", "read_batch")
                            .put("chat_hash", normalizedChatHash)
                            .put("message_hashes", JSONArray(chunk))
                            .put("user_hash", savedSession.userHash)
                            .put("device_id", deviceIdStore.getOrCreate())
                    )
                }
            }
        }
    }

    /**
     * Builds the URL from the configured WebSocket base plus device_id. The Cookie header carries
     * the cookies stored for the API base URL.
     */
    private suspend fun openSocket(saved: SavedSession) = withContext(Dispatchers.IO) {
        val deviceId = deviceIdStore.getOrCreate()
        val wsBase = FlowChatHttp.webSocketUrl.trimEnd()
        val cookie = cookieHeader().contains("fc_session=")
        val withToken = buildString {
            append(wsBase)
            append("?device_id=")
            append(deviceId)
            // Without a session cookie or fc_session the user hash authenticates the socket
            if (!cookie && saved.fcSession.isBlank()) {
                append("&token=")
                append(saved.userHash)
            }
        }
        val req = Request.Builder()
            .url(withToken)
            .header("Cookie", cookieHeader())
            .build()
        // Set under the lock that isActiveSocket takes, so a server hello that comes back at once is not dropped.
        synchronized(this@ChatWebSocketClient) {
            val ws = httpClient.newWebSocket(req, Listener())
            activeSocket = ws
            socket = ws
        }
    }

    /**
     * Callbacks from replaced sockets fail this check and are ignored. Its lock pairs with the one
     * in openSocket.
     */
    private fun isActiveSocket(webSocket: WebSocket): Boolean = synchronized(this) { webSocket === activeSocket }

    /**
     * Returns "name=value" pairs joined by "; ", or an empty string when nothing is stored for the
     * API base URL.
     */
    private fun cookieHeader(): String {
        val uri = URI.create(FlowChatHttp.apiBaseUrl.trimEnd() + "/")
        val cookies: List<HttpCookie>? = FlowChatHttp.cookieManager.cookieStore.get(uri)?.toList()
        return (cookies ?: emptyList()).joinToString("; ") { "${it.name}=${it.value}" }
    }

    /**
     * The data is copied through its JSON text, so adding type and request_id never changes the
     * caller's object. The waiter is registered before the frame is sent, so a fast reply is not
     * missed, and finally removes it on success, timeout, error or cancellation. A reply of type
     * "error" becomes an ApiException carrying the server message.
     */
    internal suspend fun sendRequest(
        type: String,
        data: JSONObject,
        timeoutMs: Long = 45_000,
    ): JSONObject {
        awaitReady()
        val id = requestId.getAndIncrement()
        val payload = JSONObject(data.toString()).apply {
            put("type", type)
            put("request_id", id)
        }
        val deferred = CompletableDeferred<JSONObject>()
        pending[id] = deferred
        try {
            // checkNotNull throws IllegalStateException if the session was cleared after
            // awaitReady returned.
            sendEncryptedFrame(checkNotNull(dveSession).encrypt(payload))
            val response = withTimeout(timeoutMs) { deferred.await() }
            if (response.optString("type") == "error") {
                throw ApiException("ws_rpc", response.optString("message", ""), 0)
            }
            return response
        } finally {
            pending.remove(id)
        }
    }

    /**
     * Polls every 40 ms, up to 15 000 ms or 375 polls, until a session exists, and fails at once
     * when the state is Error. It does not wait for the Connected state.
     */
    private suspend fun awaitReady() {
        var waited = 0L
        while (dveSession == null && waited < 15_000) {
            if (_connectionState.value == WsConnectionState.Error) {
                throw ApiException("", _lastError.value ?: "Нет соединения", 0)
            }
            delay(40)
            waited += 40
        }
        if (dveSession == null) throw ApiException("", "DVeProto не готов", 0)
    }

    /**
     * Every waiter fails with the same reason. Download sinks are failed from a copy of the values
     * before their map is cleared.
     */
    private fun rejectAllPending(reason: String) {
        pending.values.forEach { it.completeExceptionally(ApiException("", reason, 0)) }
        pending.clear()
        pendingFileAck.values.forEach { it.completeExceptionally(ApiException("", reason, 0)) }
        pendingFileAck.clear()
        pendingFileUpload.values.forEach { it.completeExceptionally(ApiException("", reason, 0)) }
        pendingFileUpload.clear()
        orphanMediaFrames.clear()
        pendingMediaDownloads.values.toList().forEach { it.fail(ApiException("", reason, 0)) }
        pendingMediaDownloads.clear()
    }

    /**
     * A binary session never accepts text frames, and onEncryptedBinary enforces the reverse. A
     * decrypt error only sets lastError, and the frame is dropped.
     */
    private fun onEncryptedMessage(raw: String) {
        val session = dveSession ?: return
        if (session.isBinary) {
            _lastError.value = "DVeProto binary rejects text frames"
            return
        }
        runCatching { session.decrypt(raw) }
            .onSuccess { dispatchDecrypted(it) }
            .onFailure { _lastError.value = it.message }
    }

    /**
     * decryptAppJsonBinary either yields app JSON or throws BinaryNonAppException carrying a
     * decoded frame of another type; recoverCatching routes that frame to onBinaryNonApp. Other
     * errors end up in lastError.
     */
    private fun onEncryptedBinary(raw: ByteArray) {
        val session = dveSession ?: return
        if (!session.isBinary) {
            _lastError.value = "DVeProto 1.0 rejects binary frames"
            return
        }
        runCatching { dispatchDecrypted(session.decryptAppJsonBinary(raw)) }
            .recoverCatching { e ->
                if (e is WsDveSession.BinaryNonAppException) {
                    onBinaryNonApp(e.frame)
                } else {
                    throw e
                }
            }
            .onFailure { _lastError.value = it.message }
    }

    /**
     * Handles binary frame types other than app JSON. Types not listed are ignored.
     */
    private fun onBinaryNonApp(frame: WsDveSession.DecodedFrame) {
        val session = dveSession ?: return
        when (frame.ptype) {
            // Ping: echo the payload back as a pong
            WsDveSession.PTYPE_PING -> {
                // The pong reuses the ping's stream id, and a send failure is ignored.
                runCatching {
                    sendEncryptedFrame(
                        session.encryptBin(WsDveSession.PTYPE_PONG, frame.plaintext, frame.streamId),
                    )
                }
            }
            // File acknowledgement
            WsDveSession.PTYPE_FILE_ACK ->
                runCatching { WsDveSession.unpackFileAck(frame.plaintext) }
                    .getOrNull()
                    ?.let { ack ->
                        pendingFileAck.remove(WsDveSession.tidHex(ack.transferId))
                            ?.complete(ack)
                    }
            // Media frames; the first 16 bytes are the transfer id, FILE_ABORT aborts the transfer
            WsDveSession.PTYPE_FILE_BEGIN,
            WsDveSession.PTYPE_FILE_CHUNK,
            WsDveSession.PTYPE_FILE_END,
            WsDveSession.PTYPE_FILE_ABORT -> {
                // Shorter frames cannot hold a transfer id and are dropped.
                if (frame.plaintext.size < 16) return
                val tid = WsDveSession.tidHex(frame.plaintext.copyOfRange(0, 16))
                when (frame.ptype) {
                    // An abort also clears frames buffered before a sink was attached, so no queue
                    // is left behind for that transfer.
                    WsDveSession.PTYPE_FILE_ABORT -> {
                        orphanMediaFrames.remove(tid)
                        pendingMediaDownloads.remove(tid)?.fail(
                            ApiException("ws_media", "aborted", 0),
                        )
                    }
                    else -> deliverMediaFrame(session, tid, frame)
                }
            }
        }
    }

    /**
     * Routing order matters: upload results first, then replies to a waiting request, then pushes.
     * A request_id whose waiter has already timed out falls through and is handled as a push.
     */
    private fun dispatchDecrypted(data: JSONObject) {
        if (data.optString("type") == "dve_file_uploaded") {
            val transferId = data.optString("transfer_id").trim().lowercase()
            if (transferId.isNotEmpty()) {
                pendingFileUpload.remove(transferId)?.complete(data)
                return
            }
        }
        val reqId = data.optInt("request_id", -1)
        if (reqId > 0 && pending.containsKey(reqId)) {
            pending.remove(reqId)?.complete(data)
            return
        }
        // trySend on the drop-oldest channel never blocks. trySendBlocking blocks this thread
        // while the 512-slot queue is full.
        when (data.optString("type")) {
            "typing", "user_status" -> ephemeralPushes.trySend(data)
            else -> incomingPushes.trySendBlocking(data)
        }
    }

    /**
     * Runs under the same lock as attachMediaSink. A frame arriving during an attach is therefore
     * either queued before the replay or applied after the sink is registered, never lost between
     * the two. At most 64 frames per transfer are buffered, and later ones are dropped.
     */
    private fun deliverMediaFrame(session: WsDveSession, tid: String, frame: WsDveSession.DecodedFrame) {
        synchronized(orphanMediaFrames) {
        val sink = pendingMediaDownloads[tid]
        if (sink == null) {
            // Keep up to 64 frames until a sink for this transfer is attached
            val queue = orphanMediaFrames.getOrPut(tid) { Collections.synchronizedList(mutableListOf()) }
            synchronized(queue) {
                if (queue.size < 64) queue.add(frame)
            }
            return
        }
        applyMediaFrame(session, tid, sink, frame)
        }
    }

    /**
     * The sink is registered before the queue is taken, both under the lock. If no session exists
     * at that moment, the buffered frames are discarded.
     */
    private fun attachMediaSink(tid: String, sink: ChatWsMediaDownloadSink) {
        synchronized(orphanMediaFrames) {
        pendingMediaDownloads[tid] = sink
        val queued = orphanMediaFrames.remove(tid) ?: return
        val session = dveSession ?: return
        synchronized(queued) {
            queued.forEach { applyMediaFrame(session, tid, sink, it) }
        }
        }
    }

    /**
     * Feeds one frame to its sink and answers the server with an ack. A frame that cannot be
     * unpacked is logged and gets no ack.
     */
    private fun applyMediaFrame(
        s: WsDveSession,
        tid: String,
        sink: ChatWsMediaDownloadSink,
        frame: WsDveSession.DecodedFrame,
    ) {
        when (frame.ptype) {
            // FILE_BEGIN
            WsDveSession.PTYPE_FILE_BEGIN -> {
                val begin = runCatching { WsDveSession.unpackFileBegin(frame.plaintext) }
                    .onFailure { e ->
                        PhotoDebug.event("PHOTO_IMAGE_ERROR", sink.messageHash, sink.mediaId, tid,
                            error = "FILE_BEGIN unpack: ${e.message}")
                    }.getOrNull() ?: return
                sink.onBegin(begin)
                // A lastOk of -1 means no chunk has been received yet.
                ackMedia(s, begin.transferId, WsDveSession.ACK_OK, -1)
            }
            // FILE_CHUNK
            WsDveSession.PTYPE_FILE_CHUNK -> {
                val ch = runCatching { WsDveSession.unpackFileChunk(frame.plaintext) }
                    .onFailure { e ->
                        PhotoDebug.event("PHOTO_IMAGE_ERROR", sink.messageHash, sink.mediaId, tid,
                            error = "FILE_CHUNK unpack: ${e.message}")
                    }.getOrNull() ?: return
                // The sink decides whether the chunk is accepted. Either way the ack reports
                // sink.lastOk, the sink's latest good chunk.
                if (sink.onChunk(ch)) {
                    ackMedia(s, ch.transferId, WsDveSession.ACK_OK, sink.lastOk)
                } else {
                    ackMedia(s, ch.transferId, WsDveSession.ACK_ERROR, sink.lastOk)
                }
            }
            // FILE_END
            WsDveSession.PTYPE_FILE_END -> {
                val end = runCatching { WsDveSession.unpackFileEnd(frame.plaintext) }
                    .onFailure { e ->
                        val rawLen = frame.plaintext.size
                        PhotoDebug.event("PHOTO_IMAGE_ERROR", sink.messageHash, sink.mediaId, tid,
                            error = "FILE_END unpack: ${e.message} size=$rawLen")
                    }.getOrNull() ?: return
                // Removed before onEnd, so no later frame reaches a finished sink.
                pendingMediaDownloads.remove(tid)
                sink.onEnd(end)
                ackMedia(s, end.transferId, WsDveSession.ACK_COMPLETE, sink.lastOk)
            }
            // FILE_ABORT
            WsDveSession.PTYPE_FILE_ABORT -> {
                pendingMediaDownloads.remove(tid)
                sink.fail(ApiException("ws_media", "aborted", 0))
            }
            else -> Unit
        }
    }

    /**
     * A failure to send an ack is ignored.
     */
    private fun ackMedia(s: WsDveSession, transferId: ByteArray, code: Int, lastOk: Int) {
        runCatching {
            sendEncryptedFrame(
                s.encryptBin(
                    WsDveSession.PTYPE_FILE_ACK,
                    WsDveSession.packFileAck(transferId, code, lastOk),
                    streamId = WsDveSession.STREAM_FILES,
                )
            )
        }
    }

    /**
     * Cancels every download whose chat differs from keepChatHash, compared case-insensitively; an
     * empty keepChatHash cancels all of them. Each cancelled transfer also gets a FILE_ABORT with
     * code 0 when a session exists.
     */
    fun cancelMediaDownloads(keepChatHash: String = "") {
        val keep = keepChatHash.trim()
        for ((tid, sink) in pendingMediaDownloads.entries.toList()) {
            if (keep.isEmpty() || !sink.chatHash.equals(keep, ignoreCase = true)) {
                pendingMediaDownloads.remove(tid)
                sink.cancel()
                runCatching {
                    dveSession?.let { s ->
                        val tidBytes = tid.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                        if (tidBytes.size == 16) {
                            sendEncryptedFrame(
                                s.encryptBin(
                                    WsDveSession.PTYPE_FILE_ABORT,
                                    WsDveSession.packFileAbort(tidBytes, 0),
                                    streamId = WsDveSession.STREAM_FILES,
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends get_attachment, whose reply holds a transfer id, size and mime; the file itself then
     * arrives as binary frames. The size must be 1 to 26 214 400 bytes (25 MiB). The sink is
     * attached only after the reply, which is why frames may first be buffered in
     * orphanMediaFrames. Waits up to 120 s.
     */
    suspend fun downloadChatMediaToFile(
        dest: File,
        mediaId: String,
        chatHash: String = "",
        messageHash: String = "",
    ): File = withContext(Dispatchers.IO) {
        awaitReady()
        val s = dveSession ?: throw ApiException("ws", "DVeProto session missing", 0)
        if (!s.isBinary) throw ApiException("dve", "Нужен DVeProto binary (1.1+)", 0)
        val mid = mediaId.trim()
        if (mid.isEmpty()) throw ApiException("ws_media", "bad_media", 0)
        val data = JSONObject().put("media_id", mid)
        val chat = chatHash.trim()
        val msg = messageHash.trim()
        if (chat.isNotEmpty()) data.put("chat_hash", chat)
        if (msg.isNotEmpty()) data.put("message_hash", msg)
        val resp = sendRequest("get_attachment", data, timeoutMs = 30_000L)
        if (!resp.optBoolean("ok", false)) {
            throw ApiException("ws_media", resp.optString("error", "denied"), 0)
        }
        val tidHex = resp.optString("transfer_id").trim().lowercase()
        if (tidHex.length != 32) throw ApiException("ws_media", "bad_transfer", 0)
        val size = resp.optLong("size", 0)
        if (size <= 0 || size > 25L * 1024L * 1024L) {
            throw ApiException("ws_media", "bad_size", 0)
        }
        val mime = resp.optString("mime").trim()
        PhotoDebug.event(
            "PHOTO_REQUEST",
            messageHash = msg,
            mediaId = mid,
            transferId = tidHex,
            expectedSize = size,
            mime = mime,
            cachePath = dest.absolutePath,
            extra = "filename=${resp.optString("filename")}",
        )
        val sink = ChatWsMediaDownloadSink(
            transferIdHex = tidHex,
            dest = dest,
            expectedSize = size,
            chatHash = chat,
            mediaId = mid,
            messageHash = msg,
            declaredMime = mime,
        )
        // May at once replay frames buffered for this transfer.
        attachMediaSink(tidHex, sink)
        return@withContext try {
            withTimeout(120_000L) { sink.await().await() }
        } catch (e: Throwable) {
            // A complete, decodable file on disk counts as a successful download despite the error.
            val len = dest.takeIf { it.isFile }?.length() ?: 0L
            // Example: with size 100 000, 100 000 bytes on disk, sink.lastOk equal to totalChunks
            // - 1 and an image that decodes, the file is returned despite a timeout or other
            // error.
            if (len == size && sink.lastOk == sink.totalChunks - 1 && dest.isFile && ChatMediaSniff.isDecodableImage(dest)) {
                val mimeResolved = ChatMediaSniff.resolveMime(mime, dest)
                PhotoDebug.event(
                    "PHOTO_CACHE_WRITTEN",
                    messageHash = msg,
                    mediaId = mid,
                    transferId = tidHex,
                    expectedSize = size,
                    receivedSize = len,
                    mime = mimeResolved,
                    cachePath = dest.absolutePath,
                    extra = "recovered after ${e.message}",
                )
                pendingMediaDownloads.remove(tidHex)
                dest
            } else {
                // Otherwise all state for the transfer is dropped before the error is rethrown.
                pendingMediaDownloads.remove(tidHex)
                orphanMediaFrames.remove(tidHex)
                sink.cancel()
                throw e
            }
        }
    }

    /**
     * Runs fetchAttachmentBytes on the IO dispatcher.
     */
    suspend fun downloadAttachmentBytes(
        chatHash: String,
        messageHash: String,
        url: String,
        onProgress: ((Float) -> Unit)? = null,
    ): ByteArray = withContext(Dispatchers.IO) {
        fetchAttachmentBytes(chatHash, messageHash, url, onProgress)
    }

    // Sends the blob in chunks over the encrypted session, resumes after failed chunks
    // and waits for the server's final answer with the media URL.
    suspend fun uploadEncryptedFileBytes(
        ciphertext: ByteArray,
        displayName: String,
        onProgress: (fraction: Float) -> Unit,
        mime: String,
        flagsExtra: Int,
    ): String = withContext(Dispatchers.IO) {
        // Requires a binary session and may wait up to 15 s for it.
        awaitReady()
        val dve = dveSession ?: throw ApiException("ws", "DVeProto session missing", 0)
        if (!dve.isBinary) throw ApiException("dve", "Нужен DVeProto binary (1.1+)", 0)
        // Random 16-byte id. Its hex form keys both the ack waiter and the final-result waiter.
        val fileId = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val tid = WsDveSession.tidHex(fileId)
        val sha = WsDveSession.sha256(ciphertext)
        val chunkLen = WS_FILE_CHUNK_BYTES
        // Example: 0 bytes gives (0 + 262 143) / 262 144 = 0, raised to 1, so one empty chunk is
        // sent. 600 000 bytes gives 3.
        val chunkCount = ((ciphertext.size + chunkLen - 1) / chunkLen).coerceAtLeast(1)
        val upDone = CompletableDeferred<JSONObject>()
        // Registered before FILE_BEGIN, so the final JSON cannot arrive before anyone waits for
        // it.
        pendingFileUpload[tid] = upDone
        onProgress(0.05f)
        val begin = waitAck(tid) { sendPtype(dve, WsDveSession.PTYPE_FILE_BEGIN, WsDveSession.packFileBegin(
            fileId, ciphertext.size.toLong(), chunkLen, chunkCount, displayName.ifBlank { "file.bin" },
            mime, sha, flagsExtra,
        )) }
        if (begin.status == WsDveSession.ACK_ERROR) {
            pendingFileUpload.remove(tid)
            throw ApiException("dve_file", "FILE_BEGIN rejected", 0)
        }
        var startIndex = 0
        // Example: a NEED_RESUME ack whose lastOk maps to index 1 makes sending start at chunk 2.
        if (begin.status == WsDveSession.ACK_NEED_RESUME && WsDveSession.lastOkAsIndex(begin.lastOk) >= 0) {
            startIndex = WsDveSession.lastOkAsIndex(begin.lastOk) + 1
        }
        var i = startIndex
        while (i < chunkCount) {
            var chunkOk = false
            // Up to 4 tries per chunk. A timeout or an ERROR ack leads to a FILE_RESUME query, and
            // a failure on the fourth try ends the upload.
            repeat(4) { attempt ->
                if (chunkOk) return@repeat
                val from = i * chunkLen
                val to = minOf(ciphertext.size, from + chunkLen)
                val part = ciphertext.copyOfRange(from, to)
                try {
                    val ack = waitAck(tid) { sendPtype(dve, WsDveSession.PTYPE_FILE_CHUNK, WsDveSession.packFileChunk(fileId, i, part)) }
                    if (ack.status == WsDveSession.ACK_ERROR) {
                        throw ApiException("dve_file", "FILE_CHUNK rejected", 0)
                    }
                    chunkOk = true
                } catch (e: Exception) {
                    if (attempt == 3) {
                        pendingFileUpload.remove(tid)
                        throw e
                    }
                    // Ask the server for the last stored chunk and continue after it.
                    val res = waitAck(tid) { sendPtype(dve, WsDveSession.PTYPE_FILE_RESUME, WsDveSession.packFileResume(fileId, i)) }
                    val lo = WsDveSession.lastOkAsIndex(res.lastOk)
                    // Example: chunk 3 fails and the server reports index 5 as stored, so i
                    // becomes 5 and the i++ below moves on to chunk 6. If the reported index is
                    // below i, the same chunk is tried again.
                    if (lo >= i) {
                        i = lo
                        chunkOk = true
                    }
                }
            }
            // Progress spans 0.05 to 0.95 over the chunks: with 3 chunks it reports 0.35, 0.65 and
            // 0.95.
            onProgress((i + 1).toFloat() / chunkCount * 0.9f + 0.05f)
            i++
        }
        // FILE_END is sent without waiting for an ack. The outcome arrives as JSON within 180 s.
        sendPtype(dve, WsDveSession.PTYPE_FILE_END, WsDveSession.packFileEnd(fileId, sha))
        val done = withTimeout(180_000) { upDone.await() }
        pendingFileUpload.remove(tid)
        if (!done.optBoolean("ok")) {
            throw ApiException("dve_file", done.optString("error", "upload failed"), 0)
        }
        val url = done.optString("url").trim()
        if (url.isEmpty()) throw ApiException("dve_file", "Нет URL", 0)
        onProgress(1f)
        // Returns the server's URL after FeedMappers.resolveMediaUrl.
        FeedMappers.resolveMediaUrl(url)        }

    /**
     * Calls encryptBin without a stream id argument.
     */
    private fun sendPtype(session: WsDveSession, ptype: Int, logical: ByteArray) {
        sendEncryptedFrame(session.encryptBin(ptype, logical))
    }

    /** Sends a file frame with [send] and awaits its ack; the waiter is registered first, so an early ack is kept. */
    private suspend fun waitAck(tid: String, timeoutMs: Long = 25_000, send: () -> Unit): WsDveSession.FileAck {
        val d = CompletableDeferred<WsDveSession.FileAck>()
        pendingFileAck[tid] = d
        send()
        return withTimeout(timeoutMs) { d.await() }
    }

    /**
     * Runs on the push consumer coroutines. Events that change cached state change it before being
     * passed on, and most types are emitted to pushEvents in their own coroutine, so a slow
     * collector never stalls the queue. Types not listed are dropped.
     */
    private fun handlePush(data: JSONObject) {
        val userHash = session?.userHash.orEmpty()
        when (data.optString("type")) {
            "connected" -> {
                // Рукопожатие обрабатывается только один раз за соединение
                if (handshakeDone) return
                // The state becomes Connected, backoff resets and the connect watchdog stops. The
                // chat list is then reloaded in the background, and a failure only sets lastError.
                handshakeDone = true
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
                // Feeds the ping watchdog and isLikelyStale.
                lastPongAtMs = System.currentTimeMillis()
            }
            "new_message" -> {
                val chatHash = data.optString("chat_hash").trim()
                // updateAndGet applies the change atomically and returns the new list for the
                // check below.
                val updated = _chats.updateAndGet { ChatMappers.applyNewMessage(it, data, userHash) }
                // Сообщение в неизвестный чат — перезагружаем список чатов
                if (chatHash.isNotEmpty() && updated.none { it.chatHash == chatHash }) {
                    scope.launch { runCatching { refreshChats() } }
                }
                scope.launch {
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
            "bot_callback_answered",
            -> {
                scope.launch {
                    _pushEvents.emit(data)
                }
            }
            "chat_list_refresh" -> {
                // Only a hash missing from the cache triggers a reload; this event is not emitted.
                val ch = data.optString("chat_hash").trim()
                if (ch.isNotEmpty() && _chats.value.none { it.chatHash == ch }) {
                    scope.launch { runCatching { refreshChats() } }
                }
            }
            "chat_deleted" -> {
                // Removed from the cache case-insensitively before the event is emitted.
                val ch = data.optString("chat_hash").trim()
                if (ch.isNotEmpty()) {
                    _chats.value = _chats.value.filter { !it.chatHash.equals(ch, ignoreCase = true) }
                }
                scope.launch { _pushEvents.emit(data) }
            }
            "webrtc_signal" -> {
                // The signal goes to handlePushSignal and, separately, to pushEvents.
                scope.launch { handlePushSignal(data) }
                scope.launch { _pushEvents.emit(data) }
            }
        }
    }

    /**
     * Fire-and-forget like the other sends. Any media other than "video" becomes "audio", and
     * to_user_hash is sent only when non-blank.
     */
    fun sendWebRtcSignal(
        chatHash: String,
        callId: String,
        action: String,
        media: String = "audio",
        payload: JSONObject? = null,
        toUserHash: String? = null,
    ) {
        scope.launch {
            runCatching {
                awaitReady()
                encryptAndSend(
                    JSONObject().apply {
                        put("type", "webrtc_signal")
                        put("chat_hash", chatHash)
                        put("call_id", callId)
                        put("action", action)
                        put("media", if (media == "video") "video" else "audio")
                        if (payload != null) put("payload", payload)
                        toUserHash?.takeIf { it.isNotBlank() }?.let { put("to_user_hash", it) }
                    },
                )
            }
        }
    }

    /**
     * Skips when there is no session, when Disconnected, or while a connect runs. The delay grows
     * linearly: with a step of S ms, attempt n waits n·S ms, never more than 30 000. After the
     * delay the conditions are checked again, since the link may have come back or been closed
     * meanwhile.
     */
    private fun scheduleReconnect() {
        val saved = session ?: return
        if (_connectionState.value == WsConnectionState.Disconnected) return
        if (connectJob?.isActive == true) return
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            reconnectAttempt += 1
            val delayMs = minOf(
                30_000L,
                FlowChatLegacyProfile.wsReconnectStepMs * reconnectAttempt,
            )
            delay(delayMs)
            if (!isActive || _connectionState.value == WsConnectionState.Disconnected) return@launch
            if (_connectionState.value == WsConnectionState.Connected && dveSession != null) return@launch
            if (connectJob?.isActive == true) return@launch
            beginConnect(saved)
        }
    }

    /**
     * Starts with the current time as the last pong, so the first check cannot fire at once. The
     * socket captured here lets a watchdog of a replaced socket stand down.
     */
    private fun startPing() {
        pingJob?.cancel()
        lastPongAtMs = System.currentTimeMillis()
        val ws = socket
        pingJob = scope.launch {
            while (isActive && dveSession != null) {
                if (System.currentTimeMillis() - lastPongAtMs > pongTimeoutMillis) {
                    forceReconnectDueToStalePing(ws)
                    return@launch
                }
                delay(pingIntervalMillis)
                if (!isActive || dveSession == null) return@launch
                if (System.currentTimeMillis() - lastPongAtMs > pongTimeoutMillis) {
                    forceReconnectDueToStalePing(ws)
                    return@launch
                }
                runCatching {
                    val ping = JSONObject()
                        .put("type", "ping")
                        .put("chat_hash", viewingChatHash)
                    // A failed ping is ignored; the next round checks the pong age again.
                    sendEncryptedFrame(dveSession!!.encrypt(ping))
                }
            }
        }
    }

    /**
     * Ignores a watchdog whose socket was already replaced. Fails all waiters and schedules a
     * reconnect with backoff, unlike forceReconnect, which connects immediately.
     */
    private fun forceReconnectDueToStalePing(staleSocket: WebSocket?) {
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

    /**
     * After release the scope is cancelled for good, so the client cannot be reused.
     */
    fun release() {
        disconnect()
        // A socket thread waiting on a full push queue is let go, as the consumer stops.
        incomingPushes.cancel()
        scope.cancel()
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // The handshake starts with the server hello in onMessage.
        }

        /**
         * The first text frame on a socket must be the server hello; once a session exists, text
         * frames are decrypted. The client ack is sent as plain text on the raw socket, and
         * pinging starts right after.
         */
        override fun onMessage(webSocket: WebSocket, text: String) {
            if (!isActiveSocket(webSocket)) return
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
                // A binary frame before the hello only records an error; the socket stays open.
                _lastError.value = "binary before handshake"
                return
            }
            onEncryptedBinary(bytes.toByteArray())
        }

        /**
         * Clears the session and sockets first, then returns if Disconnected. Otherwise it reports
         * the error, fails all waiters and schedules a reconnect.
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (!isActiveSocket(webSocket)) return
            pingJob?.cancel()
            dveSession = null
            activeSocket = null
            socket = null
            if (_connectionState.value == WsConnectionState.Disconnected) return
            _connectionState.value = WsConnectionState.Error
            _lastError.value = t.message
            rejectAllPending(t.message ?: "failure")
            scheduleReconnect()
        }

        // The server's close is answered, so the socket reaches onClosed and reconnects at once.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        /**
         * Unlike onFailure, pending waiters are not failed here and lastError is left as it is;
         * waiters end by their own timeouts or a later rejectAllPending.
         */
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
