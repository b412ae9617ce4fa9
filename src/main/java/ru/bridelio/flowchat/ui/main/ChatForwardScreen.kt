/*
 * Shows a full-screen dialog for forwarding to other chats or sharing outside the app, and
 * prepares the data for an external share. ChatForwardScreen holds the dialog state (selection
 * mode, selected hashes, external-share flag) and the filtered target list, and hands them to
 * ChatForwardScreenContent. resolveExternalSharePhotoUris downloads chat photos into a cache
 * folder on the IO dispatcher and returns content URIs. Those URIs match the photoUris parameter
 * of buildExternalShareIntent, which wraps them with the text in a send intent.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import java.io.File
import kotlin.io.copyTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.bridelio.flowchat.data.ChatAttachmentDownload
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.FlowChatMedia
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

@Composable
fun ChatForwardScreen(
    chats: List<ChatListItemUi>,
    currentChatHash: String? = null,
    shareText: String = "",
    shareChatHash: String = "",
    sharePhotos: List<Pair<String, String>> = emptyList(),
    onDismiss: () -> Unit,
    onExternalShareDone: () -> Unit = {},
    onPickChat: (ChatListItemUi) -> Unit,
    onSendToMany: (List<String>) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states are created here with remember and passed down as MutableState, so the content
    // reads and writes the same instances across recompositions.
    val sharingExternal: MutableState<Boolean> = remember { mutableStateOf(false) }
    val selectionMode: MutableState<Boolean> = remember { mutableStateOf(false) }
    val selected: MutableState<Set<String>> = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Every chat with a hash, except the one currently open
    val targets =
        remember(chats, currentChatHash) {
            // Both sides are trimmed, so " abc " still excludes chat "abc". A null current hash
            // becomes an empty string, which matches nothing because empty hashes are filtered out
            // anyway.
            val exclude = currentChatHash?.trim().orEmpty()
            chats.filter {
                val h = it.chatHash.trim()
                h.isNotEmpty() && h != exclude
            }
        }

    // Turning off the platform default width lets the Surface below fill the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), shape = RectangleShape, color = FlowChatLightColors.surfaceChat) {
            ChatForwardScreenContent(
                shareText = shareText,
                sharePhotos = sharePhotos,
                scope = scope,
                context = context,
                shareChatHash = shareChatHash,
                onExternalShareDone = onExternalShareDone,
                onDismiss = onDismiss,
                selectionMode = selectionMode,
                selected = selected,
                sharingExternal = sharingExternal,
                targets = targets,
                onPickChat = onPickChat,
                onSendToMany = onSendToMany,
            )
        }
    }
}

/**
 * Chooses the action by photo count. Zero photos gives a text/plain ACTION_SEND, one gives an
 * image ACTION_SEND with a single stream, and two or more give ACTION_SEND_MULTIPLE with a list.
 * Text is added only when it is not blank, so blank text with no photos yields an intent with no
 * extras.
 */
internal fun buildExternalShareIntent(text: String, photoUris: List<Uri>): Intent {
    return when {
        photoUris.isEmpty() ->
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                if (text.isNotBlank()) putExtra(Intent.EXTRA_TEXT, text)
            }
        photoUris.size == 1 ->
            Intent(Intent.ACTION_SEND).apply {
                type = "image/*"
                putExtra(Intent.EXTRA_STREAM, photoUris.first())
                if (text.isNotBlank()) putExtra(Intent.EXTRA_TEXT, text)
                // The read grant lets the receiving app open the FileProvider content URIs.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        else ->
            Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                type = "image/*"
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(photoUris))
                if (text.isNotBlank()) putExtra(Intent.EXTRA_TEXT, text)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
    }
}

internal suspend fun resolveExternalSharePhotoUris(
    context: android.content.Context,
    chatHash: String,
    photos: List<Pair<String, String>>,
): List<Uri> =
    withContext(Dispatchers.IO) {
        // Drops blank URLs, trims both parts and keeps only the first entry per URL. For example,
        // [("a ", "x"), ("a", "y")] becomes [("a", "x")].
        val withUrl =
            photos
                .mapNotNull { (url, name) ->
                    val u = url.trim()
                    if (u.isEmpty()) null else u to name.trim()
                }
                .distinctBy { it.first }
        if (withUrl.isEmpty()) return@withContext emptyList()
        val dir = File(context.cacheDir, "chat_downloads/share_external")
        dir.mkdirs()
        // Drop files left over from a previous share
        dir.listFiles()?.forEach { it.delete() }
        withUrl.mapIndexedNotNull { index, (url, name) ->
            if (!FlowChatMedia.isWsBinaryChatMediaUrl(url)) return@mapIndexedNotNull null
            val ext =
                when {
                    // The extension comes from a substring anywhere in the URL. ".png" is checked
                    // before ".webp", and anything else falls back to jpg.
                    url.contains(".png", ignoreCase = true) -> "png"
                    url.contains(".webp", ignoreCase = true) -> "webp"
                    else -> "jpg"
                }
            val out = File(dir, "photo_${index + 1}.$ext")
            // Any failure in the download, copy or URI lookup drops only this photo, not the whole
            // list.
            runCatching {
                val src = ChatAttachmentDownload.fetchChatImageFile(context, url, chatHash, name)
                src.copyTo(out, overwrite = true)
                // A missing or zero-length copy yields null, so that photo is left out.
                if (out.exists() && out.length() > 0L) {
                    // The authority is the package name plus ".fileprovider". If no provider
                    // covers this path, getUriForFile throws and runCatching drops the photo.
                    FileProvider.getUriForFile(
                        context,
                        context.packageName + ".fileprovider",
                        out,
                    )
                } else {
                    null
                }
            }.getOrNull()
        }
    }
