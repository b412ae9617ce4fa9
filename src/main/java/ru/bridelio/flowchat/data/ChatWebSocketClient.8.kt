package ru.bridelio.flowchat.data

import java.net.HttpCookie
import java.net.URI
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONObject

class ChatWebSocketClient(
    private val httpClient: OkHttpClient,
    private val deviceIdStore: DeviceIdStore,
    private val scope: CoroutineScope,
) {
    private val requestId = AtomicInteger(1)
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<JSONObject>>()
    private val pendingFileAck = ConcurrentHashMap<String, CompletableDeferred<WsDveSession.FileAck>>()
    private val pendingFileUpload = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()
    private val pendingMediaDownloads = ConcurrentHashMap<String, ChatWsMediaDownloadSink>()
    private val orphanMediaFrames = ConcurrentHashMap<String, MutableList<WsDveSession.DecodedFrame>>()
    internal val _connectionState = MutableStateFlow<WsConnectionState>(WsConnectionState.Disconnected)
    private val _lastError = MutableStateFlow<String?>(null)
    private val incomingPushes = Channel<JSONObject>(Channel.UNLIMITED)
    private val ephemeralPushes = Channel<JSONObject>(Channel.UNLIMITED)
    private var socket: WebSocket? = null
    internal var activeSocket: WebSocket? = null
    private var session: SavedSession? = null
    private var dveSession: WsDveSession? = null

    private suspend fun openSocket(saved: SavedSession) = withContext(Dispatchers.IO) {
        val deviceId = deviceIdStore.getOrCreate()
        val wsBase = "".trimEnd()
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
        val ws = httpClient.newWebSocket(req, Listener())
        activeSocket = ws
        socket = ws
    }

    private fun isActiveSocket(webSocket: WebSocket): Boolean = webSocket === activeSocket

    private fun cookieHeader(): String {
        val uri = URI.create("".trimEnd() + "/")
        val cookies: List<HttpCookie>? = FlowChatHttp.cookieManager.cookieStore.get(uri)?.toList()
        return (cookies ?: emptyList()).joinToString("; ") { "${it.name}=${it.value}" }
    }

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

    private fun onBinaryNonApp(frame: WsDveSession.DecodedFrame) {
        val session = dveSession ?: return
        when (frame.ptype) {
            // Ping: echo the payload back as a pong
            48 -> {
                runCatching {
                    sendEncryptedFrame(
                        session.encryptBin(49, frame.plaintext, frame.streamId),
                    )
                }
            }
            // File acknowledgement
            20 ->
                runCatching { WsDveSession.unpackFileAck(frame.plaintext) }
                    .getOrNull()
                    ?.let { ack ->
                        pendingFileAck.remove(WsDveSession.tidHex(ack.transferId))
                            ?.complete(ack)
                    }
            // Media frames; the first 16 bytes are the transfer id, 19 aborts the transfer
            16, 17, 18, 19 -> {
                if (frame.plaintext.size < 16) return
                val tid = WsDveSession.tidHex(frame.plaintext.copyOfRange(0, 16))
                when (frame.ptype) {
                    19 -> {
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
        when (data.optString("type")) {
            "typing", "user_status" -> ephemeralPushes.trySend(data)
            else -> incomingPushes.trySend(data)
        }
    }

    private fun deliverMediaFrame(session: WsDveSession, tid: String, frame: WsDveSession.DecodedFrame) {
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

    private fun attachMediaSink(tid: String, sink: ChatWsMediaDownloadSink) {
        pendingMediaDownloads[tid] = sink
        val queued = orphanMediaFrames.remove(tid) ?: return
        val session = dveSession ?: return
        synchronized(queued) {
            queued.forEach { applyMediaFrame(session, tid, sink, it) }
        }
    }

}
