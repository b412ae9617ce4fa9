/*
 * Shows a full-screen, swipeable photo viewer in a dialog for the URLs held by a
 * FeedPhotoViewerState. FeedPhotoViewer clamps the start page, creates the pager, zoom and menu
 * state, and passes them to FeedPhotoViewerContent inside an edge-to-edge dialog. PhotoViewerPage
 * draws one image: it hands plain URLs straight to ZoomableImage, or asks ChatMediaRepository for
 * binary chat media and draws that media's load state. viewerDecodeSidePx caps decode size by
 * runtime, and PhotoViewerTopBar draws the close button and a one-item download menu.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatMediaRepository
import ru.bridelio.flowchat.data.ChatMediaUiState
import ru.bridelio.flowchat.data.FlowChatDveImage
import ru.bridelio.flowchat.data.FlowChatLegacyProfile
import ru.bridelio.flowchat.data.FlowChatMedia
import ru.bridelio.flowchat.ui.ProvideMediaViewerInsets
import ru.bridelio.flowchat.ui.TrackImmersiveChrome
import ru.bridelio.flowchat.ui.components.ZoomableImage
import ru.bridelio.flowchat.ui.mediaViewerTopChromePadding
import ru.bridelio.flowchat.ui.theme.interFontFamily

@Composable
fun FeedPhotoViewer(
    state: FeedPhotoViewerState,
    httpClient: OkHttpClient,
    onDismiss: () -> Unit,
    onDownloaded: () -> Unit = {},
    onDownloadError: (String) -> Unit = {},
) {
    val urls = state.urls
    // With no URLs the function returns before any state is remembered, so no dialog is shown.
    // This guard also keeps urls.lastIndex at zero or above for the clamp below.
    if (urls.isEmpty()) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both flags are passed down as MutableState objects rather than values, so the content can
    // read and write them.
    val menuExpanded = remember { mutableStateOf(false) }
    val pageZoomed = remember { mutableStateOf(false) }
    // This clamps a stale or bad index into range. For example, initialIndex 5 with 3 URLs becomes
    // 2, and -1 becomes 0.
    val startIndex = state.initialIndex.coerceIn(0, urls.lastIndex)
    val pagerState = rememberPagerState(initialPage = startIndex) { urls.size }

    // The effect is keyed on the current page, so it restarts on every page change and clears the
    // zoom flag left by the previous page.
    LaunchedEffect(pagerState.currentPage) {
        pageZoomed.value = false
    }
    TrackImmersiveChrome()
    // Turning off the platform width and decor fitting lets the dialog cover the whole screen.
    // Insets are then supplied by ProvideMediaViewerInsets inside it.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        ProvideMediaViewerInsets {
            FeedPhotoViewerContent(
                onDismiss = onDismiss,
                pagerState = pagerState,
                urls = urls,
                scope = scope,
                context = context,
                httpClient = httpClient,
                state = state,
                onDownloaded = onDownloaded,
                onDownloadError = onDownloadError,
                pageZoomedState = pageZoomed,
                menuOpenState = menuExpanded,
            )
        }
    }
}

/**
 * Another entry point for the same viewer that forwards every argument unchanged to
 * FeedPhotoViewer.
 */
@Composable
fun FlowChatPhotoViewer(
    state: FeedPhotoViewerState,
    httpClient: OkHttpClient,
    onDismiss: () -> Unit,
    onDownloaded: () -> Unit = {},
    onDownloadError: (String) -> Unit = {},
) {
    FeedPhotoViewer(
        state = state,
        httpClient = httpClient,
        onDismiss = onDismiss,
        onDownloaded = onDownloaded,
        onDownloadError = onDownloadError,
    )
}

@Composable
internal fun PhotoViewerPage(
    url: String,
    chatHash: String,
    messageHash: String,
    modifier: Modifier = Modifier,
    onZoomChanged: (Boolean) -> Unit,
    onTapDismiss: () -> Unit,
) {
    val appContext = LocalContext.current
    // Plain URLs go straight to the image loader; binary chat media is fetched through the repository.
    if (!FlowChatMedia.isWsBinaryChatMediaUrl(url) &&
        chatHash.isBlank()
    ) {
        // In this branch chatHash is blank, but it is still passed to coilModel together with
        // messageHash.
        ZoomableImage(
            model = FlowChatMedia.coilModel(url, chatHash, messageHash),
            modifier = modifier,
            maxDecodeSizePx = viewerDecodeSidePx(),
            onZoomChanged = onZoomChanged,
            onSwipeDismiss = onTapDismiss,
        )
        return
    }
    // Keyed on the raw arguments but built from trimmed ones. The same attachment instance then
    // keys the effect below, so `ensure` runs once per distinct url, chatHash and messageHash.
    val attachment = remember(url, chatHash, messageHash) {
        FlowChatDveImage(url = url.trim(), chatHash = chatHash.trim(), messageHash = messageHash.trim())
    }
    // The page recomposes each time the repository publishes a new state for this attachment.
    val mediaState by ChatMediaRepository.observe(attachment).collectAsState()
    // The fetch starts when the page enters composition and is cancelled if the attachment changes
    // or the page leaves composition.
    LaunchedEffect(attachment) {
        ChatMediaRepository.ensure(appContext, attachment)
    }
    // Only the preferred file is checked for existence and non-zero length. The fallback is used
    // unchecked; for example, on a non-legacy runtime a zero-byte file falls back to previewFile.
    when (val media = mediaState) {
        is ChatMediaUiState.Ready -> {
            // Legacy devices prefer the preview; others prefer the full file.
            val source: File = if (FlowChatLegacyProfile.isLegacyRuntime()) {
                when {
                    media.previewFile.isFile && media.previewFile.length() > 0L -> media.previewFile
                    else -> media.file
                }
            } else {
                when {
                    media.file.isFile && media.file.length() > 0L -> media.file
                    else -> media.previewFile
                }
            }
            ZoomableImage(
                model = source,
                modifier = modifier,
                maxDecodeSizePx = viewerDecodeSidePx(),
                onZoomChanged = onZoomChanged,
                onSwipeDismiss = onTapDismiss,
            )
        }
        is ChatMediaUiState.Failed -> {
            Box(modifier = modifier, contentAlignment = Alignment.Center) {
                // Tapping asks the repository to retry the same attachment. The page then redraws
                // from whatever state observe emits next.
                TextButton(onClick = {
                    ChatMediaRepository.retry(appContext, attachment)
                }) { Text(text = "↻", color = Color.White) }
            }
        }
        is ChatMediaUiState.Forbidden,
        is ChatMediaUiState.NotFound,
        -> {
            // Forbidden and NotFound share one fixed message and, unlike Failed, offer no retry.
            Box(modifier = modifier, contentAlignment = Alignment.Center) {
                Text(
                    text = stringResource(R.string.chats_media_unavailable),
                    color = Color.White,
                    fontFamily = interFontFamily,
                )
            }
        }
        // Idle and Loading look the same to the user: a small white spinner.
        ChatMediaUiState.Idle,
        is ChatMediaUiState.Loading,
        -> {
            Box(modifier = modifier, contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}

/**
 * Both ZoomableImage calls use this cap. On legacy runtimes the wallpaper size is raised to at
 * least 720, so 480 becomes 720 while 1080 stays 1080; other runtimes always get 2048.
 */
private fun viewerDecodeSidePx(): Int =
    if (FlowChatLegacyProfile.isLegacyRuntime()) {
        FlowChatLegacyProfile.wallpaperDecodeSidePx.coerceAtLeast(720)
    } else {
        2048
    }

/**
 * Draws the close button and overflow menu over the photo. The caller owns the menu's expanded
 * state: the ⋮ button asks for true and dismissing the menu asks for false. The download item
 * calls onDownload directly and does not close the menu itself, so any closing must come from
 * onDownload or the caller.
 */
@Composable
internal fun PhotoViewerTopBar(
    onDismiss: () -> Unit,
    menuExpanded: Boolean,
    onMenuExpandedChange: (Boolean) -> Unit,
    onDownload: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .mediaViewerTopChromePadding()
            .padding(8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        IconButton(
            onClick = onDismiss,
            modifier = Modifier.align(Alignment.TopStart),
        ) { Text(text = "✕", color = Color.White, fontSize = 20.sp) }
        // The nested Box anchors the dropdown to the ⋮ button at the top-end corner, not to the
        // full-width bar.
        Box(modifier = Modifier.align(Alignment.TopEnd)) {
            IconButton(onClick = { onMenuExpandedChange(true) }) {
                Text(text = "⋮", color = Color.White, fontSize = 22.sp)
            }
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { onMenuExpandedChange(false) },
            ) {
                DropdownMenuItem(
                    text = { Text(text = stringResource(R.string.photo_viewer_download)) },
                    onClick = onDownload,
                )
            }
        }
    }
}
