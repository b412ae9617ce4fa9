/*
 * Sends a chat's text and photos to another app through the system share chooser. If building or
 * launching that chooser throws, it falls back to a text-only chooser. The sharingExternal flag
 * stays true for the whole attempt, and onExternalShareDone runs only if some chooser was started.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.R

internal suspend fun shareExternal(
    onExternalShareDone: () -> Unit,
    sharingExternal: MutableState<Boolean>,
    sharePhotos: List<Pair<String, String>>,
    context: Context,
    shareChatHash: String,
    shareText: String,
) {
    // It is raised before any work, so the UI can show the share as in progress until the reset at
    // the end.
    sharingExternal.value = true
    val done = try {
        // With no photos, the URI lookup is skipped and only the text is shared.
        val photoUris = if (sharePhotos.isEmpty()) {
            emptyList()
        } else {
            resolveExternalSharePhotoUris(
                context,
                shareChatHash,
                sharePhotos,
            )
        }
        val intent = Intent.createChooser(
            buildExternalShareIntent(
                shareText,
                photoUris,
            ),
            context.getString(R.string.message_forward_share_external_title),
        ).apply {
            // Needed because startActivity is called on a plain Context, which may not be an
            // Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        true
    } catch (_: Throwable) {
        // Fall back to sharing the text alone when the full share fails
        if (shareText.isBlank()) {
            // Blank text leaves nothing to fall back on, so the share counts as not done.
            false
        } else {
            val fallback = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, shareText)
            }
            val chooser = Intent.createChooser(
                fallback,
                context.getString(R.string.message_forward_share_external_title),
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // If the fallback launch also fails, it is reported as not done rather than thrown.
            runCatching {
                context.startActivity(chooser)
                true
            }.getOrElse { false }
        }
    }
    if (done) {
        onExternalShareDone()
    }
    // Cleared after both the success path and the fallback path.
    sharingExternal.value = false
}
