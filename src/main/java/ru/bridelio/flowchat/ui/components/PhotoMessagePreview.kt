/*
 * Shows a chat photo or sticker preview driven by the state that ChatMediaRepository publishes for
 * a FlowChatDveImage key. PhotoMessagePreview builds that key, collects its state, asks the
 * repository to ensure the media, and sizes the frame. PhotoPreviewFrame chooses what to draw from
 * the state: a decoded local file for Ready, an error view with or without retry, or a loading
 * view, with an optional badge on top. CachedPhotoImage decodes the file through a Coil request
 * and falls back to the same loading and error views while it works. The frame creates one press
 * interaction source and hands it to the image's clickable, so pressing the image dims the whole
 * frame.
 */
package ru.bridelio.flowchat.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import coil.decode.BitmapFactoryDecoder
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Precision
import coil.size.Size
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatConnectionManager
import ru.bridelio.flowchat.data.ChatMediaRepository
import ru.bridelio.flowchat.data.ChatMediaUiState
import ru.bridelio.flowchat.data.DveMediaCache
import ru.bridelio.flowchat.data.FlowChatDveImage
import ru.bridelio.flowchat.data.PhotoDebug
import ru.bridelio.flowchat.data.PhotoPreviewLayout
import ru.bridelio.flowchat.data.WsConnectionState
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.FlowChatTokens
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Used when no chat client exists, so the collected connection state reads as Disconnected and
 * wsReady is false. The shown code never emits to this flow.
 */
private val OfflineWsState =
    MutableStateFlow<WsConnectionState>(WsConnectionState.Disconnected)

@Composable
fun PhotoMessagePreview(
    url: String,
    chatHash: String,
    messageHash: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    badge: String? = null,
    isSticker: Boolean = false,
    keepModifierSize: Boolean = false,
) {
    val appContext = LocalContext.current
    // Remembered per raw url, chat and message triple, so the trimmed key is rebuilt only when one
    // of those inputs changes. The effect below is keyed on this key.
    val image = remember(url, chatHash, messageHash) {
        FlowChatDveImage(
            url.trim(),
            chatHash.trim(),
            messageHash.trim(),
        )
    }
    val uiState by ChatMediaRepository.observe(image).collectAsState()
    // clientOrNull is read on every recomposition. If a client appears later, its connectionState
    // replaces the offline fallback flow on that pass.
    val wsState = ChatConnectionManager.clientOrNull()?.connectionState
        ?: OfflineWsState
    val connectionState by wsState.collectAsState()
    val wsReady = connectionState == WsConnectionState.Connected
    // The effect restarts when the key changes and also when wsReady flips. A switch from
    // disconnected to Connected therefore calls ensure again for the same image.
    LaunchedEffect(image, wsReady) {
        PhotoDebug.event(
            "PHOTO_BIND",
            messageHash = messageHash,
            mediaId = url,
            extra = "wsReady=$wsReady sticker=$isSticker",
        )
        ChatMediaRepository.ensure(appContext, image)
    }

    val ready = uiState as? ChatMediaUiState.Ready
    // The width-over-height ratio, for example 1200x800 gives 1.5. Until the state is Ready, or
    // when either dimension is zero or negative, the ratio falls back to 4:3 (about 1.333), so the
    // frame can resize once real dimensions arrive.
    val aspect =
        if (ready != null && ready.width > 0 && ready.height > 0) {
            ready.width.toFloat() / ready.height
        } else {
            4f / 3f
        }
    val shape =
        RoundedCornerShape(
            if (isSticker) FlowChatTokens.radiusXs else FlowChatTokens.radiusSm,
        )

    // Stickers always get a fixed 156dp square. They ignore keepModifierSize and the aspect ratio,
    // and the return skips the photo sizing path.
    if (isSticker) {
        PhotoPreviewFrame(
            modifier = modifier.size(156.dp),
            shape = shape,
            uiState = uiState,
            image = image,
            url = url,
            onClick = onClick,
            badge = badge,
            isSticker = true,
            messageHash = messageHash,
        )
        return
    }

    // With keepModifierSize the caller's modifier sets the size. Otherwise the width cap comes
    // from the screen width in dp and PhotoPreviewLayout turns it and the aspect into explicit
    // width and height.
    val frameModifier =
        if (keepModifierSize) {
            modifier
        } else {
            val config = LocalConfiguration.current
            val max = PhotoPreviewLayout.maxWidthFromScreen(config.screenWidthDp.toFloat())
            val (w, h) = PhotoPreviewLayout.sizeDp(max, aspect)
            modifier.width(w.dp).height(h.dp)
        }
    PhotoPreviewFrame(
        modifier = frameModifier,
        shape = shape,
        uiState = uiState,
        image = image,
        url = url,
        onClick = onClick,
        badge = badge,
        isSticker = false,
        messageHash = messageHash,
    )
}

@Composable
private fun PhotoPreviewFrame(
    modifier: Modifier,
    shape: RoundedCornerShape,
    uiState: ChatMediaUiState,
    image: FlowChatDveImage,
    url: String,
    messageHash: String,
    onClick: () -> Unit,
    badge: String?,
    isSticker: Boolean,
) {
    val context = LocalContext.current
    // Shared with CachedPhotoImage's clickable. Presses on the image drive the alpha change on
    // this frame.
    val pressInteraction = remember { MutableInteractionSource() }
    val pressed by pressInteraction.collectIsPressedAsState()

    // Alpha drops to 0.92 while pressed. Clip comes before background so the dark fill follows the
    // rounded corners, and stickers get no fill so their transparency shows through.
    Box(
        modifier =
            modifier
                .graphicsLayer { alpha = if (pressed) 0.92f else 1f }
                .clip(shape)
                .background(if (isSticker) Color.Transparent else Color(0xFF161616))
                .semantics {
                    // Uses context.getString because the semantics block is not a composable
                    // scope, so stringResource cannot be called there.
                    contentDescription =
                        context.getString(
                            if (isSticker) {
                                R.string.chats_sticker
                            } else {
                                R.string.chats_photo
                            },
                        )
                },
        contentAlignment = Alignment.TopStart,
    ) {
        // Ready draws the decoded file. Failed offers a retry, NotFound and Forbidden show a
        // permanent message with no retry, and Idle and Loading show the spinner.
        when (uiState) {
            is ChatMediaUiState.Ready -> {
                // The cache key is derived from the url rather than the file path. Renaming or
                // moving the cached file therefore does not change the Coil cache entry.
                CachedPhotoImage(
                    file = uiState.previewFile,
                    mime = uiState.mime,
                    cacheKey = DveMediaCache.keyHex(url),
                    contentDescription =
                        stringResource(
                            if (isSticker) {
                                R.string.chats_sticker
                            } else {
                                R.string.chats_photo
                            },
                        ),
                    onClick = onClick,
                    onRetry = { ChatMediaRepository.retry(context, image) },
                    isSticker = isSticker,
                    pressInteraction = pressInteraction,
                    messageHash = messageHash,
                    mediaId = url,
                )
            }

            is ChatMediaUiState.Failed ->
                PhotoPreviewError(
                    isSticker = isSticker,
                    onRetry = { ChatMediaRepository.retry(context, image) },
                )

            is ChatMediaUiState.NotFound, is ChatMediaUiState.Forbidden ->
                PhotoPreviewError(isSticker = isSticker, onRetry = null, permanent = true)

            ChatMediaUiState.Idle, is ChatMediaUiState.Loading ->
                PhotoPreviewLoading(isSticker = isSticker)
        }

        // Drawn after the content, so it stacks above the image in the Box, inset 6dp from the
        // top-end corner.
        if (badge != null) {
            Text(
                text = badge,
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .clip(RoundedCornerShape(FlowChatTokens.radiusXs))
                        .background(Color.Black.copy(alpha = 0.48f))
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
            )
        }
    }
}

@Composable
private fun CachedPhotoImage(
    file: File,
    mime: String,
    cacheKey: String,
    messageHash: String,
    mediaId: String,
    contentDescription: String,
    onClick: () -> Unit,
    onRetry: () -> Unit,
    isSticker: Boolean,
    pressInteraction: MutableInteractionSource,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val request =
        remember(file.absolutePath, file.length(), cacheKey, mime, isSticker) {
            PhotoDebug.event(
                "PHOTO_IMAGE_SOURCE",
                messageHash = messageHash,
                mediaId = mediaId,
                receivedSize = file.length(),
                mime = mime,
                cachePath = file.absolutePath,
            )
            // Both sides are bounded at 280dp converted to pixels, for example 770px at density
            // 2.75. The request below asks Coil for INEXACT precision against that square.
            val sizePx =
                with(density) { 280.dp.roundToPx() }
            // Hardware bitmaps are disabled and ARGB_8888 is requested, so decoding yields
            // software bitmaps. Sticker keys add an "-argb" suffix so they never share memory or
            // disk cache entries with a photo of the same url.
            ImageRequest.Builder(context)
                .data(file)
                .decoderFactory(BitmapFactoryDecoder.Factory())
                .allowHardware(false)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .precision(Precision.INEXACT)
                .size(Size(sizePx, sizePx))
                .memoryCacheKey(if (isSticker) "$cacheKey-argb" else cacheKey)
                .diskCacheKey(if (isSticker) "$cacheKey-argb" else cacheKey)
                .listener(
                    object : coil.request.ImageRequest.Listener {
                        override fun onSuccess(
                            request: ImageRequest,
                            result: SuccessResult,
                        ) {
                            // Logs only and does not change the UI. dataSource records whether
                            // Coil served the image from memory, disk or the file itself.
                            PhotoDebug.event(
                                "PHOTO_IMAGE_SUCCESS",
                                messageHash = messageHash,
                                mediaId = mediaId,
                                receivedSize = file.length(),
                                mime = mime,
                                cachePath = file.absolutePath,
                                extra = "source=${result.dataSource}",
                            )
                        }

                        override fun onError(
                            request: ImageRequest,
                            result: ErrorResult,
                        ) {
                            // When the throwable has no message, the logged error text is
                            // "decode". The visible error view comes from painter.state, not from
                            // this callback.
                            PhotoDebug.event(
                                "PHOTO_IMAGE_ERROR",
                                messageHash = messageHash,
                                mediaId = mediaId,
                                receivedSize = file.length(),
                                mime = mime,
                                cachePath = file.absolutePath,
                                error = result.throwable.message ?: "decode",
                            )
                        }
                    },
                )
                .build()
        }

    // The clickable has no indication, so there is no ripple. The only press feedback is the frame
    // alpha driven by the shared interaction source. Photos crop to fill the frame, while stickers
    // fit inside it.
    SubcomposeAsyncImage(
        model = request,
        contentDescription = contentDescription,
        modifier =
            Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = pressInteraction,
                    indication = null,
                    onClick = onClick,
                ),
        contentScale = if (isSticker) ContentScale.Fit else ContentScale.Crop,
    ) {
        // Any painter state other than Success or Error, such as Empty or Loading, shows the
        // spinner. On Error, the retry goes to the repository instead of re-running this request.
        when (painter.state) {
            is AsyncImagePainter.State.Success -> SubcomposeAsyncImageContent()
            is AsyncImagePainter.State.Error -> PhotoPreviewError(isSticker = isSticker, onRetry = onRetry)
            else -> PhotoPreviewLoading(isSticker)
        }
    }
}

@Composable
private fun PhotoPreviewLoading(isSticker: Boolean) {
    // Centered in the full frame, so the spinner and label sit mid-frame for both the 156dp
    // sticker square and a sized photo frame.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = FlowChatLightColors.primary,
            strokeWidth = 2.dp,
        )
        Text(
            text =
                stringResource(
                    if (isSticker) {
                        R.string.chats_sticker_loading
                    } else {
                        R.string.chats_photo_loading
                    },
                ),
            modifier = Modifier.padding(top = 8.dp),
            color = FlowChatLightColors.textMuted,
            fontSize = 12.sp,
            fontFamily = interFontFamily,
        )
    }
}

@Composable
private fun PhotoPreviewError(
    isSticker: Boolean,
    onRetry: (() -> Unit)?,
    permanent: Boolean = false,
) {
    // The 8dp padding keeps the message and button off the clipped rounded edges of the frame.
    Column(
        modifier = Modifier.fillMaxSize().padding(8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text =
                stringResource(
                    when {
                        // permanent is checked first, so NotFound and Forbidden show the
                        // unavailable text even for stickers.
                        permanent -> R.string.chats_media_unavailable
                        isSticker -> R.string.chats_sticker_error
                        else -> R.string.chats_photo_error
                    },
                ),
            color = FlowChatLightColors.textMuted,
            fontSize = 12.sp,
            fontFamily = interFontFamily,
        )
        // Retry needs both a callback and a non-permanent error. The permanent path also passes a
        // null callback, so either check alone hides the button there.
        if (onRetry != null && !permanent) {
            TextButton(onClick = onRetry) {
                Text(
                    stringResource(R.string.chats_media_retry),
                    color = FlowChatLightColors.primary,
                    fontFamily = interFontFamily,
                )
            }
        }
    }
}
