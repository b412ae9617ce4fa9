/*
 * Draws the in-chat call UI from a single CallUiState snapshot: a compact bar to return to the
 * call and a full-screen overlay. Both take their caption from callStatusLine. Neither changes any
 * state; every tap is handed out through a callback, so the caller has to feed a new state back in
 * before anything on screen changes. The overlay stacks full-screen remote video, a small local
 * preview and a centred avatar with pulsing rings, and it picks the bottom controls by call phase.
 * The two video surfaces each build a WebRTC SurfaceViewRenderer, set it up with ChatCallManager's
 * shared EGL context, register it as that manager's sink and release it when they leave
 * composition.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.CallPhase
import ru.bridelio.flowchat.data.CallUiState
import ru.bridelio.flowchat.data.ChatCallManager
import ru.bridelio.flowchat.ui.components.FlowChatAsyncImage
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * A tap anywhere on the bar calls onExpand, but the trailing IconButton handles its own click, so
 * a tap on it calls only onHangup.
 */
@Composable
fun ChatCallMiniBar(
    state: ru.bridelio.flowchat.data.CallUiState,
    onExpand: () -> Unit,
    onHangup: () -> Unit,
) {
    val statusLine = callStatusLine(state)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(0.dp))
            .background(
                Brush.horizontalGradient(
                    listOf(
                        Color(0xFF4C1D95),
                        Color(0xFF1E293B),
                    ),
                ),
            )
            .clickable(onClick = onExpand)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CallPeerAvatar(state, 40.dp)
        // The weight gives the text column all the leftover width, which keeps the hangup button
        // at the trailing edge however long the peer name is.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = state.peerName,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
            )
            Text(
                text = statusLine,
                color = Color.White.copy(alpha = 0.75f),
                fontSize = 12.sp,
                fontFamily = interFontFamily,
            )
        }
        IconButton(onClick = onHangup) {
            Icon(Icons.Filled.CallEnd, contentDescription = null, tint = Color.White)
        }
    }
}

/**
 * Full-screen call layout driven only by state. Which buttons appear depends on phase, micMuted,
 * speakerOn, isVideo and the two video flags, and each button just invokes its callback.
 */
@Composable
fun ChatCallOverlay(
    state: ru.bridelio.flowchat.data.CallUiState,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onHangup: () -> Unit,
    onMinimize: () -> Unit,
    onToggleMic: () -> Unit,
    onToggleVideo: () -> Unit,
    onToggleSpeaker: () -> Unit,
) {
    // Both animations share this transition and the same 1400 ms reversing tween, so they move in
    // step. At the start the scale is 1 and the alpha 0.45, and after 1400 ms they reach 1.22 and
    // 0.12, so the rings fade as they grow. The transition keeps running even in phases where the
    // rings are not drawn.
    val transition = rememberInfiniteTransition(label = "callPulse")
    val ringScale by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.22f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "ringScale",
    )
    val ringAlpha by transition.animateFloat(
        initialValue = 0.45f,
        targetValue = 0.12f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "ringAlpha",
    )
    val statusLine = callStatusLine(state)
    // Only Connecting and Active count as live. This flag gates the top-left minimize button, the
    // secondary control row and the extra spacing above the hangup circle.
    val isLive = state.phase == CallPhase.Active || state.phase == CallPhase.Connecting

    // Box children are drawn in the order they are declared: remote video at the bottom, then the
    // local preview, the minimize button and finally the centred content column on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF1E0B36),
                        Color(0xFF0F172A),
                        Color(0xFF1A1028),
                    ),
                ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The remote surface exists only while hasRemoteVideo is true. When the flag drops, the
        // surface leaves composition and its renderer is released.
        if (state.hasRemoteVideo) {
            RemoteVideoSurface(Modifier.fillMaxSize())
        }
        if (state.hasLocalVideo) {
            // Padding comes before size, so the 110×150 dp preview tile sits 64 dp below the top
            // and 16 dp in from the end, and the clip rounds only the tile itself.
            LocalVideoSurface(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 64.dp, end = 16.dp)
                    .size(width = 110.dp, height = 150.dp)
                    .clip(RoundedCornerShape(16.dp)),
            )
        }
        // This shortcut shares onMinimize with the last button in the secondary row, so while live
        // the same action can be reached from either place.
        if (isLive) {
            IconButton(
                onClick = onMinimize,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(12.dp),
            ) {
                Icon(
                    Icons.Filled.FullscreenExit,
                    contentDescription = null,
                    tint = Color.White,
                )
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp, vertical = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The weighted column takes all the height the action panel does not use and centres
            // the avatar, name and status inside it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // When remote video fills the background, the camera icon, avatar and rings are
                // hidden, but the name and status text are still drawn over the video.
                if (!state.hasRemoteVideo) {
                    if (state.isVideo) {
                        Icon(
                            Icons.Filled.Videocam,
                            contentDescription = null,
                            modifier = Modifier
                                .padding(bottom = 12.dp)
                                .size(28.dp),
                            tint = Color.White.copy(alpha = 0.7f),
                        )
                    }
                    Box(
                        modifier = Modifier,
                        contentAlignment = Alignment.Center,
                    ) {
                        // The rings show in every phase except Active, including Connecting and
                        // Ended. The outer ring grows from 200 to 244 dp. The inner one uses
                        // (ringScale + 1) / 2, which runs from 1 to 1.11, so it grows from 168 to
                        // about 186.5 dp at 85% of the outer alpha (0.45 becomes about 0.38). The
                        // scale changes only drawing, so the Box is still laid out at 200 dp.
                        if (state.phase != CallPhase.Active) {
                            Box(
                                modifier = Modifier
                                    .size(200.dp)
                                    .scale(ringScale)
                                    .clip(CircleShape)
                                    .background(Color(0xFF7C3AED).copy(alpha = ringAlpha)),
                            )
                            Box(
                                modifier = Modifier
                                    .size(168.dp)
                                    .scale((ringScale + 1f) / 2f)
                                    .clip(CircleShape)
                                    .background(Color(0xFF5B21B6).copy(alpha = ringAlpha * 0.85f)),
                            )
                        }
                        // Declared after the rings so the 132 dp avatar is drawn over them,
                        // centred in the 200 dp box.
                        CallPeerAvatar(state, 132.dp)
                    }
                }
                Text(
                    text = state.peerName,
                    color = Color.White,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = interFontFamily,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 28.dp),
                )
                Text(
                    text = statusLine,
                    color = Color.White.copy(alpha = 0.72f),
                    fontSize = 15.sp,
                    fontFamily = interFontFamily,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }

            // Action panel: controls depend on the call phase.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 28.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Incoming and OutgoingRinging get their own panels, and Connecting, Active and
                // Ended all fall into the else branch.
                when (state.phase) {
                    CallPhase.Incoming -> {
                        // The two 72 dp circles are centred 20 dp apart. Their labels sit in a
                        // separate SpaceEvenly row, so the labels are spread across the full width
                        // rather than placed under each circle, in the same order: decline, then
                        // accept.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(
                                20.dp,
                                Alignment.CenterHorizontally,
                            ),
                            verticalAlignment = Alignment.Top,
                        ) {
                            CallActionCircle(
                                onClick = onReject,
                                color = Color(0xFFDC2626),
                                icon = { Icon(Icons.Filled.CallEnd, null, tint = Color.White) },
                            )
                            CallActionCircle(
                                onClick = onAccept,
                                color = Color(0xFF22C55E),
                                icon = { Icon(Icons.Filled.Call, null, tint = Color.White) },
                            )
                        }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 16.dp),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(
                                stringResource(R.string.calls_decline),
                                color = Color.White.copy(alpha = 0.65f),
                                fontSize = 13.sp,
                                fontFamily = interFontFamily,
                            )
                            Text(
                                stringResource(R.string.calls_accept),
                                color = Color.White.copy(alpha = 0.65f),
                                fontSize = 13.sp,
                                fontFamily = interFontFamily,
                            )
                        }
                    }
                    // While the peer's side is ringing, hanging up is the only action offered.
                    CallPhase.OutgoingRinging -> {
                        CallActionCircle(
                            onClick = onHangup,
                            color = Color(0xFFDC2626),
                            icon = { Icon(Icons.Filled.CallEnd, null, tint = Color.White) },
                        )
                        Text(
                            stringResource(R.string.calls_hangup),
                            color = Color.White.copy(alpha = 0.65f),
                            fontSize = 13.sp,
                            fontFamily = interFontFamily,
                            modifier = Modifier.padding(top = 12.dp),
                        )
                    }
                    else -> {
                        // In the else branch only Connecting and Active show the mic, speaker,
                        // video and minimize row. Ended shows only the hangup circle, with no top
                        // padding.
                        if (isLive) {
                            // Secondary controls row — mic, speaker, video, minimize.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceEvenly,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // micMuted sets this button's label string, its icon and its
                                // background, which is red while muted and translucent white
                                // otherwise.
                                CallControlButton(
                                    label = if (state.micMuted) {
                                        stringResource(R.string.calls_mic_on)
                                    } else {
                                        stringResource(R.string.calls_mic_off)
                                    },
                                    bg = if (state.micMuted) Color(0xFFDC2626) else Color.White.copy(alpha = 0.14f),
                                    onClick = onToggleMic,
                                    icon = {
                                        Icon(
                                            if (state.micMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                                            null,
                                            tint = Color.White,
                                            modifier = Modifier.size(26.dp),
                                        )
                                    },
                                )
                                // speakerOn turns the background purple and switches between the
                                // loudspeaker icon and the hearing icon.
                                CallControlButton(
                                    label = if (state.speakerOn) {
                                        stringResource(R.string.calls_speaker_off)
                                    } else {
                                        stringResource(R.string.calls_speaker_on)
                                    },
                                    bg = if (state.speakerOn) Color(0xFF7C3AED) else Color.White.copy(alpha = 0.14f),
                                    onClick = onToggleSpeaker,
                                    icon = {
                                        Icon(
                                            if (state.speakerOn) Icons.Filled.VolumeUp else Icons.Filled.Hearing,
                                            null,
                                            tint = Color.White,
                                            modifier = Modifier.size(26.dp),
                                        )
                                    },
                                )
                                // This button follows state.isVideo, not hasLocalVideo, so it can
                                // show as on before any local preview exists.
                                CallControlButton(
                                    label = if (state.isVideo) {
                                        stringResource(R.string.calls_video_on)
                                    } else {
                                        stringResource(R.string.calls_video_enable)
                                    },
                                    bg = if (state.isVideo) Color(0xFF7C3AED) else Color.White.copy(alpha = 0.14f),
                                    onClick = onToggleVideo,
                                    icon = {
                                        Icon(
                                            if (state.isVideo) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                                            null,
                                            tint = Color.White,
                                            modifier = Modifier.size(26.dp),
                                        )
                                    },
                                )
                                CallControlButton(
                                    label = stringResource(R.string.calls_minimize),
                                    bg = Color.White.copy(alpha = 0.14f),
                                    onClick = onMinimize,
                                    icon = {
                                        Icon(Icons.Filled.FullscreenExit, null, tint = Color.White)
                                    },
                                )
                            }
                        }
                        // Hangup — primary action with label below.
                        CallActionCircle(
                            onClick = onHangup,
                            color = Color(0xFFDC2626),
                            icon = { Icon(Icons.Filled.CallEnd, null, tint = Color.White) },
                            modifier = Modifier.padding(top = if (isLive) 28.dp else 0.dp),
                        )
                        // The same hangup string resource is used as in the OutgoingRinging
                        // branch, so the two panels read the same.
                        Text(
                            stringResource(R.string.calls_hangup),
                            color = Color.White.copy(alpha = 0.65f),
                            fontSize = 13.sp,
                            fontFamily = interFontFamily,
                            modifier = Modifier.padding(top = 12.dp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun callStatusLine(state: ru.bridelio.flowchat.data.CallUiState): String =
    when (state.phase) {
        CallPhase.Incoming -> if (state.isVideo) {
            stringResource(R.string.calls_incoming_video)
        } else {
            stringResource(R.string.calls_incoming_audio)
        }
        CallPhase.OutgoingRinging -> if (state.isVideo) {
            stringResource(R.string.calls_video)
        } else {
            stringResource(R.string.calls_audio)
        }
        CallPhase.Connecting -> stringResource(R.string.calls_connecting)
        CallPhase.Active -> {
            // A duration of zero or below falls back to the plain video or audio label, so
            // formatCallDuration is only ever given positive values.
            if (state.durationSec > 0) {
                val fmt = formatCallDuration(state.durationSec)
                if (state.isVideo) {
                    "Видеозвонок · $fmt"
                } else {
                    "Аудиозвонок · $fmt"
                }
            } else if (state.isVideo) {
                stringResource(R.string.calls_video)
            } else {
                stringResource(R.string.calls_audio)
            }
        }
        CallPhase.Ended -> stringResource(R.string.calls_ended)
    }

/**
 * Splits seconds into minutes and zero-padded seconds: 75 gives "1:15", 5 gives "0:05" and 3725
 * gives "62:05", because minutes never roll over into hours.
 */
private fun formatCallDuration(sec: Int): String {
    val m = sec / 60
    val s = sec % 60
    return if (m > 0) "$m:${s.toString().padStart(2, '0')}" else "0:${s.toString().padStart(2, '0')}"
}

/**
 * A 60 dp circular button with a small label under it. The clip comes before the background, so
 * the fill is round and not square.
 */
@Composable
private fun CallControlButton(
    label: String,
    bg: Color,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .size(60.dp)
                .clip(CircleShape)
                .background(bg),
        ) { icon() }
        Text(
            label,
            color = Color.White.copy(alpha = 0.65f),
            fontSize = 11.sp,
            fontFamily = interFontFamily,
            modifier = Modifier.padding(top = 6.dp),
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The renderer is kept across recompositions and rebuilt only if the Context changes. It is set up
 * only when ChatCallManager has an EGL context, and any exception from init is swallowed, so the
 * view can still be shown without having been set up.
 */
@Composable
private fun RemoteVideoSurface(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val renderer = remember(ctx) {
        SurfaceViewRenderer(ctx).apply {
            ChatCallManager.eglBaseContext()?.let { base ->
                runCatching { init(base, null) }
            }
            setMirror(false)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        }
    }
    // Keyed on the renderer, this effect registers the view as the remote sink once and releases
    // it when the surface leaves composition or a new renderer replaces it.
    DisposableEffect(renderer) {
        ChatCallManager.setRemoteVideoSink(renderer)
        onDispose { renderer.release() }
    }
    // The factory returns the remembered view instead of building a new one, so AndroidView hosts
    // the same instance that was set up and registered as the sink.
    AndroidView(factory = { renderer }, modifier = modifier)
}

@Composable
private fun LocalVideoSurface(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val renderer = remember(ctx) {
        SurfaceViewRenderer(ctx).apply {
            ChatCallManager.eglBaseContext()?.let { base ->
                runCatching { init(base, null) }
            }
            // The local preview is mirrored while the remote view is not. setZOrderMediaOverlay
            // lifts this SurfaceView above the full-screen remote SurfaceView, which would
            // otherwise hide it.
            setMirror(true)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            setZOrderMediaOverlay(true)
        }
    }
    DisposableEffect(renderer) {
        ChatCallManager.setLocalVideoSink(renderer)
        onDispose { renderer.release() }
    }
    AndroidView(factory = { renderer }, modifier = modifier)
}

/**
 * An unparsable peerAvatarColor makes parseColor throw, and runCatching turns that into the
 * default purple. A non-blank URL shows the image cropped to the circle. Otherwise the uppercased
 * letters are drawn at 32% of the diameter, which is 12.8 sp in the 40 dp mini bar and about 42 sp
 * in the 132 dp overlay avatar.
 */
@Composable
private fun CallPeerAvatar(state: ru.bridelio.flowchat.data.CallUiState, size: Dp) {
    val bg = runCatching {
        Color(android.graphics.Color.parseColor(state.peerAvatarColor))
    }.getOrDefault(Color(0xFF7C3AED))
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        if (state.peerAvatarUrl.isNotBlank()) {
            FlowChatAsyncImage(
                model = state.peerAvatarUrl,
                contentDescription = state.peerName,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(
                state.peerAvatarLetters.uppercase(),
                color = Color.White,
                fontSize = (size.value * 0.32f).sp,
                fontWeight = FontWeight.Bold,
                fontFamily = interFontFamily,
            )
        }
    }
}

/**
 * The caller's modifier goes first, so any padding it carries lands outside the 72 dp circle. The
 * hangup circle's 28 dp top padding therefore adds space above the red disc without shrinking it.
 */
@Composable
private fun CallActionCircle(
    onClick: () -> Unit,
    color: Color,
    icon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    IconButton(
        onClick = onClick,
        modifier = modifier
            .size(72.dp)
            .clip(CircleShape)
            .background(color),
    ) {
        icon()
    }
}
