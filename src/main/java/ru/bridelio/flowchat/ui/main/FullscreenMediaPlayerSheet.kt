/*
 * Shows the shared FeedMusicPlayer state as a full-screen dialog with a track icon, the title,
 * previous and play/pause controls, elapsed and total time, a seek slider and, for chat voice and
 * audio, a speed button. The composable reads FeedMusicPlayer.state as Compose state and draws
 * nothing unless showFullscreen is set and a track exists. While playback runs it polls
 * syncProgress so the time and slider move. Every control calls back into FeedMusicPlayer, and
 * each close path calls setFullscreen(false); formatMs turns millisecond values into m:ss text.
 */
package ru.bridelio.flowchat.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.FeedMusicPlayer
import ru.bridelio.flowchat.data.PlaybackMediaKind
import ru.bridelio.flowchat.ui.EnableMediaViewerEdgeToEdge
import ru.bridelio.flowchat.ui.TrackImmersiveChrome
import ru.bridelio.flowchat.ui.components.swipeDownToDismiss
import ru.bridelio.flowchat.ui.mediaViewerChromePadding
import ru.bridelio.flowchat.ui.mediaViewerTopChromePadding
import ru.bridelio.flowchat.ui.theme.interFontFamily

@Composable
fun FullscreenMediaPlayerSheet() {
    // collectAsState recomposes this function on every new state value, and all checks below read
    // that value.
    val state by FeedMusicPlayer.state.collectAsState()
    // Returning before the effect and the dialog means that, while hidden, nothing is composed and
    // no polling loop is started.
    if (!state.showFullscreen) return

    // Even with showFullscreen set, a null track shows no sheet.
    val track = state.track ?: return

    // Keep the shown position in sync while playback runs
    LaunchedEffect(state.isPlaying) {
        // Changing isPlaying restarts the effect and cancels the old loop. The delegated state is
        // also read again on each pass, so a pause ends the loop at its next check. With a 300 ms
        // delay the position refreshes about three times a second.
        while (state.isPlaying) {
            FeedMusicPlayer.syncProgress()
            delay(300)
        }
    }

    // One lambda is shared by dialog dismissal, the back handler and the swipe-down gesture, so
    // all three close the sheet the same way.
    val dismiss = { FeedMusicPlayer.setFullscreen(false) }

    // Called in the host composition, outside the dialog window, while EnableMediaViewerEdgeToEdge
    // below runs inside the dialog's own content.
    TrackImmersiveChrome()

    // usePlatformDefaultWidth = false lets the dialog span the whole screen width, and
    // decorFitsSystemWindows = false lets its content draw behind the system bars.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        EnableMediaViewerEdgeToEdge()
        BackHandler(onBack = dismiss)
        Box(
            Modifier
                .fillMaxSize()
                .swipeDownToDismiss(onDismiss = dismiss)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFF1A0B2E),
                            Color(0xFF2E1065),
                            Color(0xFF4C1D95),
                        ),
                    ),
                ),
        ) {
            // The collapse button calls setFullscreen(false) directly, which has the same effect
            // as the shared dismiss lambda.
            IconButton(
                onClick = { FeedMusicPlayer.setFullscreen(false) },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .mediaViewerTopChromePadding()
                    .padding(12.dp),
            ) {
                    Icon(
                        Icons.Filled.KeyboardArrowDown,
                        contentDescription = stringResource(R.string.player_collapse),
                        tint = Color.White,
                    )
                }

            Column(
                Modifier
                    .fillMaxSize()
                    .mediaViewerChromePadding()
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The placeholder artwork uses a Mic icon for CHAT_VOICE and a MusicNote for every
                // other kind.
                Box(
                    Modifier
                        .size(120.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.White.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        when (track.kind) {
                            PlaybackMediaKind.CHAT_VOICE -> Icons.Filled.Mic
                            else -> Icons.Filled.MusicNote
                        },
                        contentDescription = null,
                        Modifier.size(56.dp),
                        tint = Color(0xFFDDD6FE),
                    )
                }
                Text(
                    track.title,
                    Modifier.padding(top = 24.dp),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = interFontFamily,
                    textAlign = TextAlign.Center,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )

                Row(
                    Modifier
                        .padding(top = 28.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The previous button is only composed when hasPrevious is true, and it stays
                    // disabled while switchingTrack is true.
                    if (state.hasPrevious) {
                        IconButton(
                            onClick = { FeedMusicPlayer.playPrevious() },
                            enabled = !state.switchingTrack,
                            modifier = Modifier.size(40.dp),
                        ) {
                            Icon(
                                Icons.Filled.SkipPrevious,
                                contentDescription = stringResource(R.string.player_prev),
                                tint = Color.White,
                                modifier = Modifier.size(32.dp),
                            )
                        }
                    }
                    // Shows the position from the last state value, which the polling loop above
                    // keeps moving.
                    Text(
                        formatMs(state.positionMs),
                        color = Color.White.copy(alpha = 0.75f),
                        fontSize = 13.sp,
                    )
                    // While playing, a tap pauses; otherwise it calls play with the current track,
                    // and the icon below follows the same isPlaying flag.
                    IconButton(
                        onClick = {
                            if (state.isPlaying) FeedMusicPlayer.pause()
                            else FeedMusicPlayer.play(track)
                        },
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.18f)),
                    ) {
                        Icon(
                            if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = null,
                            tint = Color.White,
                            modifier = Modifier.size(36.dp),
                        )
                    }
                    // A duration of zero or less is treated as unknown and shown as a dash.
                    Text(
                        if (state.durationMs > 0) formatMs(state.durationMs) else "—",
                        color = Color.White.copy(alpha = 0.75f),
                        fontSize = 13.sp,
                    )
                }

                // This is a fraction of the duration: 45 000 ms of 180 000 ms gives 0.25. An
                // unknown duration gives 0 instead of dividing by zero.
                val progress = if (state.durationMs > 0) {
                    state.positionMs.toFloat() / state.durationMs.toFloat()
                } else 0f
                // coerceIn clamps a position past the end, so 190 000 of 180 000 shows as 1.
                // onValueChange sends the 0..1 fraction to seekTo on every drag step, not only on
                // release.
                Slider(
                    value = progress.coerceIn(0f, 1f),
                    onValueChange = { FeedMusicPlayer.seekTo(it) },
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    colors = SliderDefaults.colors(
                        thumbColor = Color.White,
                        activeTrackColor = Color(0xFFA78BFA),
                        inactiveTrackColor = Color.White.copy(alpha = 0.25f),
                    ),
                )

                // The speed control appears only for CHAT_VOICE and CHAT_AUDIO tracks.
                if (track.kind == PlaybackMediaKind.CHAT_VOICE || track.kind == PlaybackMediaKind.CHAT_AUDIO) {
                    TextButton(
                        onClick = { FeedMusicPlayer.cyclePlaybackSpeed() },
                        modifier = Modifier.padding(top = 12.dp),
                    ) {
                        // The current playbackSpeed is passed as the argument to the
                        // player_speed_format string resource.
                        Text(
                            stringResource(R.string.player_speed_format, state.playbackSpeed),
                            color = Color(0xFFDDD6FE),
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = interFontFamily,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Turns milliseconds into minutes and seconds. Zero or negative input gives 0:00.
 */
private fun formatMs(ms: Long): String {
    if (ms <= 0L) return "0:00"
    // Integer division drops partial seconds, so 125 999 ms becomes 125 s and then 2:05.
    val s = ms / 1000
    // Minutes are never split into hours, so 3 723 000 ms shows as 62:03.
    val m = s / 60
    val sec = s % 60

    // %02d pads the seconds to two digits, for example 7 s shows as 0:07. String.format uses the
    // default locale.
    return "%d:%02d".format(m, sec)
}
