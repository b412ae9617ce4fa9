/*
 * Keeps this device subscribed for message pushes. A key pair, the poll endpoint, the FCM token
 * and the last registration time live in one preferences DataStore and are posted to the server's
 * subscribe script. ensureRegistered runs registerIfNeeded on a background scope and reports
 * failures through registrationFailed. registerIfNeeded posts only when the endpoint changed or a
 * day has passed, and it saves state only after the server answers ok. saveFcmToken clears the
 * registration time when the token changes, which forces the next post, and
 * lastPollId/saveLastPollId keep a poll cursor in the same store.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The delegate yields one DataStore per process for this file name; it must stay the only
 * declaration using that name.
 */
internal val Context.pushSubscriptionDataStore by preferencesDataStore(name = "flowchat_push_subscriptions")

private val KEY_ENDPOINT               = stringPreferencesKey("endpoint")
private val KEY_P256DH                 = stringPreferencesKey("p256dh")
private val KEY_AUTH                   = stringPreferencesKey("auth")
private val KEY_REGISTERED_TIMESTAMP   = stringPreferencesKey("registered_timestamp")
private val KEY_LAST_POLL_ID           = longPreferencesKey("last_poll_id")
// Токен устройства FCM.
private val KEY_FCM_TOKEN              = stringPreferencesKey("fcm_token")

/**
 * Registers this device for message pushes: a Web-Push style subscription (P-256 keys) whose
 * endpoint is this device's poll queue on the server, plus the FCM token when Firebase is set up.
 */
class WebPushSubscriptionManager(
    context: Context,
    private val httpClient: OkHttpClient,
) {
    private val appContext = context.applicationContext
    // SupervisorJob keeps one failed launch from cancelling the scope, so later ensureRegistered
    // calls still run.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Set once a registration fails; the app root shows its push error snackbar then. */
    val registrationFailed = MutableStateFlow(false)

    /** Registers in the background; a failure is logged and retried on the next call. */
    fun ensureRegistered(session: SavedSession) {
        scope.launch {
            runCatching { registerIfNeeded(session) }
                .onFailure {
                    Log.w(TAG, "push subscribe failed: ${it.message}")
                    registrationFailed.value = true
                }
        }
    }

    /**
     * Sends the subscription unless the same endpoint was registered within the last day. A new
     * FCM token clears the registration time, so it is sent again.
     */
    suspend fun registerIfNeeded(session: SavedSession) = withContext(Dispatchers.IO) {
        val store = appContext.pushSubscriptionDataStore
        val prefs = store.data.first()
        val deviceId = DeviceIdStore(appContext).getOrCreate()
        val endpoint = pollEndpoint(deviceId)
        val registeredAt = prefs[KEY_REGISTERED_TIMESTAMP]?.toLongOrNull() ?: 0L
        // The skip fails when the base URL or device ID changes the endpoint, when no valid time
        // is stored (0), or when the difference is negative or at least a day. With the same
        // endpoint registered 23 hours ago it returns; 25 hours ago it posts again.
        if (prefs[KEY_ENDPOINT] == endpoint && System.currentTimeMillis() - registeredAt in 0 until REREGISTER_MS) {
            return@withContext
        }
        var p256dh = prefs[KEY_P256DH].orEmpty()
        var auth = prefs[KEY_AUTH].orEmpty()
        // Keys are reused once stored and are generated only when either half is missing; new keys
        // are kept only after the server accepts them.
        if (p256dh.isEmpty() || auth.isEmpty()) {
            val keys = PushSubscriptionCrypto.generateSubscriptionKeys()
            p256dh = keys.p256dh
            auth = keys.auth
        }
        // A token saved by saveFcmToken wins over a fresh lookup; null is passed on when neither
        // exists.
        val fcmToken = prefs[KEY_FCM_TOKEN] ?: FcmAvailability.currentTokenOrNull()
        val body = PushSubscribeRequest.toJson(session.userHash, endpoint, p256dh, auth, deviceId, fcmToken)
        val request = Request.Builder()
            .url("${FlowChatHttp.apiBaseUrl.trimEnd('/')}/$SUBSCRIBE_PATH")
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        httpClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // Success needs both a 2xx status and a JSON body with ok true; an unparseable body
            // counts as failure.
            val ok = response.isSuccessful && runCatching { JSONObject(text).optBoolean("ok") }.getOrDefault(false)
            if (!ok) throw ApiException("push_subscribe", "HTTP ${response.code}", response.code)
        }
        // State is written only after the post succeeded, so a failure leaves the old timestamp
        // and the next call tries again.
        store.edit {
            it[KEY_ENDPOINT] = endpoint
            it[KEY_P256DH] = p256dh
            it[KEY_AUTH] = auth
            it[KEY_REGISTERED_TIMESTAMP] = System.currentTimeMillis().toString()
            if (!fcmToken.isNullOrBlank()) it[KEY_FCM_TOKEN] = fcmToken
        }
    }

    companion object {
        private const val TAG = "WebPushSubscription"
        private const val SUBSCRIBE_PATH = "push_subscribe.php"
        const val POLL_PATH = "push_poll.php"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
         */
        private const val REREGISTER_MS = 24L * 60 * 60 * 1000

        /** The server queues pushes for this endpoint; [MobilePushPoller] fetches them. */
        fun pollEndpoint(deviceId: String): String =
            "${FlowChatHttp.apiBaseUrl.trimEnd('/')}/$POLL_PATH?device_id=$deviceId"

        suspend fun saveFcmToken(context: Context, token: String) {
            context.applicationContext.pushSubscriptionDataStore.edit {
                // Only a different token drops the timestamp; saving the same token again keeps
                // the one-day skip in force.
                if (it[KEY_FCM_TOKEN] != token) it.remove(KEY_REGISTERED_TIMESTAMP)
                it[KEY_FCM_TOKEN] = token
            }
        }

        /**
         * Returns 0 when no poll ID was saved.
         */
        internal suspend fun lastPollId(context: Context): Long =
            context.applicationContext.pushSubscriptionDataStore.data.first()[KEY_LAST_POLL_ID] ?: 0L

        internal suspend fun saveLastPollId(context: Context, id: Long) {
            context.applicationContext.pushSubscriptionDataStore.edit { it[KEY_LAST_POLL_ID] = id }
        }
    }
}
