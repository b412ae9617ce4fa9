/*
 * Shows chat notifications while the app is in the background by polling the server for pushes
 * queued for this device since the last seen id. `start` stores the context, client and session in
 * volatile fields and launches one repeating loop. Each tick, or an explicit `pollNow`, launches
 * `pollOnce`, which runs under a mutex, fetches the items, turns each one into a string map for
 * `FcmDataMessage.parse`, filters it and shows the rest. It then saves the highest id seen. `stop`
 * cancels the loop and clears the session and client, so `pollNow` does nothing until `start` runs
 * again.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Push without FCM: fetches the pushes the server queued for this device's subscription endpoint
 * ([WebPushSubscriptionManager.pollEndpoint]) since the last seen id and shows them as chat
 * notifications. While the app is visible the WebSocket delivers messages, so nothing is shown.
 */
object MobilePushPoller {
    private const val TAG = "MobilePushPoller"
    /**
     * Sixty seconds between polls. The loop waits this long before its first poll, so `start`
     * itself never polls.
     */
    private const val POLL_INTERVAL_MS = 60_000L

    /**
     * The `SupervisorJob` keeps one failed poll coroutine from cancelling the scope, so later
     * ticks and `pollNow` calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serialises `pollOnce`, so a loop tick and an explicit `pollNow` cannot both read the same
     * `since_id` and show the same pushes twice.
     */
    private val pollLock = Mutex()

    /**
     * Written by `start` and `stop` on the caller's thread and read by `pollNow` on IO threads,
     * hence volatile. `stop` leaves this one set.
     */
    @Volatile private var appContext: Context? = null
    @Volatile private var httpClient: OkHttpClient? = null
    @Volatile private var session: SavedSession? = null
    private var loopJob: Job? = null

    /** Remembers the session and starts the periodic poll; repeated calls only update it. */
    @Synchronized
    fun start(context: Context, client: OkHttpClient, saved: SavedSession) {
        appContext = context.applicationContext
        httpClient = client
        session = saved
        // A running loop is kept; a repeated call only swaps the stored context, client and
        // session, which the next tick picks up.
        if (loopJob?.isActive == true) return
        loopJob = scope.launch {
            while (isActive) {
                delay(POLL_INTERVAL_MS)
                if (!FlowChatAppState.isInForeground()) pollNow()
            }
        }
    }

    @Synchronized
    fun stop() {
        loopJob?.cancel()
        loopJob = null
        session = null
        httpClient = null
    }

    /** Polls once in the background with what [start] remembered. */
    fun pollNow() {
        // Any value still unset, or cleared by `stop`, makes the call a silent no-op.
        val ctx = appContext ?: return
        val client = httpClient ?: return
        val saved = session ?: return
        scope.launch {
            // HTTP, JSON and ApiException failures are only logged. The cursor is not saved on
            // failure, so the next tick asks for the same range again.
            runCatching { pollOnce(ctx, client, saved) }
                .onFailure { Log.w(TAG, "poll failed: ${it.message}") }
        }
    }

    /**
     * The lock is held across the blocking network call, so a slow server delays any queued poll
     * rather than overlapping it.
     */
    suspend fun pollOnce(context: Context, client: OkHttpClient, saved: SavedSession) = pollLock.withLock {
        withContext(Dispatchers.IO) {
            val app = context.applicationContext
            val deviceId = DeviceIdStore(app).getOrCreate()
            val sinceId = WebPushSubscriptionManager.lastPollId(app)
            val url = WebPushSubscriptionManager.pollEndpoint(deviceId) + "&since_id=$sinceId"
            // `execute` blocks, which is why it runs on `Dispatchers.IO`; `use` closes the
            // response on every path, including the throw.
            val body = client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                if (!response.isSuccessful) throw ApiException("push_poll", "HTTP ${response.code}", response.code)
                // A missing body becomes an empty string, which makes `JSONObject` throw below;
                // `pollNow`'s `runCatching` catches that.
                response.body?.string().orEmpty()
            }
            val json = JSONObject(body)
            // A reply without "ok" counts as success; only an explicit false is an error.
            if (!json.optBoolean("ok", true)) throw ApiException("push_poll", json.optString("error"), 0)
            // A reply with no "items" array returns early without touching the saved cursor.
            val items = json.optJSONArray("items") ?: return@withContext
            // Tracks the highest id in this batch. For example, with `sinceId` 10 and items 11, 14
            // and 12, the value 14 is saved at the end.
            var maxId = sinceId
            val myHash = saved.userHash.trim()
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                val id = item.optLong("id", 0L)
                // Items at or below the cursor are skipped, and so are items without an id, which
                // read as 0.
                if (id <= sinceId) continue
                // The cursor advances before parsing and filtering, so unparseable items, own
                // messages and suppressed items are also never fetched again.
                if (id > maxId) maxId = id
                // Every value is read as a string; a nested object or array becomes its JSON text.
                val data = item.keys().asSequence().associateWith { item.optString(it) }
                val push = FcmDataMessage.parse(data) ?: continue
                // When a user hash is known, the user's own messages are skipped, compared
                // case-insensitively.
                if (myHash.isNotEmpty() && push.senderHash.equals(myHash, ignoreCase = true)) continue
                // The WebSocket already shows messages while the app is visible or the chat was
                // just notified.
                if (FlowChatAppState.isInForeground() || ChatMessageNotification.wasShownRecently(push.chatHash)) continue
                ChatMessageNotification.show(app, push.title, push.body, push.chatHash)
            }
            // Saved only when the batch moved past the old cursor.
            if (maxId > sinceId) WebPushSubscriptionManager.saveLastPollId(app, maxId)
        }
    }
}
