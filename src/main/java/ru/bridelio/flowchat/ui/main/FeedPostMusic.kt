/*
 * Renders a feed post's music attachment as a card with a cover, a play/pause button, the title,
 * an optional bookmark button and, only while this post's track is active, a position and duration
 * readout with a seek slider. The card reads per-post playback state from the shared
 * FeedMusicPlayer, selected by postHash. Taps and slider drags are sent back to that player, which
 * then emits new state. While playing, a polling coroutine asks the player to sync progress so the
 * slider keeps moving. formatMs turns millisecond values into the m:ss labels.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.FeedMusicPlaybackUi
import ru.bridelio.flowchat.data.FeedMusicPlayer
import ru.bridelio.flowchat.data.FeedMusicTrack
import ru.bridelio.flowchat.data.FeedMusicUi
import ru.bridelio.flowchat.ui.components.FlowChatAsyncImage
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

@Composable
fun FeedPostMusicBlock(
    postHash: String,
    music: FeedMusicUi,
    onBookmarkClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Keyed on postHash, so the flow is created once per post and is replaced if this composable
    // is reused for a different post; without the key the card could keep showing another post's
    // playback.
    val playbackFlow = remember(postHash) { FeedMusicPlayer.playbackUi(postHash) }
    // Until the flow emits, the card renders from a default-constructed FeedMusicPlaybackUi.
    val ui by playbackFlow.collectAsState(FeedMusicPlaybackUi())
    val isActive = ui.isActiveForPlaybackId
    val isPlaying = ui.isPlaying
    // Rebuilt on every recomposition from the current music data, with postHash in two argument
    // positions, so a toggle always sends this post's current url, title and cover.
    val track = FeedMusicTrack(music.url, music.title, postHash, music.coverUrl, postHash)

    // Poll the player's progress while this track is playing.
    LaunchedEffect(isPlaying) {
        // isPlaying is a captured val and never changes inside this coroutine, so the loop only
        // ends when LaunchedEffect cancels it at delay, either because isPlaying changed or
        // because the card left composition; when isPlaying is false the body never runs.
        while (isPlaying) {
            FeedMusicPlayer.syncProgress()
            // At 400 ms, progress is synced at most about 2.5 times per second while playing.
            delay(400)
        }
    }

    // The durationMs check avoids dividing by zero while the duration is still unknown; for
    // example 30000 / 120000 gives 0.25.
    val progress = if (isActive && ui.durationMs > 0) {
        ui.positionMs.toFloat() / ui.durationMs
    } else {
        0f
    }

    // The border uses the primary colour while this post's track is active and the muted border
    // colour otherwise.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(FlowChatLightColors.hoverBg.copy(alpha = 0.55f))
            .border(
                1.dp,
                if (isActive) FlowChatLightColors.primary.copy(alpha = 0.45f) else FlowChatLightColors.border.copy(alpha = 0.7f),
                RoundedCornerShape(10.dp),
            )
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The cover and the play button share one 52 dp box; the button is declared second, so it
        // is drawn on top, centred on the cover.
        Box(modifier = Modifier.size(52.dp), contentAlignment = Alignment.Center) {
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(FlowChatLightColors.primary.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                // A blank cover URL falls back to a music-note icon on the tinted background.
                if (music.coverUrl.isNotBlank()) {
                    FlowChatAsyncImage(
                        music.coverUrl,
                        null,
                        Modifier.fillMaxSize(),
                        ContentScale.Crop,
                    )
                } else {
                    Icon(
                        Icons.Filled.MusicNote,
                        null,
                        Modifier.size(28.dp),
                        tint = FlowChatLightColors.primary,
                    )
                }
            }
            // The same button both starts and pauses; FeedMusicPlayer.toggle decides which from
            // its own state.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(FlowChatLightColors.primary.copy(alpha = 0.92f))
                    .clickable { FeedMusicPlayer.toggle(track) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    null,
                    Modifier.size(20.dp),
                    tint = Color.White,
                )
            }
        }
        // weight(1f) gives the text column all width left over after the cover and the optional
        // bookmark button.
        Column(Modifier.weight(1f)) {
            Text(
                text = music.title,
                color = FlowChatLightColors.textDark,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Inactive cards show only the title, so the time labels and slider never belong to
            // another post's track.
            if (isActive) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        formatMs(ui.positionMs),
                        color = FlowChatLightColors.textMuted,
                        fontSize = 11.sp,
                        fontFamily = interFontFamily,
                    )
                    // The value is clamped because a stale position can briefly exceed the
                    // duration. onValueChange sends the slider's 0–1 fraction to seekTo on every
                    // drag step, not only on release.
                    Slider(
                        value = progress.coerceIn(0f, 1f),
                        onValueChange = { FeedMusicPlayer.seekTo(it) },
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 4.dp),
                        colors = SliderDefaults.colors(
                            thumbColor = FlowChatLightColors.primary,
                            activeTrackColor = FlowChatLightColors.primary,
                            inactiveTrackColor = FlowChatLightColors.border,
                        ),
                    )
                    // An em dash is shown instead of 0:00 while the duration is still unknown.
                    Text(
                        if (ui.durationMs > 0) formatMs(ui.durationMs) else "—",
                        color = FlowChatLightColors.textMuted,
                        fontSize = 11.sp,
                        fontFamily = interFontFamily,
                    )
                }
            }
        }
        // The bookmark button appears only when a handler is given; its content description
        // switches between the saved and save strings.
        if (onBookmarkClick != null) {
            IconButton(onClick = onBookmarkClick, modifier = Modifier.size(36.dp)) {
                Icon(
                    if (music.isSaved) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                    stringResource(if (music.isSaved) R.string.feed_music_saved else R.string.feed_music_save),
                    Modifier.size(22.dp),
                    tint = if (music.isSaved) FlowChatLightColors.primary else FlowChatLightColors.textMuted,
                )
            }
        }
    }
}

/**
 * Whole seconds are split into minutes and seconds, and minutes are never rolled into hours. For
 * example, 125400 ms gives 2:05, 3725000 ms gives 62:05, and negative input is clamped to 0:00.
 */
private fun formatMs(ms: Long): String {
    val totalSec = (ms / 1000).coerceAtLeast(0)
    val m = totalSec / 60
    val s = totalSec % 60
    return "%d:%02d".format(m, s)
}
