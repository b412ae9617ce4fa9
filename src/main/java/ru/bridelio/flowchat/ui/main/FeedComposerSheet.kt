/*
 * Shows a modal bottom sheet for writing a new feed post or editing an existing one, and turns
 * what the user entered into a FeedComposeDraft for the host's callbacks. Text, up to five photo
 * URIs, one audio URI with an editable title, and an optional poll all live in Compose state local
 * to the sheet. Photo and audio pickers write into that state, and permission denials appear in a
 * snackbar inside the sheet. A derived canPublish flag gates Publish and Schedule. Every button
 * reads the current state through buildComposerDraft, and the host's publishing flag locks all
 * inputs while a request runs.
 */
package ru.bridelio.flowchat.ui.main

import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.HowToVote
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.FeedComposeDraft
import ru.bridelio.flowchat.data.FeedPollDraft
import ru.bridelio.flowchat.ui.components.FlowChatAsyncImage
import ru.bridelio.flowchat.ui.components.rememberAudioPickerWithPermission
import ru.bridelio.flowchat.ui.components.rememberPhotoPickerWithPermission
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedComposerSheet(
    visible: Boolean,
    isEdit: Boolean,
    initialText: String,
    publishing: Boolean,
    onDismiss: () -> Unit,
    onPublish: (FeedComposeDraft) -> Unit,
    onSaveDraft: ((FeedComposeDraft) -> Unit)? = null,
    onSchedule: ((FeedComposeDraft) -> Unit)? = null,
) {
    // Every remember call comes after this return, so a hidden sheet drops all of its state. The
    // next time the sheet is shown it starts from initialText, with no photos, music or poll.
    if (!visible) return
    // Keyed on initialText, so a new initialText replaces the text field while the sheet stays
    // open. The other fields are not keyed and keep their values. The visible key is always true
    // at this point.
    var text by remember(visible, initialText) { mutableStateOf(initialText) }
    // Null means no audio is attached. Both the music chip's selected state and the music title
    // row depend on this value.
    var musicUri by remember { mutableStateOf<Uri?>(null) }
    // A snapshot list, so adding, removing or clearing items recomposes the thumbnail row and
    // canPublish. Its size never goes past five, because the picker callback takes only the first
    // five URIs.
    val photoUris = remember { mutableStateListOf<Uri>() }
    var musicTitle by remember { mutableStateOf("") }
    var pollEnabled by remember { mutableStateOf(false) }
    var pollQuestion by remember { mutableStateOf("") }
    // The poll starts with two empty options, which is the minimum canPublish needs to be filled
    // in for a poll-only post. Options can only be added, never removed, so the list grows from
    // two up to eight.
    val pollOptions = remember { mutableStateListOf("", "") }
    var pollAllowMultiple by remember { mutableStateOf(false) }
    var pollQuizMode by remember { mutableStateOf(false) }
    // Holds indexes into pollOptions. Each change assigns a new set, which is what triggers
    // recomposition. The indexes stay valid because options are only ever appended. The set is not
    // cleared when quiz mode is turned off.
    var pollCorrectIndices by remember { mutableStateOf(emptySet<Int>()) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Each pick replaces the whole current selection instead of adding to it. The take(5) caps the
    // result even if the picker returns more: picking 7 images keeps the first 5.
    val openPhotoPicker =
        rememberPhotoPickerWithPermission(
            maxPhotos = 5,
            onPhotosPicked = { uris ->
                photoUris.clear()
                photoUris.addAll(uris.take(5))
            },
            onPermissionDenied = { msg ->
                scope.launch { snackbarHostState.showSnackbar(msg) }
            },
        )
    val openMusicPicker =
        rememberAudioPickerWithPermission(
            onAudioPicked = { uri ->
                musicUri = uri
                if (musicTitle.isBlank()) {
                    // Fills in a title only if the user has not typed one yet. For a last path
                    // segment of "song.mp3" the title becomes "song". A segment with no dot is
                    // kept whole, and a null segment gives an empty title.
                    musicTitle = uri.lastPathSegment?.substringBeforeLast('.') ?: ""
                }
            },
            onPermissionDenied = { msg ->
                scope.launch { snackbarHostState.showSnackbar(msg) }
            },
        )
    // Skipping the partially expanded state makes the sheet open straight to full height. This
    // suits the long, scrollable form.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val title = if (isEdit) {
        stringResource(R.string.feed_edit_post)
    } else {
        stringResource(R.string.feed_compose_title)
    }
    // Any non-blank text, photo or attached audio is enough to publish, and in that case the poll
    // fields are not checked. Otherwise the poll must be on, with a non-blank question and at
    // least two non-blank options. Example: question "Tea?" with options "Yes" and "" counts 1 and
    // gives false; typing "No" into the second option makes it true.
    val canPublish =
        !publishing &&
            when {
                text.isNotBlank() || photoUris.isNotEmpty() || musicUri != null -> true
                pollEnabled && pollQuestion.isNotBlank() ->
                    pollOptions.count { it.isNotBlank() } >= 2
                else -> false
            }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // The Box stacks the scrolling form and the SnackbarHost. This lets permission messages
        // overlay the bottom of the sheet instead of being pushed below the form.
        Box(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = title,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
            )
            // Shows progress only while the host reports a publish in progress. The same flag
            // disables every input and button below.
            if (publishing) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = FlowChatLightColors.primary,
                    trackColor = FlowChatLightColors.border.copy(alpha = 0.35f),
                )
                Text(
                    text = stringResource(R.string.feed_publishing),
                    fontSize = 13.sp,
                    color = FlowChatLightColors.textMuted,
                    fontFamily = interFontFamily,
                )
            }
            // The field grows from three to eight visible lines and scrolls inside itself after
            // that.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !publishing,
                placeholder = { Text(stringResource(R.string.feed_compose_placeholder)) },
                maxLines = 8,
                minLines = 3,
                shape = RoundedCornerShape(12.dp),
            )
            // The photo, music and poll controls are shown only for new posts. In edit mode this
            // state stays at its starting values.
            if (!isEdit) {
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The chip's selected state shows whether any photos are attached. Tapping it
                    // again opens the picker, and the new pick replaces the current set.
                    FilterChip(
                        selected = photoUris.isNotEmpty(),
                        onClick = { openPhotoPicker() },
                        label = { Text(stringResource(R.string.feed_add_photo)) },
                        enabled = !publishing,
                        leadingIcon = { Icon(Icons.Filled.Image, null) },
                    )
                    FilterChip(
                        selected = musicUri != null,
                        onClick = { openMusicPicker() },
                        label = { Text(stringResource(R.string.feed_add_music)) },
                        enabled = !publishing,
                        leadingIcon = { Icon(Icons.Filled.MusicNote, null) },
                    )
                    // Turning the poll off only hides its fields. The question, options and quiz
                    // marks stay in state, so turning it back on restores them, but
                    // buildComposerDraft leaves them out while the poll is off.
                    FilterChip(
                        selected = pollEnabled,
                        onClick = { pollEnabled = !pollEnabled },
                        label = { Text(stringResource(R.string.feed_add_poll)) },
                        enabled = !publishing,
                        leadingIcon = { Icon(Icons.Filled.HowToVote, null) },
                    )
                }
                if (photoUris.isNotEmpty()) {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The row is rebuilt from photoUris on every change, so each thumbnail's
                        // index matches its current position.
                        photoUris.forEachIndexed { index, uri ->
                            Box {
                                FlowChatAsyncImage(
                                    model = uri,
                                    contentDescription = null,
                                    modifier =
                                        Modifier
                                            .size(72.dp)
                                            .clip(RoundedCornerShape(8.dp)),
                                    contentScale = ContentScale.Crop,
                                )
                                IconButton(
                                    onClick = { photoUris.removeAt(index) },
                                    modifier =
                                        Modifier
                                            .align(Alignment.TopEnd)
                                            .size(24.dp),
                                ) {
                                    Icon(
                                        Icons.Filled.Close,
                                        contentDescription = null,
                                        modifier = Modifier.size(14.dp),
                                    )
                                }
                            }
                        }
                    }
                }
                if (musicUri != null) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // This title can be edited freely and is passed to the draft untrimmed.
                        // After the user edits it, later audio picks keep the edited title.
                        OutlinedTextField(
                            value = musicTitle,
                            onValueChange = { musicTitle = it },
                            modifier = Modifier.weight(1f),
                            enabled = !publishing,
                            placeholder = { Text(stringResource(R.string.feed_music_title_hint)) },
                            singleLine = true,
                        )
                        // Clears the title together with the URI, so the next audio pick fills in
                        // a title from its file name again.
                        IconButton(
                            onClick = {
                                musicUri = null
                                musicTitle = ""
                            },
                        ) {
                            Icon(Icons.Filled.Close, contentDescription = null)
                        }
                    }
                }
                if (pollEnabled) {
                    OutlinedTextField(
                        value = pollQuestion,
                        onValueChange = { pollQuestion = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !publishing,
                        placeholder = { Text("Question") },
                        singleLine = true,
                    )
                    // Each option is edited in place by its position. The placeholder numbers
                    // options from 1, while the stored indexes start at 0.
                    pollOptions.forEachIndexed { index, option ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(
                                value = option,
                                onValueChange = { pollOptions[index] = it },
                                modifier = Modifier.weight(1f),
                                enabled = !publishing,
                                placeholder = { Text("Option ${index + 1}") },
                                singleLine = true,
                            )
                            // In quiz mode each option gets a checkbox that adds its index to, or
                            // removes it from, pollCorrectIndices. More than one option can be
                            // marked, and none at all is also accepted.
                            if (pollQuizMode) {
                                Checkbox(
                                    checked = index in pollCorrectIndices,
                                    onCheckedChange = { checked ->
                                        pollCorrectIndices =
                                            if (checked) {
                                                pollCorrectIndices + index
                                            } else {
                                                pollCorrectIndices - index
                                            }
                                    },
                                    enabled = !publishing,
                                )
                            }
                        }
                    }
                    // The hint is shown under the options only while the correct-answer checkboxes
                    // are visible.
                    if (pollQuizMode) {
                        Text(
                            text = stringResource(R.string.feed_poll_mark_correct),
                            fontSize = 11.sp,
                            color = FlowChatLightColors.textMuted,
                            fontFamily = interFontFamily,
                        )
                    }
                    // Caps the poll at eight options. The add button disappears once the eighth
                    // option exists.
                    if (pollOptions.size < 8) {
                        TextButton(
                            onClick = { pollOptions.add("") },
                            enabled = !publishing,
                        ) {
                            Text("+ Option")
                        }
                    }
                    // Stored in the draft as allowMultiple. This checkbox is independent of quiz
                    // mode.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = pollAllowMultiple,
                            onCheckedChange = { pollAllowMultiple = it },
                            enabled = !publishing,
                        )
                        Text(
                            text = stringResource(R.string.feed_poll_allow_multiple),
                            fontSize = 13.sp,
                            color = FlowChatLightColors.textDark,
                            fontFamily = interFontFamily,
                        )
                    }
                    // Turning quiz mode off hides the correct-answer checkboxes but keeps the
                    // marked indexes.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = pollQuizMode,
                            onCheckedChange = { pollQuizMode = it },
                            enabled = !publishing,
                        )
                        Text(
                            text = stringResource(R.string.feed_poll_quiz_mode),
                            fontSize = 13.sp,
                            color = FlowChatLightColors.textDark,
                            fontFamily = interFontFamily,
                        )
                    }
                }
            }
            // Schedule uses the same canPublish rule as Publish. Save draft is disabled only while
            // publishing, so an empty form can still be saved as a draft.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Shown only for new posts and only when the host passes a callback. The draft is
                // built without isEdit, so music and poll are included as entered.
                if (!isEdit && onSchedule != null) {
                    TextButton(
                        onClick = {
                            onSchedule(
                                buildComposerDraft(
                                    text = text,
                                    photoUris = photoUris,
                                    musicUri = musicUri,
                                    musicTitle = musicTitle,
                                    pollEnabled = pollEnabled,
                                    pollQuestion = pollQuestion,
                                    pollOptions = pollOptions,
                                    pollAllowMultiple = pollAllowMultiple,
                                    pollQuizMode = pollQuizMode,
                                    pollCorrectIndices = pollCorrectIndices,
                                ),
                            )
                        },
                        enabled = canPublish,
                    ) {
                        Text(stringResource(R.string.feed_schedule_publish))
                    }
                }
                // Same rule as Schedule: the button exists only for new posts with a supplied
                // callback. It receives the current state through the same builder.
                if (!isEdit && onSaveDraft != null) {
                    TextButton(
                        onClick = {
                            onSaveDraft(
                                buildComposerDraft(
                                    text = text,
                                    photoUris = photoUris,
                                    musicUri = musicUri,
                                    musicTitle = musicTitle,
                                    pollEnabled = pollEnabled,
                                    pollQuestion = pollQuestion,
                                    pollOptions = pollOptions,
                                    pollAllowMultiple = pollAllowMultiple,
                                    pollQuizMode = pollQuizMode,
                                    pollCorrectIndices = pollCorrectIndices,
                                ),
                            )
                        },
                        enabled = !publishing,
                    ) {
                        Text(stringResource(R.string.feed_draft_save))
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // This button is disabled while publishing. Swiping the sheet away or tapping
                // outside it still calls onDismiss through onDismissRequest.
                TextButton(
                    onClick = onDismiss,
                    enabled = !publishing,
                ) {
                    Text(stringResource(R.string.dialog_cancel))
                }
                // Only Publish passes isEdit. For an edit, the builder therefore sends text and
                // photos but no music URI and no poll.
                TextButton(
                    onClick = {
                        onPublish(
                            buildComposerDraft(
                                text = text,
                                photoUris = photoUris,
                                musicUri = musicUri,
                                musicTitle = musicTitle,
                                pollEnabled = pollEnabled,
                                pollQuestion = pollQuestion,
                                pollOptions = pollOptions,
                                pollAllowMultiple = pollAllowMultiple,
                                pollQuizMode = pollQuizMode,
                                pollCorrectIndices = pollCorrectIndices,
                                isEdit = isEdit,
                            ),
                        )
                    },
                    enabled = canPublish,
                ) {
                    // The label is chosen by isEdit, matching the sheet title chosen above.
                    Text(
                        if (isEdit) {
                            stringResource(R.string.feed_edit_publish)
                        } else {
                            stringResource(R.string.feed_publish)
                        },
                    )
                }
            }
        }
        // Placed after the Column in the Box, so it draws on top of the form at the bottom center.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 12.dp),
        )
        }
    }
}

// Edits never carry music or a poll.
private fun buildComposerDraft(
    text: String,
    photoUris: List<Uri>,
    musicUri: Uri?,
    musicTitle: String,
    pollEnabled: Boolean,
    pollQuestion: String,
    pollOptions: List<String>,
    pollAllowMultiple: Boolean,
    pollQuizMode: Boolean,
    pollCorrectIndices: Set<Int>,
    isEdit: Boolean = false,
): FeedComposeDraft =
    FeedComposeDraft(
        text = text,
        photoUris = photoUris,
        musicUri = if (isEdit) null else musicUri,
        musicTitle = musicTitle,
        poll =
            if (isEdit || !pollEnabled) {
                // The poll is null when editing or when the poll toggle is off, whatever question
                // or options were typed.
                null
            } else {
                // Only the question is trimmed. Options are passed as entered, blanks included,
                // and the correct indexes are passed even when quiz mode is off, so they can point
                // at blank options.
                FeedPollDraft(
                    question = pollQuestion.trim(),
                    options = pollOptions,
                    allowMultiple = pollAllowMultiple,
                    quizMode = pollQuizMode,
                    correctOptionIndices = pollCorrectIndices,
                )
            },
    )
