/*
 * Shows a full-screen viewer for an encrypted chat video. The attachment is downloaded and
 * decrypted into a cache file on the IO dispatcher while a progress bar is shown. The file is then
 * handed to one ExoPlayer that lives as long as the screen. That player is displayed in a
 * PlayerView whose transparent overlay turns taps into controller toggles, and double taps on the
 * left or right half into seeks through seekVideoBy. Each double tap also produces a hint that
 * VideoSeekHintOverlay animates. Fullscreen state flows from the view's button into Compose state
 * and out to the caller, and both back and the close button leave fullscreen before dismissing.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.annotation.OptIn
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.ViewCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatAttachmentCrypto
import ru.bridelio.flowchat.data.ChatFileAttachment
import ru.bridelio.flowchat.data.ChatVideoThumb
import ru.bridelio.flowchat.media.VIDEO_SEEK_STEP_MS
import ru.bridelio.flowchat.media.clampVideoSeekPosition
import ru.bridelio.flowchat.ui.ProvideMediaViewerInsets
import ru.bridelio.flowchat.ui.applyMediaControllerWindowInsets
import ru.bridelio.flowchat.ui.mediaViewerTopChromePadding
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * A blank chatHash is passed on to decryption as null, so callers that have no chat hash can omit
 * it.
 */
@Composable
fun ChatVideoPlayerScreen(
    file: ChatFileAttachment,
    messageHash: String,
    httpClient: OkHttpClient,
    onDismiss: () -> Unit,
    onFullscreenChange: (Boolean) -> Unit,
    chatHash: String = "",
) {
    val context = LocalContext.current
    var loading by remember { mutableStateOf(true) }
    var progress by remember { mutableFloatStateOf(0f) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var videoFile by remember { mutableStateOf<File?>(null) }
    var isFullscreen by remember { mutableStateOf(false) }
    var seekHint by remember { mutableStateOf<VideoSeekHint?>(null) }
    // Bumped on every double tap and stored in each hint, so two taps in a row in the same
    // direction still carry different values for the overlay to react to.
    var seekHintSeq by remember { mutableStateOf(0) }

    // Remembered so recompositions reuse one player. With playWhenReady set, playback begins as
    // soon as preparation completes.
    val player = remember {
        ExoPlayer.Builder(context).build().apply {
            playWhenReady = true
        }
    }

    // Runs only when the screen leaves composition, which is the single place the player is
    // released.
    DisposableEffect(Unit) {
        onDispose {
            player.release()
        }
    }

    // If the URL, message hash or chat hash changes, the running download is cancelled and the
    // state is reset. Setting videoFile to null also disposes the playback effect below, stopping
    // the old video before the new one loads.
    LaunchedEffect(file.url, messageHash, chatHash) {
        loading = true
        errorMessage = null
        progress = 0f
        videoFile = null
        // runCatching also traps coroutine cancellation, so the failure branch rethrows
        // CancellationException instead of reporting it as an error.
        val result = runCatching {
            withContext(Dispatchers.IO) {
                // The cache key is built from the file and message hash. The progress callback
                // feeds the fraction shown by the progress bar.
                ChatAttachmentCrypto.decryptFileToCacheFile(
                    httpClient = httpClient,
                    cacheDir = ChatVideoThumb.cacheDir(context),
                    file = file,
                    messageHash = messageHash,
                    chatHash = chatHash.takeIf { it.isNotBlank() },
                    cacheKey = ChatVideoThumb.cacheKey(file, messageHash),
                    onDownloadProgress = { progress = it },
                )
            }
        }
        result
            .onSuccess { decrypted ->
                videoFile = decrypted
                loading = false
            }
            .onFailure { e ->
                if (e is CancellationException) throw e
                // An exception without a message falls back to the localized generic video error
                // text.
                errorMessage = e.message ?: context.getString(R.string.chats_video_error)
                loading = false
            }
    }

    // Keyed on the decrypted file. A non-null file is set as the media item by its file URI,
    // prepared and played. Disposal on any change or exit stops playback and clears the item, so
    // the player never keeps a stale video.
    DisposableEffect(videoFile) {
        val video = videoFile
        if (video != null) {
            player.setMediaItem(MediaItem.fromUri(video.toURI().toString()))
            player.prepare()
            player.play()
        }
        onDispose {
            player.stop()
            player.clearMediaItems()
        }
    }

    // Every fullscreen value is reported to the caller. Disposal reports false only if the screen
    // was fullscreen, so leaving while fullscreen restores the caller. A switch from true to false
    // therefore reports false twice.
    DisposableEffect(isFullscreen) {
        onFullscreenChange(isFullscreen)
        onDispose {
            if (isFullscreen) {
                onFullscreenChange(false)
            }
        }
    }

    // The first back press while fullscreen only exits fullscreen, and a second press dismisses
    // the viewer.
    BackHandler {
        if (isFullscreen) {
            isFullscreen = false
        } else {
            onDismiss()
        }
    }

    ProvideMediaViewerInsets {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // An error takes precedence over the loading state. The video branch is reached only
            // once a decrypted file exists.
            when {
                errorMessage != null -> {
                    Text(
                        text = errorMessage ?: stringResource(R.string.chats_video_error),
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.White,
                        fontFamily = interFontFamily,
                    )
                }
                loading || videoFile == null -> {
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(color = Color.White)
                        // A progress of 0 means no fraction has been reported yet, so text
                        // replaces the bar. Otherwise 0.437 is shown as 43%, because toInt
                        // truncates.
                        if (progress > 0f) {
                            LinearProgressIndicator(
                                progress = { progress.coerceIn(0f, 1f) },
                                modifier = Modifier
                                    .fillMaxWidth(0.6f)
                                    .padding(horizontal = 24.dp),
                                color = Color.White,
                                trackColor = Color.White.copy(alpha = 0.25f),
                            )
                            Text(
                                text = "${(progress * 100).toInt()}%",
                                color = Color.White.copy(alpha = 0.85f),
                                fontSize = 13.sp,
                                fontFamily = interFontFamily,
                            )
                        } else {
                            Text(
                                text = stringResource(R.string.chats_video_loading),
                                color = Color.White.copy(alpha = 0.85f),
                                fontSize = 13.sp,
                                fontFamily = interFontFamily,
                            )
                        }
                    }
                }
                else -> {
                    // The factory builds the view once. The update block runs on recomposition and
                    // re-syncs the player, the fullscreen button icon and the window insets with
                    // the current state.
                    AndroidView(
                        factory = { ctx ->
                            createChatVideoPlayerView(
                                context = ctx,
                                player = player,
                                onFullscreenChange = { isFullscreen = it },
                                onSeekHint = { rewind ->
                                    seekHintSeq += 1
                                    seekHint = VideoSeekHint(rewind, seekHintSeq)
                                },
                            )
                        },
                        modifier = Modifier.fillMaxSize(),
                        update = { playerView ->
                            playerView.player = player
                            playerView.setFullscreenButtonState(isFullscreen)
                            ViewCompat.requestApplyInsets(playerView)
                        },
                    )
                    // Drawn above the player view inside the same Box, centred over the video.
                    VideoSeekHintOverlay(
                        hint = seekHint,
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
            }
            // Mirrors the back handler: close exits fullscreen first and dismisses only when not
            // fullscreen.
            IconButton(
                onClick = {
                    if (isFullscreen) {
                        isFullscreen = false
                    } else {
                        onDismiss()
                    }
                },
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .mediaViewerTopChromePadding()
                    .padding(8.dp),
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = null,
                    tint = Color.White,
                )
            }
        }
    }
}

/**
 * Flashes a short forward or rewind badge whenever a new hint value arrives.
 */
@Composable
private fun VideoSeekHintOverlay(
    hint: VideoSeekHint?,
    modifier: Modifier = Modifier,
) {
    var visible by remember { mutableStateOf(false) }
    var shown by remember { mutableStateOf<VideoSeekHint?>(null) }

    // Each new hint restarts this effect and cancels the pending delay, so rapid taps keep the
    // badge up for 700 ms after the last tap. A null hint hides the badge immediately.
    LaunchedEffect(hint) {
        if (hint == null) {
            visible = false
            return@LaunchedEffect
        }
        // Kept apart from the hint parameter so the exit animation still draws the last hint after
        // visible turns false.
        shown = hint
        visible = true
        delay(700)
        visible = false
    }

    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn() + scaleIn(initialScale = 0.88f),
        exit = fadeOut() + scaleOut(targetScale = 0.96f),
    ) {
        val activeHint = shown
        // A missing hint is treated as forward.
        val isRewind = activeHint?.rewind == true
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Color.Black.copy(alpha = 0.62f))
                .padding(horizontal = 18.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The rewind icon precedes the label and the forward icon follows it, so each arrow
            // points in the direction of the seek.
            if (isRewind) {
                Icon(
                    imageVector = Icons.Filled.Replay10,
                    contentDescription = null,
                    tint = Color.White,
                )
            }
            Text(
                text = stringResource(
                    if (isRewind) R.string.chats_video_seek_rewind else R.string.chats_video_seek_forward
                ),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
            )
            if (!isRewind) {
                Icon(
                    imageVector = Icons.Filled.Forward10,
                    contentDescription = null,
                    tint = Color.White,
                )
            }
        }
    }
}

/**
 * Creates the PlayerView with its controller settings, fullscreen callback and a touch overlay
 * that handles taps and double taps itself.
 */
@OptIn(UnstableApi::class)
private fun createChatVideoPlayerView(
    context: Context,
    player: ExoPlayer,
    onFullscreenChange: (Boolean) -> Unit,
    onSeekHint: (rewind: Boolean) -> Unit,
): PlayerView =
    PlayerView(context).apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
        this.player = player
        useController = true
        // The controller auto-hides after 4000 ms. Hide-on-touch is off because single taps are
        // handled by the gesture detector.
        controllerShowTimeoutMs = 4000
        controllerHideOnTouch = false
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        setShowNextButton(false)
        setShowPreviousButton(false)
        setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        clipToPadding = false
        clipChildren = false
        keepScreenOn = true
        applyMediaControllerWindowInsets()
        // Passes the new fullscreen flag from the built-in button into Compose state, which in
        // turn notifies the caller.
        setFullscreenButtonClickListener { isFullscreen -> onFullscreenChange(isFullscreen) }

        val detector = GestureDetector(
            context,
            object : GestureDetector.SimpleOnGestureListener() {
                // Returning true on down is what lets GestureDetector track the rest of the
                // gesture and recognise double taps.
                override fun onDown(e: MotionEvent): Boolean = true

                override fun onDoubleTap(e: MotionEvent): Boolean {
                    // Splits the view at its horizontal midpoint. On a 1080 px wide view, a tap at
                    // x = 300 is below 540, so it rewinds.
                    val rewind = e.x < width / 2f
                    seekVideoBy(player, if (rewind) -VIDEO_SEEK_STEP_MS else VIDEO_SEEK_STEP_MS)
                    onSeekHint(rewind)
                    return true
                }

                // Fires only after the double-tap timeout passes without a second tap, so the
                // first tap of a double tap does not toggle the controller.
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    if (isControllerFullyVisible) hideController() else showController()
                    return true
                }
            },
        )
        // Transparent layer that routes all touches to the gesture detector.
        val overlayHost = overlayFrameLayout ?: this
        overlayHost.addView(
            View(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                )
                isClickable = true
                // Every event goes to the detector and is reported as consumed by this view.
                setOnTouchListener { _, event ->
                    detector.onTouchEvent(event)
                    true
                }
            },
        )
    }

/**
 * Seeks the player by a signed offset in milliseconds, with the position bounded by
 * clampVideoSeekPosition.
 */
private fun seekVideoBy(player: Player, deltaMs: Long) {
    // An idle player has nothing prepared to seek in, so the gesture is ignored.
    if (player.playbackState == Player.STATE_IDLE) return
    val target = clampVideoSeekPosition(player.currentPosition, deltaMs, player.duration)
    // Skips the seek when clamping leaves the position unchanged, for example when a seek cannot
    // move any further.
    if (target != player.currentPosition) {
        player.seekTo(target)
    }
}
