/*
 * Draws a Bluetooth chat with the single connected nearby peer, plus an invite banner and a
 * message bubble shared by both. `NearbyChatScreen` gets the controller once and collects its UI
 * state and the repository's active messages. When the connected peer id changes, it sets the chat
 * peer and opens a repository conversation for that peer. Stored messages are shown when there are
 * any; otherwise the controller's live lines are turned into `NearbyMessage` values, so every row
 * goes through `NearbyMessageBubble`. Sending passes the shared draft state to
 * `sendNearbyChatMessage`, and the controller's chat-open flag is set only while the screen is in
 * composition.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.nearby.NearbyDeliveryState
import ru.bridelio.flowchat.data.nearby.NearbyMessage
import ru.bridelio.flowchat.transport.ble.BleExperimentalController
import ru.bridelio.flowchat.transport.ble.NearbyChatLine
import ru.bridelio.flowchat.transport.ble.NearbyConnectionPhase
import ru.bridelio.flowchat.transport.ble.NearbyPeerProfile
import ru.bridelio.flowchat.ui.theme.FlowChatColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Accent colour for icons, initials, cursor and badge text; it is `internal` so other files in the
 * module can use it, unlike the outgoing bubble colour below.
 */
internal val NearbyAccent = Color(0xFF14B8A6)
/**
 * Background of outgoing bubbles only; `NearbyMessageBubble` pairs it with white text regardless
 * of theme.
 */
private val NearbyBubbleOut = Color(0xFF0F766E)

@Composable
fun NearbyChatScreen(
    snackbarHostState: SnackbarHostState,
    onBack: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Inside `remember`, the controller is fetched once for as long as this screen stays composed,
    // not on every recomposition.
    val controller = remember { BleExperimentalController.get(context) }
    val ui by controller.uiState.collectAsState()
    // The repository is read from the controller captured above and is kept for the life of the
    // composition.
    val repo = remember { controller.messagesRepo }
    val messages by repo.activeMessages.collectAsState()
    // The draft is held as a `MutableState` object as well as a delegated `var`. That way
    // `sendNearbyChatMessage` can get the state itself and change the field from its coroutine
    // after this composition has moved on.
    val draftState = remember { mutableStateOf("") }
    var draft by draftState
    val listState = rememberLazyListState()
    val dark = FlowChatColors.isDark
    val surfaceChat = FlowChatColors.surfaceChat
    val surface = FlowChatColors.surface
    val textDark = FlowChatColors.textDark
    val textMuted = FlowChatColors.textMuted
    // The same colour serves as the input background and as the background of incoming bubbles.
    val inputBackground = if (dark) FlowChatColors.surfaceFloating else Color(0xFFE8EEF4)

    // Keyed on `Unit`, this effect runs once when the screen enters composition, and `onDispose`
    // clears the flag when it leaves. `setChatOpen(true)` and `setChatOpen(false)` therefore
    // always come in pairs.
    DisposableEffect(Unit) {
        controller.setChatOpen(true)
        onDispose { controller.setChatOpen(false) }
    }

    // This restarts each time the connected peer id changes. A null or blank id becomes an empty
    // string and is skipped, so a disconnect calls nothing on the controller or the repository.
    LaunchedEffect(ui.connectedPeerId) {
        val peerId = ui.connectedPeerId.orEmpty()
        if (peerId.isNotBlank()) {
            controller.setChatPeer(peerId)
            // Null peer fields are passed as empty strings, so the repository never receives null
            // for name, username, hash or key.
            val conversation = repo.getOrCreateConversation(
                peerId,
                ui.connectedPeerName.orEmpty(),
                ui.connectedPeerUsername.orEmpty(),
                ui.connectedPeerUserHash.orEmpty(),
                ui.connectedPeerIdentityKeyB64.orEmpty(),
            )
            // `openConversation` takes the conversation id returned by the repository, not the
            // peer id.
            repo.openConversation(conversation.nearbyConversationId)
        }
    }

    // Until the repository has stored messages, show the controller's live chat lines.
    val displayMessages = if (messages.isNotEmpty()) messages else ui.messages.map { line ->
        NearbyMessage(
            messageId = line.messageId,
            nearbyConversationId = "",
            senderDeviceId = if (line.outgoing) ui.localEphemeralId else ui.connectedPeerId.orEmpty(),
            recipientDeviceId = if (line.outgoing) ui.connectedPeerId.orEmpty() else ui.localEphemeralId,
            text = line.text,
            timestampMs = line.timestampMs,
            outgoing = line.outgoing,
            state = when {
                // `failed` is checked before `delivered`, so a line flagged as both shows
                // `FAILED`. An outgoing line gets the local ephemeral id as sender and the peer id
                // as recipient; an incoming line gets them the other way round. The conversation
                // id is left empty because these rows are never stored.
                line.failed -> NearbyDeliveryState.FAILED
                line.delivered -> NearbyDeliveryState.DELIVERED
                else -> NearbyDeliveryState.SENDING
            },
            encrypted = line.encrypted,
        )
    }

    // Keyed on the count, not the list, so a change in delivery state does not scroll. Going from
    // 5 to 6 messages scrolls to index 5, and so does switching from live lines to stored messages
    // when the count differs.
    LaunchedEffect(displayMessages.size) {
        if (displayMessages.isNotEmpty()) {
            listState.animateScrollToItem(displayMessages.lastIndex)
        }
    }

    // The profile is rebuilt from the current UI state on every recomposition, so the title
    // follows renames without any extra state.
    val profile = NearbyPeerProfile(
        ui.connectedPeerId.orEmpty(),
        ui.connectedPeerName.orEmpty(),
        ui.connectedPeerUsername.orEmpty(),
    )
    val peerTitle = profile.title
    // Only letters and digits count. A title of "anna-maria" filters to "annamaria", takes "an"
    // and shows "AN". A title that is empty or only punctuation falls back to "NB".
    val initials = peerTitle.filter { it.isLetterOrDigit() }.take(2).uppercase().ifBlank { "NB" }

    // The background is applied before the status bar, IME and navigation bar padding, so the chat
    // colour also fills behind those insets.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(surfaceChat)
            .statusBarsPadding()
            .imePadding()
            .navigationBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(surface)
                .padding(vertical = 8.dp, horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back control is a plain arrow glyph with no content description, and it only
            // calls `onBack`.
            IconButton(onClick = onBack) {
                Text("←")
            }
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(NearbyAccent.copy(alpha = 0.2f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = initials,
                    color = NearbyAccent,
                    fontFamily = interFontFamily,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp,
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp, end = 10.dp),
            ) {
                Text(
                    text = peerTitle,
                    color = textDark,
                    fontFamily = interFontFamily,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Outlined.Bluetooth,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = NearbyAccent,
                    )
                    // The " · ● Nearby" suffix is appended only in the `Ready` phase. It is a
                    // literal string, unlike the localised badge before it.
                    Text(
                        text = " " + stringResource(R.string.nearby_chat_badge) +
                            if (ui.phase == NearbyConnectionPhase.Ready) " · ● Nearby" else "",
                        color = NearbyAccent,
                        fontFamily = interFontFamily,
                        fontSize = 12.sp,
                    )
                    // Only one leading "@" is removed, so "@anna" and "anna" both render as " ·
                    // @anna", and a blank username adds nothing.
                    val username = profile.username.removePrefix("@")
                    if (username.isNotBlank()) {
                        Text(
                            text = " · @$username",
                            color = textMuted,
                            fontFamily = interFontFamily,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The separator and lock icon appear only while the controller reports the
                    // session as encrypted.
                    if (ui.sessionEncrypted) {
                        Text(
                            text = " · ",
                            color = textMuted,
                            fontSize = 12.sp,
                        )
                        Icon(
                            imageVector = Icons.Outlined.Lock,
                            contentDescription = null,
                            modifier = Modifier.size(11.dp),
                            tint = NearbyAccent,
                        )
                    }
                }
            }
        }

        // The not-connected placeholder needs both a phase other than `Ready` and an empty list.
        // Once any message exists, the list stays visible after a disconnect.
        if (ui.phase != NearbyConnectionPhase.Ready && displayMessages.isEmpty()) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.nearby_chat_not_connected),
                    color = textMuted,
                    fontFamily = interFontFamily,
                    fontSize = 14.sp,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Message ids must be unique within `displayMessages`, because `LazyColumn` does
                // not accept duplicate keys.
                items(displayMessages, key = { it.messageId }) { message ->
                    NearbyMessageBubble(message, inputBackground, textDark, textMuted)
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(surface)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Typing is allowed only in the `Ready` phase. An edit that would push the text past
            // 160 characters is dropped whole, so a long paste leaves the earlier draft unchanged
            // rather than cutting it short.
            BasicTextField(
                value = draft,
                // Nearby messages are capped at 160 characters.
                onValueChange = { if (it.length <= 160) draft = it },
                modifier = Modifier
                    .weight(1f)
                    .background(inputBackground, RoundedCornerShape(20.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                textStyle = TextStyle(
                    color = textDark,
                    fontSize = 15.sp,
                    fontFamily = interFontFamily,
                ),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                cursorBrush = SolidColor(NearbyAccent),
                enabled = ui.phase == NearbyConnectionPhase.Ready,
                decorationBox = { inner ->
                    if (draft.isEmpty()) {
                        // The hint is drawn before `inner()`, so the cursor and field sit on top
                        // of it, and it disappears as soon as one character is typed.
                        Text(
                            text = stringResource(R.string.nearby_compose_hint),
                            color = textMuted,
                            fontFamily = interFontFamily,
                            fontSize = 15.sp,
                        )
                    }
                    inner()
                },
            )
            // The button is enabled under a looser rule than the field. It needs a non-blank draft
            // and either the `Ready` phase or a known peer id, so a draft typed earlier can still
            // be sent while a peer id remains but the phase has left `Ready`.
            IconButton(
                onClick = {
                    val text = draft.trim()
                    if (text.isNotEmpty()) {
                        // The trimmed text is sent, and the draft is cleared only after
                        // sendMessage returns. Until then the text stays in the field; a send
                        // that fails for want of a peer or route keeps it for a retry.
                        scope.launch {
                            // `draftState` is passed, not `draft`, because the function that
                            // clears the field runs after this click handler has returned.
                            sendNearbyChatMessage(controller, text, snackbarHostState, context, draftState)
                        }
                    }
                },
                enabled = draft.isNotBlank() && (ui.phase == NearbyConnectionPhase.Ready || ui.connectedPeerId != null),
            ) {
                // The tint mirrors the enabled rule only as far as the draft goes: a
                // whitespace-only draft shows muted.
                Icon(
                    imageVector = Icons.Outlined.Send,
                    contentDescription = stringResource(R.string.nearby_send),
                    tint = if (draft.isNotBlank()) NearbyAccent else textMuted,
                )
            }
        }
    }
}

/**
 * Shows a dismissible strip announcing a nearby peer. Both actions are left to the caller through
 * `onOpen` and `onDismiss`.
 */
@Composable
fun NearbyInviteBanner(
    peerTitle: String,
    peerUsername: String,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The leading "@" is stripped before trimming, so "@anna " becomes "anna" and a blank username
    // leaves the subtitle as the title alone.
    val user = peerUsername.removePrefix("@").trim()
    // The accent tint is stronger in the dark theme (0.22 alpha) than in the light one (0.14), so
    // the strip stands out against both backgrounds.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(NearbyAccent.copy(alpha = if (FlowChatColors.isDark) 0.22f else 0.14f))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.Bluetooth,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = NearbyAccent,
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 10.dp),
        ) {
            Text(
                text = stringResource(R.string.nearby_invite_title),
                color = FlowChatColors.textDark,
                fontFamily = interFontFamily,
                fontWeight = FontWeight.SemiBold,
                fontSize = 13.sp,
            )
            Text(
                text = if (user.isNotBlank()) "$peerTitle · @$user" else peerTitle,
                color = FlowChatColors.textMuted,
                fontFamily = interFontFamily,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        TextButton(onClick = onOpen) {
            Text(stringResource(R.string.nearby_invite_open))
        }
        TextButton(onClick = onDismiss) {
            Text(stringResource(R.string.nearby_invite_dismiss))
        }
    }
}

/**
 * Renders one message: outgoing messages sit on the right with the fixed outgoing colour, incoming
 * ones on the left with `bubbleColor`.
 */
@Composable
internal fun NearbyMessageBubble(
    message: NearbyMessage,
    bubbleColor: Color,
    textColor: Color,
    metaColor: Color,
) {
    // The time is formatted once per timestamp as 24-hour "HH:mm" in the default locale; a message
    // at 14:05 shows "14:05".
    val timeText = remember(message.timestampMs) {
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(message.timestampMs))
    }
    // Any blank text, whatever its cause, is replaced with the decrypt-failed label, so an empty
    // message never renders as an empty bubble.
    val text = message.text.ifBlank { stringResource(R.string.nearby_decrypt_failed) }
    // This `when` covers every delivery state without `else`. `SENT` shares the sending label, and
    // `RELAYED` and `RELAY_PENDING` share the relayed label.
    val statusText = when (message.state) {
        NearbyDeliveryState.PENDING,
        NearbyDeliveryState.DISCOVERING_ROUTE -> stringResource(R.string.nearby_status_pending)
        NearbyDeliveryState.SENDING,
        NearbyDeliveryState.SENT -> stringResource(R.string.nearby_status_sending)
        NearbyDeliveryState.RELAYED -> stringResource(R.string.nearby_status_relayed)
        NearbyDeliveryState.RELAY_PENDING -> stringResource(R.string.nearby_status_relayed)
        // A delivered message is labelled as via relay when its transport string contains "relay"
        // anywhere; all other delivered messages get the plain delivered label.
        NearbyDeliveryState.DELIVERED ->
            if (message.transport.contains("relay"))
                stringResource(R.string.nearby_status_via_relay)
            else
                stringResource(R.string.nearby_status_delivered)
        NearbyDeliveryState.FAILED -> stringResource(R.string.nearby_status_failed)
        NearbyDeliveryState.EXPIRED -> stringResource(R.string.nearby_status_expired)
    }
    // The full-width column lets the bubble and its meta line align to one edge, while `widthIn`
    // below caps the bubble at 280 dp.
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = if (message.outgoing) Alignment.End else Alignment.Start) {
        Box(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .background(
                    if (message.outgoing) NearbyBubbleOut else bubbleColor,
                    RoundedCornerShape(16.dp),
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Text(
                text = text,
                color = if (message.outgoing) Color.White else textColor,
                fontFamily = interFontFamily,
                fontSize = 15.sp,
            )
        }
        // Only outgoing messages show a status after the time, for example "14:05 · " followed by
        // the delivered label; incoming ones show the time alone.
        Text(
            text = if (message.outgoing) "$timeText · $statusText" else timeText,
            color = metaColor,
            fontFamily = interFontFamily,
            fontSize = 11.sp,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
        )
    }
}

/**
 * Wraps a raw controller chat line so it renders through `NearbyMessageBubble`. The state mapping
 * matches the screen's live-line fallback, including `failed` taking precedence over `delivered`.
 */
@Composable
private fun NearbyBubble(
    line: NearbyChatLine,
    bubbleColor: Color,
    textColor: Color,
    metaColor: Color,
) {
    // The sender, recipient and conversation ids are left empty because the bubble reads only
    // text, time, direction, state and transport.
    val message = NearbyMessage(
        messageId = line.messageId,
        nearbyConversationId = "",
        senderDeviceId = "",
        recipientDeviceId = "",
        text = line.text,
        timestampMs = line.timestampMs,
        outgoing = line.outgoing,
        state = when {
            line.failed -> NearbyDeliveryState.FAILED
            line.delivered -> NearbyDeliveryState.DELIVERED
            else -> NearbyDeliveryState.SENDING
        },
        encrypted = line.encrypted,
    )
    NearbyMessageBubble(message, bubbleColor, textColor, metaColor)
}
