/*
 * Turns launcher, push, share and browser intents into pending Compose state that MainActivityContent
 * reads,
 * and keeps the chat connection and push scheduling in step with foreground and background
 * changes. Both onCreate and onNewIntent pass each intent through the same absorb functions, and
 * each one only fills the fields it recognises. Every pending value carries a nanoTime tick so
 * that the same chat, post or user arriving twice still counts as a new event. MainActivityContent
 * clears a value once it has acted on it. onCreate restores cookies
 * and proxy settings and loads the saved session before setContent builds the themed UI.
 */
package ru.bridelio.flowchat

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.data.AppUpdateManager
import ru.bridelio.flowchat.data.ChatConnectionManager
import ru.bridelio.flowchat.data.ChatConnectionService
import ru.bridelio.flowchat.data.FlowChatAppState
import ru.bridelio.flowchat.data.FlowChatHttp
import ru.bridelio.flowchat.data.MobilePushAlarmScheduler
import ru.bridelio.flowchat.data.MobilePushWorker
import ru.bridelio.flowchat.data.SavedSession
import ru.bridelio.flowchat.data.SessionStore
import ru.bridelio.flowchat.data.YandexOAuthCoordinator
import ru.bridelio.flowchat.ui.login.YandexOAuthIntent
import ru.bridelio.flowchat.ui.qrlogin.QrLoginIntent

class MainActivity : ComponentActivity() {
    companion object {
        /**
         * Boolean extra which, when true, opens the app update dialog and clears its notification.
         */
        const val EXTRA_APP_UPDATE = "extra_app_update"
    }

    /**
     * Compose-observable fields, so assigning them from intent handlers recomposes MainActivityContent
     * with the new values.
     */
    internal var latestIntent by mutableStateOf<Intent?>(null)
    internal var openAppUpdateUi by mutableStateOf(false)
    internal var pendingOpenChat by mutableStateOf<PendingOpenChat?>(null)
    internal var pendingOpenUsername by mutableStateOf<PendingOpenUsername?>(null)
    internal var pendingOpenFeedPost by mutableStateOf<PendingOpenFeedPost?>(null)
    internal var deepLinkQrToken by mutableStateOf<String?>(null)
    internal var pendingSharedUris by mutableStateOf<List<android.net.Uri>>(emptyList())

    /**
     * Gathers shared content URIs from EXTRA_STREAM (one for ACTION_SEND, a list for
     * ACTION_SEND_MULTIPLE) and from clipData, which is read for any action. From Tiramisu the
     * typed getParcelable overloads are used; older releases use the deprecated untyped ones.
     */
    private fun absorbShareIntent(intent: Intent?) {
        intent ?: return
        val uris = when (intent.action) {
            Intent.ACTION_SEND -> buildList {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                }?.let(::add)
            }
            Intent.ACTION_SEND_MULTIPLE -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            }.orEmpty()
            else -> emptyList()
        } + intent.clipData?.let { clip ->
            (0 until clip.itemCount).mapNotNull { clip.getItemAt(it)?.uri }
        }.orEmpty()
        // An intent with no URIs leaves any earlier pending share untouched rather than clearing
        // it.
        if (uris.isNotEmpty()) {
            // A URI found in both EXTRA_STREAM and clipData is kept once; failures while granting
            // read permission are swallowed so one bad URI does not stop the rest.
            uris.distinct().forEach { uri ->
                runCatching { grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            }
            pendingSharedUris = uris.distinct()
        }
    }

    private fun absorbOpenChatIntent(intent: Intent?) {
        // Whitespace is trimmed and a blank hash is ignored, so it does not replace an already
        // pending chat.
        val id = intent?.getStringExtra("flowchat_open_chat_hash")?.trim().orEmpty()
        if (id.isNotEmpty()) {
            pendingOpenChat = PendingOpenChat(hash = id, id = System.nanoTime())
        }
    }

    private fun absorbQrDeepLink(intent: Intent?) {
        // Only a token that is present replaces deepLinkQrToken; applyDeepLinkQrToken sets it back
        // to null once handled.
        QrLoginIntent.extractToken(intent)?.let { token ->
            deepLinkQrToken = token
        }
    }

    private fun absorbYandexOAuthDeepLink(intent: Intent?) {
        // A parsed callback pair goes straight to the coordinator instead of into Compose state,
        // so it is delivered even before any UI exists.
        YandexOAuthIntent.parse(intent)?.let { (ticket, secret) ->
            YandexOAuthCoordinator.deliverCallback(ticket, secret)
        }
    }

    /**
     * Only ACTION_VIEW intents with data are handled, and the host is lowercased before matching.
     * Each branch returns after the first match, so at most one pending field is set per intent.
     */
    private fun absorbWebDeepLink(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        val data = intent.data ?: return
        val host = data.host?.lowercase(Locale.ROOT).orEmpty()
        if (host == "link.app.example") {
            // The u parameter may carry a leading @, which is dropped; for example u=@alice opens
            // alice.
            val username = data.getQueryParameter("u")?.trim()?.removePrefix("@").orEmpty()
            if (username.isNotEmpty()) {
                pendingOpenUsername = PendingOpenUsername(
                    username = username,
                    id = System.nanoTime()
                )
            }
            return
        }
        if (host == "post.app.example") {
            val hash = data.getQueryParameter("post")?.trim()?.lowercase(Locale.ROOT).orEmpty()
            // The post hash must be exactly 64 hex characters after lowercasing, so an uppercase
            // hash is accepted and a shorter one is ignored.
            if (Regex("^[a-f0-9]{64}$").matches(hash)) {
                pendingOpenFeedPost = PendingOpenFeedPost(postHash = hash, id = System.nanoTime())
            }
            return
        }
        // The remaining rules apply only to the listed site hosts; any other host is ignored.
        if (host !in listOf("site.example", "www.site.example", "app.example", "www.app.example", "web.app.example")) return
        val postHash = data.getQueryParameter("post")?.trim()?.lowercase(Locale.ROOT).orEmpty()
        // A valid post parameter takes priority over path-based routing on these hosts.
        if (Regex("^[a-f0-9]{64}$").matches(postHash)) {
            pendingOpenFeedPost = PendingOpenFeedPost(postHash = postHash, id = System.nanoTime())
            return
        }
        val segments = data.pathSegments.orEmpty()
        // Path segments are matched case-insensitively: /a/us/bob yields bob and /us/alice yields
        // alice, while a blank or missing next segment yields null.
        val aliasUsername = when {
            segments.size >= 2 && segments[0].equals("a", true) && segments[1].equals("us", true) -> segments.getOrNull(2)
            segments.isNotEmpty() && segments[0].equals("us", true) -> segments.getOrNull(1)
            else -> null
        }?.takeIf { it.isNotBlank() }
        if (aliasUsername != null) {
            pendingOpenUsername = PendingOpenUsername(
                username = aliasUsername.trim(),
                id = System.nanoTime()
            )
            return
        }
        // /a/chat?id=X opens chat X; without a non-blank id the code falls through to the group
        // and channel check below.
        if (segments.size >= 2 && segments[0].equals("a", true) && segments[1].equals("chat", true)) {
            val chatHash = data.getQueryParameter("id")?.trim().orEmpty()
            if (chatHash.isNotEmpty()) {
                pendingOpenChat = PendingOpenChat(hash = chatHash, id = System.nanoTime())
                return
            }
        }
        // group wins over channel; for example ?group=news&msgid=5 opens news with message id 5,
        // and msgid defaults to an empty string when absent.
        val channel = data.getQueryParameter("group")?.trim()
            ?: data.getQueryParameter("channel")?.trim()
            ?: ""
        if (channel.isNotEmpty()) {
            pendingOpenUsername = PendingOpenUsername(
                username = channel,
                id = System.nanoTime(),
                msgId = data.getQueryParameter("msgid")?.trim().orEmpty()
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // The foreground flag is set before any reconnect, so code that runs during the reconnect
        // sees the app as visible.
        FlowChatAppState.setForeground(true)
        // Any failure while reconnecting or starting the service is swallowed so onStart always
        // completes; nothing happens when the connection manager was never started.
        runCatching {
            if (ChatConnectionManager.isStarted()) {
                ChatConnectionManager.reconnectIfNeeded()
                ChatConnectionService.start(this)
            }
        }
    }

    override fun onStop() {
        // The app is marked as in the background first, and both push paths are then scheduled: an
        // alarm and an immediate worker run. Errors are swallowed, and super.onStop is called
        // last.
        FlowChatAppState.setForeground(false)
        runCatching {
            if (ChatConnectionManager.isStarted()) {
                ChatConnectionService.start(this)
            }
            MobilePushAlarmScheduler.schedule(applicationContext)
            MobilePushWorker.enqueueImmediate(applicationContext)
        }
        super.onStop()
    }

    private fun absorbAppUpdateIntent(intent: Intent?) {
        if (intent?.getBooleanExtra(EXTRA_APP_UPDATE, false) == true) {
            // The flag makes MainActivityContent open the update UI and is reset
            // once the dialog is shown.
            openAppUpdateUi = true
            AppUpdateManager.openDialog()
            AppUpdateManager.cancelNotification(applicationContext)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the new intent, and latestIntent passes it to
        // Compose.
        setIntent(intent)
        latestIntent = intent
        absorbOpenChatIntent(intent)
        absorbQrDeepLink(intent)
        absorbYandexOAuthDeepLink(intent)
        absorbAppUpdateIntent(intent)
        absorbShareIntent(intent)
        absorbWebDeepLink(intent)
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // All intent parsing happens before setContent, so the first composition already sees any
        // pending target.
        latestIntent = intent
        absorbOpenChatIntent(intent)
        absorbQrDeepLink(intent)
        absorbYandexOAuthDeepLink(intent)
        absorbAppUpdateIntent(intent)
        absorbShareIntent(intent)
        absorbWebDeepLink(intent)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.decorView.isFocusableInTouchMode = true
        window.decorView.requestFocus()

        val sessionStore = SessionStore(applicationContext)
        val appPreferences = AppPreferences(applicationContext)
        // Cookies are restored and the stored proxy applied with blocking calls, so both are in
        // place before bootstrapSession runs on the next line.
        runBlocking {
            sessionStore.restoreHttpCookies()
            FlowChatHttp.configureProxy(appPreferences.readProxySettingsOnce())
        }
        val initialSession: SavedSession? = runBlocking { readBootstrapSession(sessionStore) }
        setContent {
            Content(appPreferences, sessionStore, initialSession)
        }
    }

}
