/*
 * Shows a compact bar for the track held by FeedMusicPlayer, and shows nothing when no track is
 * set. It collects the player's shared state and polls progress while playback runs. From that
 * state it derives a progress fraction, a spinning cover and a subtitle chosen by track kind. User
 * actions go back to FeedMusicPlayer: play or pause, dismiss by button or upward swipe, and
 * fullscreen by tapping the title area.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.FeedMusicPlayer
import ru.bridelio.flowchat.data.PlaybackMediaKind
import ru.bridelio.flowchat.ui.components.FlowChatAsyncImage
import ru.bridelio.flowchat.ui.components.LocalReducedMotion
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

@Composable
fun GlobalMediaPlayerBar(modifier: Modifier = Modifier) {
    // collectAsState recomposes the bar on every new state the player emits, so every read of
    // state below sees the latest value.
    val state by FeedMusicPlayer.state.collectAsState()
    // Returning before any layout is emitted means the bar takes no space while nothing is loaded.
    val track = state.track ?: return
    val reducedMotion = LocalReducedMotion.current
    // Accumulated vertical drag in pixels since the gesture began; negative values mean the finger
    // moved up.
    var dragOffset by remember { mutableFloatStateOf(0f) }
    val playing = state.isPlaying
    // Keyed on playing, so the effect restarts when playback starts and is cancelled when it
    // stops. The loop rereads state.isPlaying on each pass and calls syncProgress every 400 ms
    // until the player reports it is not playing.
    LaunchedEffect(playing) {
        while (state.isPlaying) {
            FeedMusicPlayer.syncProgress()
            delay(400)
        }
    }
    // The guard avoids dividing by a zero duration, which would give NaN. For example, positionMs
    // 30000 and durationMs 120000 give 0.25, while a duration of 0 gives 0.
    val progress = if (state.durationMs > 0L) {
        state.positionMs.toFloat() / state.durationMs.toFloat()
    } else {
        0f
    }
    // The transition runs for as long as the bar is shown; the rotation is only applied when
    // playing and reduced motion is off.
    val infinite = rememberInfiniteTransition(label = "coverSpin")
    // One full turn every 9 s. Linear easing keeps the speed steady, and Restart jumps
    // from 360 back to 0, which looks identical.
    val spin by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(9000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "spin",
    )
    // The when has no else branch, so it must cover every PlaybackMediaKind value.
    val subtitle = when (track.kind) {
        PlaybackMediaKind.CHAT_VOICE -> stringResource(R.string.global_player_voice)
        PlaybackMediaKind.CHAT_AUDIO -> stringResource(R.string.global_player_audio)
        PlaybackMediaKind.FEED -> stringResource(R.string.feed_music_now_playing)
    }
    // Because translationY is capped at 0, the bar only follows upward drags, and downward drags
    // leave it in place.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .graphicsLayer { translationY = dragOffset.coerceAtMost(0f) }
            .pointerInput(Unit) {
                // The handlers read and write dragOffset through its state, so keying pointerInput
                // on Unit does not leave them reading a stale offset. The -72 threshold is in raw
                // pixels, not dp. Dragging up 100 px ends at -100 and dismisses, while dragging up
                // 50 px snaps back to 0.
                detectVerticalDragGestures(
                    onDragEnd = {
                        // Swiping the bar up far enough dismisses the player
                        if (dragOffset < -72f) FeedMusicPlayer.dismiss()
                        dragOffset = 0f
                    },
                    onVerticalDrag = { _, delta -> dragOffset += delta },
                )
            }
            .background(FlowChatLightColors.surface),
    ) {
        // The value is clamped because a position past the reported duration would give a fraction
        // above 1.
        LinearProgressIndicator(
            progress = { progress.coerceIn(0f, 1f) },
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp),
            color = FlowChatLightColors.primary,
            trackColor = FlowChatLightColors.border.copy(alpha = 0.2f),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(FlowChatLightColors.hoverBg),
                contentAlignment = Alignment.Center,
            ) {
                // Rotation is dropped when paused or when reduced motion is requested, so the
                // cover sits still at its normal angle.
                val spinMod = if (playing && !reducedMotion) {
                    Modifier.rotate(spin)
                } else {
                    Modifier
                }
                when {
                    // A non-blank cover URL wins over the kind check, so a voice item with a cover
                    // shows the image. Only this image takes spinMod; the fallback icons never
                    // rotate.
                    track.coverUrl.isNotBlank() -> FlowChatAsyncImage(
                        model = track.coverUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .then(spinMod),
                        contentScale = ContentScale.Crop,
                    )
                    // Voice items without a cover get a microphone icon, and every other kind gets
                    // a music note.
                    track.kind == PlaybackMediaKind.CHAT_VOICE ->
                        Icon(
                            Icons.Filled.Mic,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = FlowChatLightColors.primary,
                        )
                    else ->
                        Icon(
                            Icons.Filled.MusicNote,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = FlowChatLightColors.primary,
                        )
                }
            }
            // weight(1f) gives the text column all width left after the cover and the two buttons,
            // so long titles shrink instead of pushing the buttons out.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable {
                        // Tapping the title area asks the player to switch to fullscreen; this bar
                        // does not hide itself.
                        FeedMusicPlayer.setFullscreen(true)
                    },
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = track.title,
                    color = FlowChatLightColors.textDark,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = interFontFamily,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The subtitle has no line limit, unlike the title.
                Text(
                    text = subtitle,
                    color = FlowChatLightColors.textMuted,
                    fontSize = 11.sp,
                    fontFamily = interFontFamily,
                )
            }
            // Pausing needs no argument, but resuming passes the current track back to play.
            IconButton(
                onClick = {
                    if (state.isPlaying) FeedMusicPlayer.pause() else FeedMusicPlayer.play(track)
                },
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(FlowChatLightColors.primary.copy(alpha = 0.12f)),
            ) {
                // The icon follows the same state.isPlaying check as the click handler, so it
                // always shows the action the tap will take.
                Icon(
                    imageVector = if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = FlowChatLightColors.primary,
                )
            }
            // Does the same as an upward swipe past the threshold.
            IconButton(
                onClick = { FeedMusicPlayer.dismiss() },
                modifier = Modifier.size(36.dp),
            ) {
                // Only the close icon has a content description; the other icons pass null.
                Icon(
                    Icons.Filled.Close,
                    contentDescription = stringResource(R.string.mini_player_close),
                    modifier = Modifier.size(18.dp),
                    tint = FlowChatLightColors.textMuted,
                )
            }
        }
    }
}
