/*
 * Renders the privacy settings page and keeps its radio choices in step with the server. The top
 * composable loads the current settings once and holds them in four integer states. Each tap sets
 * the matching state at once and hands a partial PrivacyUpdateBody to saveSettings. saveSettings
 * then overwrites all four states with the settings the server returns, or reloads them after a
 * failure. The message-request inbox and the export row keep their own state: the inbox fetches
 * pending requests once and drops a row locally when accept or reject succeeds, and the export row
 * is guarded by the exporting flag.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.AccountExportRepository
import ru.bridelio.flowchat.data.DmRequestUi
import ru.bridelio.flowchat.data.DmRequestsRepository
import ru.bridelio.flowchat.data.PrivacyRepository
import ru.bridelio.flowchat.data.PrivacySettingsResponse
import ru.bridelio.flowchat.data.PrivacyUpdateBody
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.FlowChatSemantics
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Settings → Privacy: who may DM the user (`dm_filter`), the pending
 * message-request inbox with Accept / Reject, per-category profile-visibility
 * choices and the account data export.
 */
@Composable
fun SettingsPrivacyScreen(
    repository: PrivacyRepository,
    snackbarHostState: SnackbarHostState,
) {
    val context = LocalContext.current
    // Starts true so the spinner shows on the first frame, before the LaunchedEffect has run.
    val loading = remember { mutableStateOf(true) }
    // One flag shared by every saveSettings call from this screen; it is what makes updates wait
    // for each other.
    val saving = remember { mutableStateOf(false) }
    // These four states hold the server's raw codes 0, 1 and 2, matched to the radio rows below.
    // The initial 0 is visible only if the first load fails, since the spinner hides the choices
    // until then.
    val dmFilter = remember { mutableIntStateOf(0) }
    val bioVis = remember { mutableIntStateOf(0) }
    val avatarVis = remember { mutableIntStateOf(0) }
    val postsVis = remember { mutableIntStateOf(0) }
    // Passed to exportAccount; the row below reads it to disable itself and to switch to the
    // spinner.
    val exporting = remember { mutableStateOf(false) }
    // Remembered so one repository instance survives recomposition.
    val exportRepository = remember { AccountExportRepository() }
    // Tied to this composition, so saves, exports and snackbars launched in it are cancelled when
    // the screen leaves.
    val scope = rememberCoroutineScope()

    // Initial load of the current settings.
    LaunchedEffect(Unit) {
        loading.value = true
        runCatching { repository.loadSettings() }
            .onSuccess {
                dmFilter.intValue = it.dmFilter
                bioVis.intValue = it.profileBioVisibility
                avatarVis.intValue = it.profileAvatarVisibility
                postsVis.intValue = it.profilePostsVisibility
                // Cleared only after all four values are copied, so the choices never appear with
                // their initial zeros on success.
                loading.value = false
            }
            .onFailure { err ->
                loading.value = false
                // Launched separately because showSnackbar suspends until dismissed; this lets the
                // effect finish without waiting on the snackbar.
                scope.launch {
                    snackbarHostState.showSnackbar(loadFailedMessage(context, err))
                }
            }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // While loading, only the spinner is composed.
        if (loading.value) {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = FlowChatLightColors.primary)
            }
            // Leaves the Column content early so no section composes; when loading flips to false,
            // recomposition runs the rest, and only then does the inbox start its own load.
            return@Column
        }

        PrivacySection(stringResource(R.string.settings_privacy_dm_title)) {
            // Each pair is the code sent as dm_filter and its label. The state is set before the
            // save so the radio moves at once; the server's reply or the reload after a failure
            // then replaces it.
            listOf(
                0 to R.string.settings_privacy_dm_all,
                1 to R.string.settings_privacy_dm_contacts,
                2 to R.string.settings_privacy_dm_nobody,
            ).forEach { (raw, label) ->
                PrivacyChoice(
                    label = stringResource(label),
                    selected = dmFilter.intValue == raw,
                    onSelect = {
                        dmFilter.intValue = raw
                        saveSettings(scope, saving, repository, dmFilter, bioVis, avatarVis, postsVis, snackbarHostState, context, PrivacyUpdateBody(dmFilter = raw))
                    },
                )
            }
        }

        PrivacySection(stringResource(R.string.settings_privacy_dm_requests_title)) {
            // Remembered inside the section so the inbox keeps one repository across
            // recompositions.
            val dmRequestsRepository = remember { DmRequestsRepository() }
            DmRequestsInbox(dmRequestsRepository, snackbarHostState)
        }

        PrivacySection(stringResource(R.string.settings_privacy_profile_title)) {
            // Each of the three categories sends a body with only its own field set; the other
            // fields come back from the server's reply.
            VisibilityChoices(
                visibility = bioVis.intValue,
                label = stringResource(R.string.settings_privacy_bio),
                onSelect = { value ->
                    bioVis.intValue = value
                    saveSettings(scope, saving, repository, dmFilter, bioVis, avatarVis, postsVis, snackbarHostState, context, PrivacyUpdateBody(profileBioVisibility = value))
                },
            )
            VisibilityChoices(
                visibility = avatarVis.intValue,
                label = stringResource(R.string.settings_privacy_avatar),
                onSelect = { value ->
                    avatarVis.intValue = value
                    saveSettings(scope, saving, repository, dmFilter, bioVis, avatarVis, postsVis, snackbarHostState, context, PrivacyUpdateBody(profileAvatarVisibility = value))
                },
            )
            VisibilityChoices(
                visibility = postsVis.intValue,
                label = stringResource(R.string.settings_privacy_posts),
                onSelect = { value ->
                    postsVis.intValue = value
                    saveSettings(scope, saving, repository, dmFilter, bioVis, avatarVis, postsVis, snackbarHostState, context, PrivacyUpdateBody(profilePostsVisibility = value))
                },
            )
        }

        // Export my data: tapping the row starts the account export.
        PrivacySection(stringResource(R.string.settings_export_data_title)) {
            // Rebuilt only when one of these keys changes. exporting is read when the tap happens,
            // so the check below sees the current value.
            val onExportClick = remember(scope, exportRepository, context, snackbarHostState) {
                {
                    // Repeats the clickable's enabled flag at tap time, because enabled only
                    // changes on the next recomposition.
                    if (!exporting.value) {
                        scope.launch {
                            exportAccount(exporting, exportRepository, context, snackbarHostState)
                        }
                    }
                }
            }
            // The whole row is the tap target, not just the text inside it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !exporting.value, onClick = onExportClick)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both branches show the same label; the exporting branch adds a small spinner and
                // mutes the text colour.
                if (exporting.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = FlowChatLightColors.primary,
                    )
                    Text(
                        text = stringResource(R.string.settings_export_data_btn),
                        modifier = Modifier.padding(start = 10.dp),
                        color = FlowChatLightColors.textMuted,
                        fontSize = 15.sp,
                        fontFamily = interFontFamily,
                    )
                } else {
                    Text(
                        text = stringResource(R.string.settings_export_data_btn),
                        color = FlowChatLightColors.textDark,
                        fontSize = 15.sp,
                        fontFamily = interFontFamily,
                    )
                }
            }
        }
    }
}

@Composable
private fun PrivacySection(
    title: String,
    content: @Composable () -> Unit,
) {
    // The title sits above the card, outside the rounded surface.
    Text(
        text = title,
        modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
        color = FlowChatLightColors.textMuted,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = interFontFamily,
    )
    // Rows passed as content stack inside this card. clip comes before background so the fill
    // follows the rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(FlowChatLightColors.surface),
    ) {
        content()
    }
}

@Composable
internal fun PrivacyChoice(
    label: String,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    // The Row itself has no click handler; only the RadioButton reacts to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick calls onSelect even when this row is already selected, so a repeat tap sends
        // another save.
        RadioButton(selected = selected, onClick = onSelect)
        Text(
            text = label,
            modifier = Modifier.padding(start = 4.dp),
            color = FlowChatLightColors.textDark,
            fontSize = 15.sp,
            fontFamily = interFontFamily,
        )
    }
}

@Composable
private fun VisibilityChoices(
    visibility: Int,
    label: String,
    onSelect: (Int) -> Unit,
) {
    Text(
        text = label,
        modifier = Modifier.padding(start = 16.dp, top = 10.dp),
        color = FlowChatLightColors.textDark,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = interFontFamily,
    )
    // The same codes 0, 1 and 2, in the same order, apply to bio, avatar and posts.
    PrivacyChoice(stringResource(R.string.settings_privacy_vis_all), visibility == 0) { onSelect(0) }
    PrivacyChoice(stringResource(R.string.settings_privacy_vis_followers), visibility == 1) { onSelect(1) }
    PrivacyChoice(stringResource(R.string.settings_privacy_vis_none), visibility == 2) { onSelect(2) }
}

/** Pending message-request inbox with Accept / Reject. */
@Composable
private fun DmRequestsInbox(repository: DmRequestsRepository, snackbarHostState: SnackbarHostState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Replaced with a new list on each change, so assigning it triggers recomposition.
    val items = remember { mutableStateOf<List<DmRequestUi>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // Non-null only after a failed fetch; it stays set for as long as the inbox stays composed.
    val loadError = remember { mutableStateOf<String?>(null) }

    // Runs once when the inbox enters the composition; nothing here fetches again.
    LaunchedEffect(Unit) {
        loading.value = true
        // A failure of `listPending` shows an error text instead of the "no requests" text.
        runCatching { repository.listPending() }
            .onSuccess { items.value = it }
            .onFailure { err -> loadError.value = loadFailedMessage(context, err) }
        // Cleared after either branch, so the when below can choose between error, empty and list.
        loading.value = false
    }

    when {
        // The order of the branches matters: loading wins, then error, then empty. This way a
        // failed fetch never shows the "no requests" text.
        loading.value -> Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Center,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = FlowChatLightColors.primary)
        }
        loadError.value != null -> Text(
            text = loadError.value.orEmpty(),
            modifier = Modifier.padding(16.dp),
            color = FlowChatSemantics.error,
            fontSize = 14.sp,
            fontFamily = interFontFamily,
        )
        items.value.isEmpty() -> Text(
            text = stringResource(R.string.settings_privacy_dm_requests_empty),
            modifier = Modifier.padding(16.dp),
            color = FlowChatLightColors.textMuted,
            fontSize = 14.sp,
            fontFamily = interFontFamily,
        )
        else -> items.value.forEach { ui ->
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                // Falls back from name to username to the first 8 characters of fromUserHash. For
                // example, a blank name, a username of "   " and the hash "abcdef0123" show
                // "abcdef01"; ifBlank treats whitespace-only text as blank.
                Text(
                    text = ui.name.ifBlank { ui.username }.ifBlank { ui.fromUserHash.take(8) },
                    color = FlowChatLightColors.textDark,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = interFontFamily,
                )
                // The preview is shown only when it has visible text, and is cut to two lines.
                if (ui.preview.isNotBlank()) {
                    Text(
                        text = ui.preview,
                        modifier = Modifier.padding(top = 2.dp),
                        color = FlowChatLightColors.textMuted,
                        fontSize = 13.sp,
                        fontFamily = interFontFamily,
                        maxLines = 2,
                    )
                }
                Row(modifier = Modifier.padding(top = 6.dp)) {
                    TextButton(onClick = {
                        scope.launch {
                            // The row is removed only after the server confirms; on failure the
                            // row stays and the exception text, or a generic one, is shown.
                            runCatching { repository.accept(ui.id) }
                                .onSuccess {
                                    // Reads items.value at success time rather than the list
                                    // captured at tap time, so removals finished in the meantime
                                    // are kept. filterNot drops every entry with this id.
                                    items.value = items.value.filterNot { it.id == ui.id }
                                    snackbarHostState.showSnackbar(accepted(context))
                                }
                                .onFailure { snackbarHostState.showSnackbar(it.message ?: context.getString(R.string.feed_error_generic)) }
                        }
                    }) { Text(stringResource(R.string.settings_privacy_dm_accept), color = FlowChatLightColors.primary) }
                    // A successful reject removes the row without a snackbar; accept is the only
                    // action that confirms with one.
                    TextButton(onClick = {
                        scope.launch {
                            // On failure the row stays and the error is shown.
                            runCatching { repository.reject(ui.id) }
                                .onSuccess { items.value = items.value.filterNot { it.id == ui.id } }
                                .onFailure { snackbarHostState.showSnackbar(it.message ?: context.getString(R.string.feed_error_generic)) }
                        }
                    }) { Text(stringResource(R.string.settings_privacy_dm_reject), color = FlowChatSemantics.error) }
                }
            }
        }
    }
}

/**
 * Falls back to the generic error string when the exception carries no message.
 */
private fun loadFailedMessage(context: Context, err: Throwable): String =
    err.message ?: context.getString(R.string.feed_error_generic)

private fun accepted(context: Context): String =
    context.getString(R.string.settings_privacy_dm_requests_title)

/**
 * Sends one partial update, then writes the full reply into all four states, so fields the body
 * did not touch are refreshed too. Callers set their own state before calling; on a failed update
 * that choice is replaced by the reloaded values, or left as set if the reload also fails.
 */
internal fun saveSettings(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    repository: PrivacyRepository,
    dmFilter: MutableIntState,
    bioVis: MutableIntState,
    avatarVis: MutableIntState,
    postsVis: MutableIntState,
    snackbarHostState: SnackbarHostState,
    context: Context,
    body: PrivacyUpdateBody,
) {
    // Only one update runs at a time. A call made while `saving` is true waits until the running
    // update has finished and then sends its own body.
    scope.launch {
        // snapshotFlow emits the current value and then every change, and first { !it } suspends
        // until saving reads false. Checking first skips that wait when nothing is running.
        if (saving.value) snapshotFlow { saving.value }.first { !it }
        saving.value = true
        // A local helper shared by the success and failure paths, so both write the same four
        // states from one response.
        fun showSettings(settings: PrivacySettingsResponse) {
            dmFilter.intValue = settings.dmFilter
            bioVis.intValue = settings.profileBioVisibility
            avatarVis.intValue = settings.profileAvatarVisibility
            postsVis.intValue = settings.profilePostsVisibility
        }
        // updateSettings returns the settings as stored after the change, which become the
        // screen's state.
        runCatching { repository.updateSettings(body) }
            .onSuccess { showSettings(it) }
            .onFailure { err ->
                // A refused change goes back to what the server holds.
                runCatching { repository.loadSettings() }.onSuccess { showSettings(it) }
                // Shown whether or not the reload succeeded; a failed reload is caught by its own
                // runCatching and leaves the states as they were.
                snackbarHostState.showSnackbar(err.message ?: context.getString(R.string.feed_error_generic))
            }
        // `saving` is cleared only after the success or failure branch finishes. `showSnackbar`
        // suspends until the snackbar is dismissed, so after a failure new saves wait while the
        // error is on screen.
        saving.value = false
    }
}
