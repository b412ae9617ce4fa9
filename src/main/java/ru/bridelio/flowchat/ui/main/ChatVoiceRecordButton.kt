/*
 * Renders the chat composer, which switches between a text field with a send or mic button and a
 * voice-recording bar. Text is kept twice: the parent owns the plain string through composeText
 * and onComposeTextChange, while a local TextFieldValue also holds the selection, and an effect
 * copies outside text changes into it. A button beside the field opens a dropdown of clipboard and
 * markdown-style formatting actions, and those actions read the selection saved in
 * pendingSelection when the menu was opened. Recording starts from the mic button, after the
 * RECORD_AUDIO permission is requested if it is missing. It ends through VoiceRecordingBar's
 * cancel or send, and the composer's recording flag is reported to the parent whenever it changes.
 */
package ru.bridelio.flowchat.ui.main

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardVoice
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatVoiceRecorder
import ru.bridelio.flowchat.data.VoiceRecordResult
import ru.bridelio.flowchat.ui.theme.FlowChatColors
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.FlowChatShadows
import ru.bridelio.flowchat.ui.theme.FlowChatTokens
import ru.bridelio.flowchat.ui.theme.interFontFamily

@Composable
fun ChatComposerInputArea(
    composeText: String,
    onComposeTextChange: (String) -> Unit,
    canSend: Boolean,
    isSending: Boolean,
    enabled: Boolean,
    onSendText: () -> Unit,
    onVoiceRecorded: (VoiceRecordResult) -> Unit,
    onRecordingChange: (Boolean) -> Unit = {},
    onSendClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    // The recorder is remembered once per composition instance, so it outlives recompositions; the
    // recording flag below is only set after recorder.start succeeds.
    val recorder = remember { ChatVoiceRecorder(context) }
    var recordingVoice by remember { mutableStateOf(false) }
    var recordingElapsedSec by remember { mutableIntStateOf(0) }
    // Seeded from composeText only on first composition; later outside changes arrive through the
    // LaunchedEffect keyed on composeText.
    var composeTextFieldValue by remember { mutableStateOf(TextFieldValue(composeText)) }
    // Selection captured when the menu button is pressed or the field changes, so formatting still
    // targets it after the menu has opened; null until the first of these happens.
    var pendingSelection by remember { mutableStateOf<TextRange?>(null) }
    var showSelectionMenu by remember { mutableStateOf(false) }

    // Any exception from recorder.start is swallowed and the function returns early, so the UI
    // stays on the text field and no recording state is set.
    fun startRecorder() {
        runCatching {
            recorder.start()
        }.onFailure { return }
        recordingVoice = true
        recordingElapsedSec = 0
    }

    // State is reset whether or not a result comes back; the parent only gets a callback when the
    // recording is kept and stop returned a non-null result.
    fun stopRecorder(discard: Boolean) {
        val result = recorder.stop(discard = discard)
        recordingVoice = false
        recordingElapsedSec = 0
        if (!discard && result != null) {
            onVoiceRecorded(result)
        }
    }

    // Wraps the selected text in the marker, or inserts one marker at a collapsed cursor, then
    // puts the cursor after the inserted text. Example: "hello world" with selection 6..11 and
    // marker "**" gives "hello **world**" with the cursor at 6 + 9 = 15; a cursor at 5 with "*"
    // gives "hello* world" with the cursor at 6.
    fun applySelectionFormatting(marker: String) {
        val value = composeTextFieldValue
        val text = value.text
        val selection = pendingSelection ?: value.selection
        // A saved collapsed selection at 0 on empty text defers to the live selection of the field
        // value.
        val effectiveSelection = if (selection.start == selection.end && selection.start == 0 && text.isEmpty()) {
            value.selection
        } else {
            selection
        }
        // Clamping is needed because the composeText sync copies new text but keeps the old
        // selection, which can then point past the end of a shorter text.
        val start = effectiveSelection.start.coerceIn(0, text.length)
        val end = effectiveSelection.end.coerceIn(0, text.length)
        // min and max allow a selection dragged backwards, where start is greater than end, to
        // give the same range as a forward one.
        val selected = text.substring(minOf(start, end), maxOf(start, end))
        // With nothing selected only a single marker is inserted at the cursor.
        val replacement = if (selected.isEmpty()) marker else "$marker$selected$marker"
        val updatedText = text.replaceRange(
            startIndex = minOf(start, end),
            endIndex = maxOf(start, end),
            replacement = replacement
        )
        val cursorPosition = minOf(start, end) + replacement.length
        val updatedValue = value.copy(
            text = updatedText,
            selection = TextRange(cursorPosition, cursorPosition)
        )
        composeTextFieldValue = updatedValue
        // The saved selection follows the new cursor so a second formatting action applies at the
        // updated position.
        pendingSelection = updatedValue.selection
        onComposeTextChange(updatedText)
    }

    // Dispatches a menu action key to the clipboard or formatting helpers; an unknown key does
    // nothing except close the menu.
    fun applySelectionAction(action: String) {
        when (action) {
            "copy" -> {
                // Copy uses the live selection, not pendingSelection; a collapsed selection copies
                // an empty string.
                val value = composeTextFieldValue
                val text = value.text
                val start = value.selection.start.coerceIn(0, text.length)
                val end = value.selection.end.coerceIn(0, text.length)
                clipboardManager.setText(
                    AnnotatedString(
                        text.substring(
                            startIndex = minOf(start, end),
                            endIndex = maxOf(start, end)
                        )
                    )
                )
            }

            "cut" -> {
                val value = composeTextFieldValue
                val text = value.text
                val start = value.selection.start.coerceIn(0, text.length)
                val end = value.selection.end.coerceIn(0, text.length)
                val cutStart = minOf(start, end)
                val cutEnd = maxOf(start, end)
                clipboardManager.setText(
                    AnnotatedString(
                        text.substring(
                            startIndex = cutStart,
                            endIndex = cutEnd
                        )
                    )
                )
                // After cutting, the cursor collapses at the start of the removed range, and the
                // parent is told the shortened text.
                val updatedText = text.replaceRange(cutStart, cutEnd, "")
                composeTextFieldValue = composeTextFieldValue.copy(
                    text = updatedText,
                    selection = TextRange(cutStart, cutStart)
                )
                onComposeTextChange(updatedText)
            }

            "select" -> composeTextFieldValue = composeTextFieldValue.copy(
                selection = TextRange(0, composeTextFieldValue.text.length)
            )

            "bold" -> applySelectionFormatting("**")
            "italic" -> applySelectionFormatting("*")
            "underline" -> applySelectionFormatting("__")
            "strikethrough" -> applySelectionFormatting("~~")
            "code" -> applySelectionFormatting("`")
            "spoiler" -> applySelectionFormatting("||")
        }
        showSelectionMenu = false
    }

    // Recording only starts after a granted result and when it is not already running; a denial
    // leaves the composer unchanged.
    val micLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (!granted || recordingVoice) return@rememberLauncherForActivityResult
            startRecorder()
        }
    )

    // When this composable leaves composition, a recording still in progress is stopped and kept,
    // and the parent is told recording ended.
    DisposableEffect(recorder) {
        RecordingDisposer(recorder, onRecordingChange)
    }

    // Ticks the elapsed-seconds counter while recording.
    LaunchedEffect(recordingVoice) {
        onRecordingChange(recordingVoice)
        if (!recordingVoice) return@LaunchedEffect
        // The counter shows 0 at once and steps by one each second; the loop is cancelled when the
        // flag changes and the effect restarts. After 65 seconds the bar reads 1:05.
        var tick = 0
        while (recordingVoice) {
            recordingElapsedSec = tick
            delay(1000L)
            tick++
        }
    }

    LaunchedEffect(composeText) {
        // Skips the write when the parent hands back the text it was just given, so the local
        // selection is not disturbed; copy keeps the existing selection.
        if (composeTextFieldValue.text != composeText) {
            composeTextFieldValue = composeTextFieldValue.copy(text = composeText)
        }
    }

    val fieldTextStyle = TextStyle(
        color = FlowChatLightColors.textDark,
        fontSize = 16.sp,
        fontFamily = interFontFamily,
        lineHeight = 20.sp
    )
    val hint = stringResource(R.string.chats_message_hint)

    // While recording, the bar replaces the whole text row, so the field and its menu are not
    // composed.
    if (recordingVoice) {
        VoiceRecordingBar(
            elapsedSec = recordingElapsedSec,
            onCancel = { stopRecorder(discard = true) },
            onSend = { stopRecorder(discard = false) },
            modifier = modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 42.dp)
                .clip(FlowChatTokens.composerFieldShape)
                .background(FlowChatLightColors.hoverBg)
                .padding(horizontal = 8.dp, vertical = 4.dp)
        )
    } else {
        Box(modifier = modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 42.dp)
                    .heightIn(max = 128.dp)
                    .clip(FlowChatTokens.composerFieldShape)
                    .background(FlowChatLightColors.surface.copy(alpha = if (FlowChatColors.isDark) 0.55f else 0.72f)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Every edit updates the local value, the saved selection and the parent's string
                // in one step, so the three stay in step.
                BasicTextField(
                    value = composeTextFieldValue,
                    onValueChange = { updatedValue ->
                        composeTextFieldValue = updatedValue
                        pendingSelection = updatedValue.selection
                        onComposeTextChange(updatedValue.text)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 14.dp, top = 9.dp, end = 4.dp, bottom = 9.dp),
                    enabled = enabled,
                    textStyle = fieldTextStyle,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Text,
                        capitalization = KeyboardCapitalization.Sentences
                    ),
                    singleLine = false,
                    maxLines = 6,
                    cursorBrush = SolidColor(FlowChatLightColors.primary),
                    decorationBox = { innerTextField ->
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                            // The hint is drawn under the inner field only while the text is
                            // empty.
                            if (composeTextFieldValue.text.isEmpty()) {
                                Text(
                                    text = hint,
                                    maxLines = 1,
                                    style = fieldTextStyle.copy(color = FlowChatLightColors.textMuted)
                                )
                            }
                            innerTextField()
                        }
                    }
                )
                // Saves the current selection before opening the formatting menu, so the menu
                // actions work on what was selected when it was pressed.
                IconButton(
                    onClick = {
                        pendingSelection = composeTextFieldValue.selection
                        showSelectionMenu = true
                    },
                    modifier = Modifier.size(40.dp),
                    enabled = enabled
                ) {
                    Icon(
                        imageVector = Icons.Rounded.KeyboardVoice,
                        contentDescription = stringResource(R.string.chats_voice_record),
                        modifier = Modifier.size(22.dp),
                        tint = Color.Transparent
                    )
                }
                // canSend chooses between the send button and the mic button; the two never show
                // at once.
                if (canSend) {
                    val sendShape = CircleShape
                    // While sending, clicks are disabled and a spinner replaces the icon. A long
                    // press calls onSendClick when it is given, and nothing happens otherwise.
                    Box(
                        modifier = with(FlowChatShadows) {
                            Modifier
                                .padding(end = 5.dp)
                                .size(FlowChatTokens.sendButton)
                                .fabShadow(sendShape)
                        }
                            .clip(sendShape)
                            .background(FlowChatLightColors.primary)
                            .combinedClickable(
                                enabled = !isSending,
                                onClick = onSendText,
                                onLongClick = { onSendClick?.invoke() }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        if (isSending) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.Send,
                                contentDescription = stringResource(R.string.chats_send),
                                modifier = Modifier.size(18.dp),
                                tint = Color.White
                            )
                        }
                    }
                } else {
                    // Without the RECORD_AUDIO permission, the click only launches the request,
                    // and recording starts from the launcher callback. This button follows
                    // isSending rather than enabled.
                    IconButton(
                        onClick = {
                            if (!hasMicPermission(context)) {
                                micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                return@IconButton
                            }
                            startRecorder()
                        },
                        modifier = Modifier
                            .size(40.dp)
                            .padding(end = 2.dp),
                        enabled = !isSending
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.KeyboardVoice,
                            contentDescription = stringResource(R.string.chats_voice_record),
                            modifier = Modifier.size(22.dp),
                            tint = FlowChatLightColors.primary
                        )
                    }
                }
            }
            // Anchored to the Box that wraps the input row; dismissing it or choosing any item
            // sets showSelectionMenu back to false.
            DropdownMenu(
                expanded = showSelectionMenu,
                onDismissRequest = { showSelectionMenu = false }
            ) {
                DropdownMenuItem(text = { Text("Выделить все") }, onClick = { applySelectionAction("select") })
                DropdownMenuItem(text = { Text("Скопировать", color = FlowChatLightColors.textDark) }, onClick = { applySelectionAction("copy") })
                DropdownMenuItem(text = { Text("Вырезать", color = FlowChatLightColors.textDark) }, onClick = { applySelectionAction("cut") })
                DropdownMenuItem(text = { Text("Жирный", color = FlowChatLightColors.textDark) }, onClick = { applySelectionAction("bold") })
                DropdownMenuItem(text = { Text("Курсив", color = FlowChatLightColors.textDark) }, onClick = { applySelectionAction("italic") })
                DropdownMenuItem(text = { Text("Зачёркнутый", color = FlowChatLightColors.textDark) }, onClick = { applySelectionAction("strikethrough") })
                DropdownMenuItem(text = { Text("Подчеркнутый", color = FlowChatLightColors.textDark) }, onClick = { applySelectionAction("underline") })
                DropdownMenuItem(text = { Text("Код", color = FlowChatLightColors.textDark) }, onClick = { applySelectionAction("code") })
                DropdownMenuItem(text = { Text("Спойлер", color = FlowChatLightColors.textDark) }, onClick = { applySelectionAction("spoiler") })
            }
        }
    }
}

/**
 * Checks the current grant state through ContextCompat; asking the user is left to the launcher
 * above.
 */
private fun hasMicPermission(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
}

/**
 * Recording bar with cancel on the left, a pulsing dot and an elapsed-time label in the middle,
 * and send on the right. It is stateless: the caller owns the seconds count and what cancel and
 * send do.
 */
@Composable
private fun VoiceRecordingBar(
    elapsedSec: Int,
    onCancel: () -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Alternates each second between full primary on even seconds and 35% alpha on odd ones;
    // animateColorAsState smooths the change into a pulse.
    val pulseColor = if (elapsedSec % 2 == 0) FlowChatLightColors.primary else FlowChatLightColors.primary.copy(alpha = 0.35f)
    val dotColor by animateColorAsState(pulseColor, label = "recordDot")
    Row(
        modifier = modifier
            .clip(FlowChatTokens.composerFieldShape)
            .border(
                width = 1.dp,
                color = FlowChatLightColors.primary.copy(alpha = 0.28f),
                shape = FlowChatTokens.composerFieldShape
            )
            .background(FlowChatLightColors.hoverBg)
            .padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onCancel, modifier = Modifier.size(40.dp)) {
            Icon(Icons.Rounded.Close, null, tint = FlowChatLightColors.textMuted, modifier = Modifier.size(22.dp))
        }
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(dotColor))
            // Formats seconds as minutes and zero-padded seconds, so 125 becomes 2:05; minutes are
            // not capped, so 3600 reads 60:00.
            Text(
                String.format("%d:%02d", elapsedSec / 60, elapsedSec % 60),
                modifier = Modifier.padding(start = 10.dp),
                color = FlowChatLightColors.textDark,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily
            )
        }
        IconButton(onClick = onSend, modifier = Modifier.size(40.dp)) {
            Icon(Icons.AutoMirrored.Rounded.Send, null, tint = FlowChatLightColors.primary, modifier = Modifier.size(22.dp))
        }
    }
}
