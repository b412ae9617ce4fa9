/*
 * Shows a chat video attachment in its own activity. Callers use start, which packs the
 * attachment's fields and the message and chat hashes into intent extras. onCreate rebuilds the
 * attachment from those extras and passes it, with a new HTTP client and two callbacks, to
 * ChatVideoPlayerScreen. The screen changes window state only through applyFullscreen, which
 * switches orientation and system bar visibility together so the two stay in step. The activity
 * opens locked to portrait with visible bars.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import ru.bridelio.flowchat.data.ChatFileAttachment
import ru.bridelio.flowchat.data.FlowChatHttp
import ru.bridelio.flowchat.ui.findActivity

class ChatVideoPlayerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, and with the transparent dark bar styles below,
        // the player fills the whole window.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        applySystemBars(fullscreen = false)
        // With no usable URL there is nothing to play, so the activity closes before any content
        // is set.
        val attachment = readAttachment(intent) ?: run {
            finish()
            return
        }
        // Missing hashes become empty strings rather than null.
        val messageHash = intent.getStringExtra(EXTRA_MESSAGE_HASH).orEmpty()
        val chatHash = intent.getStringExtra(EXTRA_CHAT_HASH).orEmpty()
        // A new client is made each time onCreate runs, so a recreated activity does not reuse the
        // previous one.
        val client = FlowChatHttp.newClient()
        setContent {
            // Dismissing first restores portrait and visible bars, then finishes.
            ChatVideoPlayerScreen(
                file = attachment,
                messageHash = messageHash,
                httpClient = client,
                onDismiss = {
                    applyFullscreen(false)
                    finish()
                },
                onFullscreenChange = ::applyFullscreen,
                chatHash = chatHash,
            )
        }
    }

    fun applyFullscreen(enabled: Boolean) {
        // Fullscreen allows every orientation the user's rotation setting permits, and leaving it
        // locks the screen back to portrait.
        requestedOrientation = if (enabled) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        applySystemBars(fullscreen = enabled)
        // Makes the view tree dispatch insets again so layouts pick up the bars' new visibility.
        window.decorView.requestApplyInsets()
    }

    private fun applySystemBars(fullscreen: Boolean) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Hidden bars can be shown briefly with a swipe from the edge, without leaving fullscreen.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (fullscreen) {
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * These keys are shared by start and readAttachment, so renaming one on only one side breaks
     * the round trip.
     */
    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_MIME = "mime"
        private const val EXTRA_SIZE = "size"
        private const val EXTRA_IV = "iv"
        private const val EXTRA_KEY = "key"
        private const val EXTRA_GZIP = "gzip"
        private const val EXTRA_MESSAGE_HASH = "message_hash"
        private const val EXTRA_CHAT_HASH = "chat_hash"

        fun start(context: Context, file: ChatFileAttachment, messageHash: String, chatHash: String) {
            val intent = Intent(context, ChatVideoPlayerActivity::class.java).apply {
                putExtra(EXTRA_URL, file.url)
                putExtra(EXTRA_NAME, file.name)
                putExtra(EXTRA_MIME, file.mime)
                putExtra(EXTRA_SIZE, file.size)
                putExtra(EXTRA_IV, file.iv)
                putExtra(EXTRA_KEY, file.key)
                putExtra(EXTRA_GZIP, file.gzip)
                putExtra(EXTRA_MESSAGE_HASH, messageHash)
                putExtra(EXTRA_CHAT_HASH, chatHash)
                // When findActivity returns null, the launch is not from an activity context, and
                // Android then needs NEW_TASK to start an activity.
                if (context.findActivity() == null) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            context.startActivity(intent)
        }

        /**
         * Returns null only for a missing or blank URL. Every other field falls back to an empty
         * string, a size of 0 or gzip false.
         */
        private fun readAttachment(intent: Intent): ChatFileAttachment? {
            val url = intent.getStringExtra(EXTRA_URL)?.takeIf { it.isNotBlank() } ?: return null
            return ChatFileAttachment(
                url = url,
                name = intent.getStringExtra(EXTRA_NAME).orEmpty(),
                mime = intent.getStringExtra(EXTRA_MIME).orEmpty(),
                size = intent.getLongExtra(EXTRA_SIZE, 0L),
                iv = intent.getStringExtra(EXTRA_IV).orEmpty(),
                key = intent.getStringExtra(EXTRA_KEY).orEmpty(),
                gzip = intent.getBooleanExtra(EXTRA_GZIP, false),
            )
        }
    }
}
